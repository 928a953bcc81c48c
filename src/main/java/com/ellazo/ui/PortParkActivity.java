/*
 * Presents a parked call and lets the user retrieve it by dialing its retrieve number, or dismiss
 * it. onParkNotice turns a parsed park notice into an intent whose extras carry the notice's keys.
 * That intent either starts this screen and shows a notification, or, for the terminated state, is
 * broadcast to an open screen. updateFromIntent copies the extras into the fields, whether they
 * come from the creating intent, onNewIntent or ParkReceiver. It closes the screen when the park
 * has ended or required keys are absent.
 */
package com.ellazo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ellazo.PortApplication;
import com.ellazo.R;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.ActiveCall;
import com.ellazo.manager.ConversationRecord;
import com.ellazo.database.MessageDatabase;
import app.net.CallStateHandler;
import app.net.SipUriParser;
import app.phone.model.NotificationHelper;

import java.util.Map;

public class PortParkActivity extends EllaZoBaseActivity implements View.OnClickListener {

    /**
     * updateFromIntent refills these fields from the extras of the same names, so they always
     * reflect the latest notice received.
     */
    String callId;
    String parkedIdentity;
    String parkerIdentity;
    String callType;
    String parkState;
    String retrieveNumber;

    TextView messageView;

    ParkReceiver parkReceiver;

    /**
     * A park notice (the park-info body of a NOTIFY, or the park push's content). A parked call
     * opens this screen and the park notification; "terminated" takes the notification away and
     * closes an open screen through the com.ellazo.action.PARK broadcast.
     */
    public static void onParkNotice(Context context, String notice) {
        // When parse returns null, the notice is dropped with no notification and no broadcast.
        Map<String, String> values = CallStateHandler.parse(notice);
        if (values == null) {
            return;
        }
        Intent park = new Intent("com.ellazo.action.PARK");
        // Each parsed key becomes an extra under the same name, which is where updateFromIntent
        // finds call-id, parked-identity, state and the other values.
        for (Map.Entry<String, String> value : values.entrySet()) {
            park.putExtra(value.getKey(), value.getValue());
        }
        if ("terminated".equalsIgnoreCase(values.get("state"))) {
            NotificationHelper.getInstance(context).cancelParkNotification(context, values.get("retrieve-number"));
            // setPackage limits the broadcast to this app. There, ParkReceiver on an open screen
            // picks it up, and updateFromIntent finishes on the terminated state.
            context.sendBroadcast(park.setPackage(context.getPackageName()));
        } else {
            // The same intent becomes an explicit start of this screen. FLAG_ACTIVITY_NEW_TASK is
            // required because context may not be an activity.
            park.setClass(context, PortParkActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String name = values.get("parked-display");
            // The notification text is the park tip, then the display name (or nothing), a space,
            // and the user part of the parked identity. The notification carries the same park
            // intent.
            NotificationHelper.getInstance(context).showParkNotification(context, park, context.getString(R.string.string_park_tips)
                    + (name == null ? "" : name) + " " + SipUriParser.getUriUser(values.get("parked-identity")));
            context.startActivity(park);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.park_accept: {
                AccountManager manager = AccountManager.getInstance();
                Account acc = manager.getDefaultAccount(this);
                // The conversation is keyed by the parked identity normalized against the account
                // domain, but the call itself goes to retrieveNumber. The screen stays open after
                // dialing.
                String parkedUri = SipUriParser.normalizeUri(parkedIdentity, acc.getDomain());
                ConversationRecord rec = MessageDatabase.getConversation(this, acc.getId(), parkedUri, acc.getDomain());
                // Any call type other than video, compared ignoring case, is dialed as audio.
                int pcallType = "video".equalsIgnoreCase(callType) ? ActiveCall.CALL_TYPE_VIDEO : ActiveCall.CALL_TYPE_AUDIO;
                makeCallWithNumber(retrieveNumber, pcallType, rec);
                break;
            }
            case R.id.park_cancel: {
                finish();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parkview);
        // The receiver object is created before updateFromIntent can call finish. It is registered
        // in either branch below, so onDestroy always has a registration to remove.
        parkReceiver = new ParkReceiver();
        messageView = (TextView)findViewById(R.id.park_message);
        findViewById(R.id.park_cancel).setOnClickListener(this);
        findViewById(R.id.park_accept).setOnClickListener(this);
        updateFromIntent(getIntent());
        // The export flag exists from Android 13. RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps out; before it, the app's own signature permission does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(parkReceiver, new IntentFilter("com.ellazo.action.PARK"), Context.RECEIVER_NOT_EXPORTED);
        }else{
            registerReceiver(parkReceiver, new IntentFilter("com.ellazo.action.PARK"),
                    getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered after super.onDestroy, and the field is then cleared.
        unregisterReceiver(parkReceiver);
        parkReceiver = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        updateFromIntent(intent);
    }

    void updateFromIntent(Intent parkIntent) {
        if(parkIntent != null) {
            callId = parkIntent.getStringExtra("call-id");
            parkedIdentity = parkIntent.getStringExtra("parked-identity");
            parkerIdentity = parkIntent.getStringExtra("parker-identity");
            callType = parkIntent.getStringExtra("call-type");
            parkState = parkIntent.getStringExtra("state");
            retrieveNumber = parkIntent.getStringExtra("retrieve-number");

            String parkedName = parkIntent.getStringExtra("parked-display");
            String parkerName = parkIntent.getStringExtra("parker-display");

            PortApplication.getInstance().log("processParkMesage", "park_accept parkIntent out " + retrieveNumber);

            // A missing display name becomes empty before the space is added. With no name, the
            // tip is followed by a space and then the user part.
            parkedName = parkedName == null ? "" : parkedName;
            parkedName += " ";

            String userName = parkedName + SipUriParser.getUriUser(parkedIdentity);
            String tip = getString(R.string.string_park_tips) + userName;
            messageView.setText(tip);

            // The message is set first. The screen then closes if the parked identity, state or
            // call type is empty, or if the state is terminated, as in the broadcast sent by
            // onParkNotice.
            if(TextUtils.isEmpty(parkedIdentity)
                    || TextUtils.isEmpty(parkState)
                    || TextUtils.isEmpty(callType)
                    || "terminated".equalsIgnoreCase(parkState)) {
                finish();
            }
        }else{
            // A null intent also closes the screen.
            finish();
        }
    }

    class ParkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared ignoring case, even though the registered filter already
            // matches it exactly.
            if ("com.ellazo.action.PARK".equalsIgnoreCase(intent.getAction())) {
                updateFromIntent(intent);
            }
        }
    }
}
