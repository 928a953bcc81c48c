/*
 * Turns dates into display strings relative to the current moment, using cached localized "today"
 * and "yesterday" labels. It also converts between epoch milliseconds and ISO 8601 UTC strings.
 * All formatter instances are static and shared, and the ISO methods set their time zone to GMT on
 * every call.
 */
package app.net;

import android.content.Context;

import com.ellazo.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtils extends DateUtils {

    /**
     * Loaded lazily from the first Context passed in, then kept for the life of the process.
     */
    static String todayLabel;
    static String yesterdayLabel;

    final static DateFormat shortFormat = SimpleDateFormat.getInstance();
    final static DateFormat dateTimeShortFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    final static DateFormat timeShortFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
    final static DateFormat dateTimeMediumFormat = SimpleDateFormat.getDateTimeInstance();
    final static DateFormat dateShortFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
    final static DateFormat timeMediumFormat = SimpleDateFormat.getTimeInstance();
    /**
     * A pattern without time zone information; it uses the default zone unless a caller changes
     * it.
     */
    public final static SimpleDateFormat sqlDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    final static SimpleDateFormat localSqlDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    final static SimpleDateFormat isoUtcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    final static SimpleDateFormat isoUtcMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    /**
     * Chooses between a today label with time, a yesterday label with time, or a full medium
     * date-time. The choice depends on how date relates to the moment of the call.
     */
    public static String formatRelativeDateTime(Date date, Context context) {
        Date ref = new Date();
        String out;
        // The same-date check runs first, so a date that falls on today never reaches the
        // yesterday branch.
        if (isSameDate(date, ref) ) {
            out = String.format("%s %s", getTodayLabel(context), timeMediumFormat.format(date));
        } else if (isNextDay(date, ref)) {
            out = String.format("%s %s", getYesterdayLabel(context), timeMediumFormat.format(date));
        } else {
            out = dateTimeMediumFormat.format(date);
        }
        return out;
    }

    /**
     * Same rules as formatRelativeDateTime, but with the short time and date-time styles.
     */
    public static String formatRelativeTime(Date date, Context context) {
        Date ref = new Date();
        String out;
        if (isSameDate(date, ref) ) {
            out = String.format("%s %s", getTodayLabel(context), timeShortFormat.format(date));
        } else if (isNextDay(date, ref)) {
            out = String.format("%s %s", getYesterdayLabel(context), timeShortFormat.format(date));
        } else {
            out = dateTimeShortFormat.format(date);
        }
        return out;
    }

    /**
     * Later calls ignore their Context once the label is cached.
     */
    public static String getTodayLabel(Context context) {
        if (todayLabel == null) {
            todayLabel = context.getResources().getString(R.string.day_today);
        }
        return todayLabel;
    }
    public static String getYesterdayLabel(Context context) {
        if (yesterdayLabel == null) {
            yesterdayLabel = context.getResources().getString(R.string.day_yesterday);
        }
        return yesterdayLabel;
    }

    /**
     * Produces the millisecond UTC form, for example 1500 ms past the epoch ends in 00:00:01.500Z.
     */
    public static String formatIsoUtcMillis(long millis) {
        DateFormat formatter = isoUtcMillisFormat;
        // The zone is set on the shared instance before formatting, so the literal Z suffix
        // matches the digits printed.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(new Date(millis));
    }

    /**
     * Accepts ISO UTC strings with or without milliseconds and returns epoch milliseconds.
     */
    public static long parseIsoUtc(String iso) {
        DateFormat formatter = isoUtcMillisFormat;
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        isoUtcFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date date = null;
        try {
            date = formatter.parse(iso);
        } catch (ParseException e) {
        }
        // A string without a fractional part fails the millisecond pattern and is then tried
        // against the plain seconds pattern.
        if (date == null) {
            // fall back to the format without milliseconds
            try {
                date = isoUtcFormat.parse(iso);
            } catch (ParseException e) {
            }
        }
        // Input that neither pattern parses yields 0, the same value as the epoch itself.
        return date != null ? date.getTime() : 0;
    }
}
