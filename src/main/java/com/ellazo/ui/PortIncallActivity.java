/*
 * Shows the in-call screen over the lock screen, keeps the screen on, and closes the screen once
 * the call manager reports no calls. At creation, an ACCEPT intent either answers a NORMAL call by
 * id after a permission check or dials a PARK call's retrieve number. Missing permissions send the
 * user to PortActivityPermission, and the result comes back through onActivityResult. While the
 * screen is resumed, the proximity sensor sets the window brightness and decides whether touches
 * get through, and a preference flag stays true until onPause clears it.
 */
package com.ellazo.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.ellazo.PortApplication;
import com.ellazo.R;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.Account;
import com.ellazo.manager.ActiveCall;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.ConversationRecord;
import com.ellazo.database.MessageDatabase;
import app.phone.model.NotificationHelper;
import app.phone.model.PermissionUtils;
import app.phone.model.PreferenceStore;

import java.util.Observable;
import java.util.Observer;

public class PortIncallActivity extends EllaZoBaseActivity implements Observer {

    Context context;
    SensorManager sensorManager;
    Window window;

    final int defaultFlag = 0;
    ActiveCall activeCall = null;
    /**
     * Together these flags keep the screen on, turn it on, and show the window over the lock
     * screen while dismissing it. onCreate adds them before setContentView.
     */
    final int windowFlags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            |WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

