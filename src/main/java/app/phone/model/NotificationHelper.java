/*
 * Posts and clears the app's notifications through one NotificationManager held by a process-wide
 * singleton. The ringing and in-call notices share one id, so showCallNotification replaces the
 * ringing notice in place and cancelCallNotification clears whichever one is up. Park notices go
 * under a second id, tagged with their retrieve number, so several can stand side by side and each
 * can be cancelled alone. Every PendingIntent is immutable and updates the current one, and each
 * has its own request code.
 */
package app.phone.model;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.ellazo.R;
import com.ellazo.manager.ActiveCall;
import com.ellazo.ui.PortIncallActivity;

/**
 * The app's notifications: one for the calls (ringing, then ongoing), which opens the call screen,
 * and the park notices, one per parked number.
 */
public class NotificationHelper {

    /**
     * Every notification here posts to this channel, which is created at high importance.
     */
    static final String CHANNEL_CALLS = "calls";
    /**
     * Shared by the ringing and the in-call notice, so only one of them is ever shown.
     */
    static final int CALL_NOTIFICATION_ID = 1;
    /**
     * Always used together with the retrieve number as tag, so the tag tells the park notices
     * apart.
     */
    static final int PARK_NOTIFICATION_ID = 2;

    /**
     * Created lazily by getInstance.
     */
    static NotificationHelper instance;

    final NotificationManager manager;

    NotificationHelper(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8.0; creating one again with the same id makes no
        // second channel, so building this object more than once adds nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_CALLS,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
    }

    public static synchronized NotificationHelper getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding on to the activity that
            // asked first.
            instance = new NotificationHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Rings on screen: the notification shows the call screen, and its answer action opens it with
     * com.ellazo.action.ACCEPT, which answers the call in the media it was offered with.
     */
    public void showIncomingCall(Context context, ActiveCall call) {
        // The answer action's intent carries the call id and media so the call screen knows which
        // call to accept and whether with video.
        Intent accept = new Intent(context, PortIncallActivity.class);
        accept.setAction("com.ellazo.action.ACCEPT");
        accept.putExtra("CALL_TYPE", "NORMAL");
        accept.putExtra("CALLID", call.getCallId());
        accept.putExtra("video", call.isVideoCall());
        // Request code 0 is the plain call screen, shown both on tap and full screen; the answer
        // action below uses 1.
        PendingIntent screen = callScreen(context, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_CALLS)
                .setSmallIcon(R.drawable.online)
                .setContentTitle(context.getString(R.string.incoming))
                .setContentText(call.getRemoteDisplayName())
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setContentIntent(screen)
                .setFullScreenIntent(screen, true)
                .addAction(0, context.getString(R.string.answer_call), PendingIntent.getActivity(context, 1, accept,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        manager.notify(CALL_NOTIFICATION_ID, builder.build());
    }

    /**
     * The call is on; tapping returns to the call screen.
     */
    public void showCallNotification(Context context, ActiveCall call) {
        // With setUsesChronometer, setWhen at the connect time makes the notice count the elapsed
        // time from when the call connected.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_CALLS)
                .setSmallIcon(R.drawable.online)
                .setContentTitle(call.getRemoteDisplayName())
                .setContentText(context.getString(R.string.in_call))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setUsesChronometer(true)
                .setWhen(call.getConnectTime().getTimeInMillis())
                .setContentIntent(callScreen(context, 2));
        // Same id as the ringing notice, so this replaces it instead of adding a second one.
        manager.notify(CALL_NOTIFICATION_ID, builder.build());
    }

    public void cancelCallNotification(Context context) {
        // Cancels whichever of the ringing or in-call notice is posted.
        manager.cancel(CALL_NOTIFICATION_ID);
    }

    /**
     * A parked call; park is the park screen's intent with the notice's values. Tapping opens the
     * park screen; the pick-up action opens the call screen with com.ellazo.action.ACCEPT, CALL_TYPE
     * PARK, which dials the retrieve number. Named by the retrieve number for cancelParkNotification.
     */
    public void showParkNotification(Context context, Intent park, String text) {
        // Read once and used both as the pick-up extra and as the notice's tag.
        String retrieveNumber = park.getStringExtra("retrieve-number");
        Intent accept = new Intent(context, PortIncallActivity.class);
        accept.setAction("com.ellazo.action.ACCEPT");
        accept.putExtra("CALL_TYPE", "PARK");
        accept.putExtra("retrieve-number", retrieveNumber);
        // Video only when call-type is "video" in any case; any other or missing value picks up as
        // audio.
        accept.putExtra("video", "video".equalsIgnoreCase(park.getStringExtra("call-type")));
        accept.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_CALLS)
                .setSmallIcon(R.drawable.online)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 3, park,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .addAction(0, context.getString(R.string.park_accept), PendingIntent.getActivity(context, 4, accept,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // A second park with the same retrieve number replaces the earlier notice rather than
        // adding one.
        manager.notify(retrieveNumber, PARK_NOTIFICATION_ID, builder.build());
    }

    public void cancelParkNotification(Context context, String retrieveNumber) {
        // Only removes the notice when given the same retrieve number it was posted with.
        manager.cancel(retrieveNumber, PARK_NOTIFICATION_ID);
    }

    public void cancelAll(Context context) {
        // Clears every notification of the app, calls and parks alike.
        manager.cancelAll();
    }

    /**
     * Opens the call screen with no action or extras; the request code is what keeps the tap
     * intent (0) and the in-call intent (2) apart.
     */
    PendingIntent callScreen(Context context, int requestCode) {
        Intent intent = new Intent(context, PortIncallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
