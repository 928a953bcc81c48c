/*
 * Checks whether two instants share a calendar day, either by Calendar fields or by the Date
 * getters, which read the default time zone.
 */
package app.net;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    public DateUtils() {
    }

    static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    public static boolean isSameDay(final Calendar cal1, final Calendar cal2) {
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.DATE) == cal2.get(Calendar.DATE);
    }

    public static boolean isSameDate(final Date date1, final Date date2) {
        return date1.getDate() == date2.getDate() &&
                date1.getMonth() == date2.getMonth() &&
                date1.getYear() == date2.getYear();
    }

    /**
     * True only when date2's day of month is exactly one more within the same month and year. For
     * example, the 31st followed by the 1st gives false, and swapping the two arguments gives
     * false.
     */
    public static boolean isNextDay(final Date date1, final Date date2) {
        return date2.getDate() - date1.getDate() == 1 &&
                date1.getMonth() == date2.getMonth() &&
                date1.getYear() == date2.getYear();
    }
}