    /**
     * Holds the last proximity reading. It starts at 10, so touches pass through until the sensor
     * first reports. A reading of 0 or less makes dispatchTouchEvent swallow touches.
     */
    float brightness = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        window = getWindow();
        window.addFlags(windowFlags);
        setContentView(R.layout.mainview);
        context = this;
        // Registering as an observer lets update close this screen when the call count drops.
        // onDestroy removes the registration.
        callManager.addObserver(this);
        // The volume keys control the call stream while this screen exists. onDestroy puts them
        // back on the ring stream.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        setOverlayEnabled(false);

        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            String action = activityIntent.getAction();
            if ("com.ellazo.action.ACCEPT".equals(action)) {
                String callType = activityIntent.getStringExtra("CALL_TYPE");
                if ("NORMAL".equalsIgnoreCase(callType)) {
                    int callid = activityIntent.getIntExtra("CALLID", -1);
                    boolean videoOn = activityIntent.getBooleanExtra("video", false);
                    NotificationHelper.getInstance(this).cancelCallNotification(this);

                    // thisCall can be null here, and the branch below handles that case.
                    ActiveCall thisCall = CallManager.getInstance().getCallById(callid);
                    if (PermissionUtils.checkCallPermissions(this, !videoOn)) {
                        if (thisCall!= null)
                            thisCall.answer(this, null, videoOn);
                        else if (CallManager.getInstance().getCallCount() == 0) {
                            finish();
                        }
                    }
                    else {
                        // Request code 820 is matched in onActivityResult. A video call asks for the
                        // extended set.
                        PortActivityPermission.launchPermissionCheck(this, 820, videoOn);
                    }
                } else if ("PARK".equalsIgnoreCase(callType)) {
                    // A parked call is retrieved by dialing its retrieve number, after that
                    // number's park notification is cleared.
                    String parkedNumber = activityIntent.getStringExtra("retrieve-number");
                    NotificationHelper.getInstance(this).cancelParkNotification(this, parkedNumber);

                    boolean videoOn = activityIntent.getBooleanExtra("video", false);

                    Account acc = AccountManager.getInstance().getDefaultAccount(this);
                    // The conversation is looked up under the default account's id and domain and
                    // passed to makeCallWithNumber along with the number.
                    ConversationRecord rec = MessageDatabase.getConversation(this, acc.getId(), parkedNumber, acc.getDomain());
                    makeCallWithNumber(parkedNumber, videoOn ? ActiveCall.CALL_TYPE_VIDEO : ActiveCall.CALL_TYPE_AUDIO, rec);
                }
            }
        }
        // Runs the observer check once by hand. With no calls, update finishes this screen, and
        // the check below still starts PortActivityLogin.
        update(null, null);
        if(CallManager.getInstance().getCallCount() < 1){
            Intent intent = new Intent(this, PortActivityLogin.class);
            startActivity(intent);
        }
    }

    @Override
    protected synchronized void onDestroy() {
        // Both onDestroy and update are synchronized on this activity, so removing the observer
        // cannot interleave with a running update.
        callManager.removeObserver(this);
        setVolumeControlStream(AudioManager.STREAM_RING);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that created
        // the activity.
        setIntent(intent);
        // Handles ACCEPT the same way onCreate does, with two differences: a missing call does not
        // close the screen, and a PARK intent does nothing here.
        if (intent!= null) {
            String action = intent.getAction();
            if ("com.ellazo.action.ACCEPT".equals(action)) {
                String callType = intent.getStringExtra("CALL_TYPE");
                if ("NORMAL".equalsIgnoreCase(callType)) {
                    int callid = intent.getIntExtra("CALLID", -1);
                    boolean videoOn = intent.getBooleanExtra("video", false);
                    NotificationHelper.getInstance(this).cancelCallNotification(this);

                    ActiveCall thisCall = CallManager.getInstance().getCallById(callid);
                    if (PermissionUtils.checkCallPermissions(this, !videoOn)) {
                        if (thisCall!= null)
                            thisCall.answer(this, null, videoOn);
                    }
                    else {
                        PortActivityPermission.launchPermissionCheck(this, 820, videoOn);
                    }
                } else if ("PARK".equalsIgnoreCase(callType)) {
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 820 comes from the permission screen. RESULT_FIRST_USER closes this screen; any other
        // result reloads the calls.
        if (requestCode == 820) {
            if (resultCode == RESULT_FIRST_USER) {
                finish();
            } else {
                CallManager.getInstance().refreshCalls(this);
            }
        }
        // The call screen's fragment starts the transfer picker (4721) through this activity.
        if (requestCode == 4721) {
            getFragmentManager().findFragmentById(R.id.incall_fragment).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        // The overlay is off while this screen is in front, and onPause turns it back on. The
        // preference key is set true here and false in onPause.
        setOverlayEnabled(false);
        super.onResume();

        registerSensor();
        PreferenceStore.getInstance().putBoolean(this,"3fjsmvia",true);
    }

    @Override
    protected void onPause() {
        setOverlayEnabled(true);
        super.onPause();
        PreferenceStore.getInstance().putBoolean(this,"3fjsmvia",false);
        unregisterSensor();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void registerSensor() {
        // sensorManager is assigned only here. unregisterSensor relies on onResume having run
        // before onPause, which the lifecycle order provides.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        sensorManager.registerListener(proximityListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void unregisterSensor() {
        sensorManager.unregisterListener(proximityListener);
    }

    private SensorEventListener proximityListener = new SensorEventListener() {
        // 传感器的值发生变化时回调
        @Override
        public void onSensorChanged(SensorEvent event) {
            // The raw reading is written directly into screenBrightness. For example, a reading of
            // 0 sets the window brightness to 0 and makes dispatchTouchEvent block touches, while
            // a reading of 5 lets touches through.
            brightness = event.values[0];
            WindowManager.LayoutParams params = window.getAttributes();
            params.screenBrightness = brightness;
            window.setAttributes(params);
        }

        // 传感器的精度发送变化时回调
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }
    };

    @Override
    public synchronized  void update(Observable observable, Object o) {
        // The isDestroyed check skips the work once the activity is torn down. Otherwise, with no
        // calls left, the application is told the calls ended and this screen closes.
        if (!isDestroyed() && callManager.getCallCount() < 1) {
            app.onCallsEnded();
            finish();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches are consumed without being delivered while the last proximity reading is 0 or
        // below. Returning true marks them as handled.
        if (brightness > 0) {
            return super.dispatchTouchEvent(ev);
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
