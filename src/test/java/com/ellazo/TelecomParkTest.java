/*
 * Robolectric tests of calls that go through Android Telecom when preference "ruoewr" is on, of
 * the app's own call path when it is off, and of park notices arriving as a SIP NOTIFY or as an
 * FCM push. The Telecom shadow records the call requests; allowing a record yields a Connection,
 * and the tests call its callbacks and check the matching session in the SDK. setUp pauses the
 * choreographer, so idle() advances the clock by 50 ms to let frames and the messages behind them
 * run. tearDown stops the app's calls, disconnects the Telecom connections and unpauses the
 * choreographer.
 */
package com.ellazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.widget.TextView;

import app.phone.model.PreferenceStore;
import app.phone.model.SipSdkFactory;

import com.ellazo.database.MessageDatabase;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.ActiveCall;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.PortFirebaseMessagingService;
import com.ellazo.manager.PortSipService;
import com.ellazo.manager.TelecomConnectionManager;
import com.ellazo.ui.EllaZoBaseActivity;
import com.ellazo.ui.PortIncallActivity;
import com.ellazo.ui.PortParkActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.portsip.PortSipSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowTelecomManager;

import java.time.Duration;

/**
 * Native dialer (J25): with preference "ruoewr" on, calls also go through Android's Telecom; the
 * Telecom shadow records placeCall/addNewIncomingCall, and allowing a record creates the connection
 * through PortConnectionService as Telecom does. Call park (J26): park notices by NOTIFY or push.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TelecomParkTest.DeviceTelecomManager.class)
public class TelecomParkTest {

    /** Telecom as on a device that lets the app's self-managed account take an incoming call. */
    @Implements(TelecomManager.class)
    public static class DeviceTelecomManager extends ShadowTelecomManager {
        /**
         * Returns true for any handle, so incoming requests from ring() are recorded for the tests
         * to allow.
         */
        @Implementation
        protected boolean isIncomingCallPermitted(PhoneAccountHandle handle) {
            return true;
        }
    }

    Application app;
    Account account;
    PortSipService service;
    /**
     * The shadow of the application's TelecomManager, whose call records the tests read and allow.
     */
    ShadowTelecomManager telecom;

    @Before
    public void setUp() {
        // The call screen's transfer icon blinks for ever: frames are drawn only as time is let pass.
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        AccountManager.saveAccount(app, StandIns.account());
        account = AccountManager.getDefaultAccount(app);
        telecom = shadowOf(app.getSystemService(TelecomManager.class));
        // Outgoing calls are permitted as well, so placeCall requests are recorded.
        telecom.setIsOutgoingCallPermitted(true);
    }

    @After
    public void tearDown() {
        // The app's calls stop before the Telecom connections are disconnected; unpausing comes
        // last, so later tests draw frames normally.
        CallManager.getInstance().stopAll();
        TelecomConnectionManager.getInstance().disconnectAll();
        ShadowChoreographer.setPaused(false);
    }

    /** Sets the native-dialer preference, then logs in as the login screen does. */
    void login(boolean nativeDialer) {
        // Written before the service starts, so this login already follows the chosen path; the
        // tests check one phone account when it is on and none when it is off.
        PreferenceStore.getInstance().putBoolean(app, "ruoewr", nativeDialer);
        service = Robolectric.buildService(PortSipService.class, new Intent("com.ellazo.action.REGIEST"))
            .create().startCommand(0, 1).get();
        idle();
    }

    /** Lets a few frames pass too: a shown screen holds other messages until its next frame. */
    static void idle() {
        // Advances the looper clock by 50 ms, not just running what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static PortSipSdk sdk() {
        return SipSdkFactory.getSdk();
    }

    /** Dials as the dial pad does; returns the call. */
    ActiveCall dial(String number) {
        EllaZoBaseActivity host = Robolectric.buildActivity(EllaZoBaseActivity.class).setup().get();
        ActiveCall call = host.makeCall(ActiveCall.CALL_TYPE_AUDIO,
            MessageDatabase.getConversation(host, account.getId(), number, account.getDomain()));
        idle();
        return call;
    }

    /** What the network does for an INVITE: the stack reports it to the app's listener. */
    long ring(String from) {
        // A session the app never heard of first, so session ids and history row ids differ.
        sdk().newIncomingSession("sip:399@pbx.test", false);
        long sessionId = sdk().newIncomingSession(from, false);
        // The second SDK session is the one reported; the first stays unknown to the app.
        service.onIncomingCall(sessionId, "Carol", from, "", "sip:101@pbx.test", true, false, "INVITE " + from);
        idle();
        return sessionId;
    }

    static String parkNotify(String state) {
        // Only the park state changes between calls. The parked party 102 and the retrieve number
        // *7001 are checked by the park test.
        return "NOTIFY sip:101@pbx.test SIP/2.0\r\nEvent: park-info\r\nContent-Type: application/xml\r\n\r\n"
            + "<park-info>\n  <call-id>c1</call-id>\n  <state>" + state + "</state>\n"
            + "  <parked-identity display=\"Ann Lee\">sip:102@pbx.test</parked-identity>\n"
            + "  <parker-identity display=\"Bob\">sip:103@pbx.test</parker-identity>\n"
            + "  <retrieve-number>*7001</retrieve-number>\n  <call-type>audio</call-type>\n</park-info>";
    }

    @Test
    public void nativeDialerCarriesAnOutgoingDialThroughTheConnectionService() {
        login(true);
        // With the native dialer on, login registers exactly one phone account.
        assertEquals(1, telecom.getAllPhoneAccounts().size());
        ActiveCall call = dial("202");
        PortSipSdk.Session session = sdk().getSession(call.getSessionId());
        assertEquals("202@pbx.test", session.remoteUri);

        // getOnlyOutgoingCall fails unless exactly one placeCall was recorded.
        ShadowTelecomManager.OutgoingCallRecord placed = telecom.getOnlyOutgoingCall();
        assertEquals("sip:202@pbx.test", placed.address.toString());
        Connection connection = telecom.allowOutgoingCall(placed);
        assertEquals(Connection.STATE_DIALING, connection.getState());
        // Advancing by the SDK's answer delay lets the far end answer, which turns the connection
        // active.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PortSipSdk.ANSWER_DELAY_MS));
        assertEquals(Connection.STATE_ACTIVE, connection.getState());

        connection.onHold();
        assertTrue(session.held);
        connection.onUnhold();
        connection.onPlayDtmfTone('5');
        assertEquals("5", session.dtmf);
        // Disconnecting through Telecom must close the SDK session as well as the connection.
        connection.onDisconnect();
        assertEquals(PortSipSdk.SessionState.CLOSED, session.state);
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
    }

    @Test
    public void nativeDialerTurnsAnIncomingInviteIntoATelecomConnectionWhoseAnswerAnswers() {
        login(true);
        long sessionId = ring("sip:303@pbx.test");
        // Allowing the single recorded incoming call yields a connection that is still ringing.
        Connection connection = telecom.allowIncomingCall(telecom.getOnlyIncomingCall());
        assertEquals(Connection.STATE_RINGING, connection.getState());
        assertEquals("sip:303@pbx.test", connection.getAddress().toString());

        // Answering through Telecom must connect the SDK session; idle lets that answer run.
        connection.onAnswer();
        idle();
        assertEquals(PortSipSdk.SessionState.CONNECTED, sdk().getSession(sessionId).state);
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
    }

    @Test
    public void withTheNativeDialerOffCallsTakeTheAppsOwnPath() {
        login(false);
        ring("sip:305@pbx.test");
        // With the native dialer off, the ringing call shows as notification id 1, titled with the
        // incoming string.
        Notification ringing = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals(app.getString(R.string.incoming), ringing.extras.getString(Notification.EXTRA_TITLE));
        dial("204");
        // The dial goes straight to the SDK, and nothing reaches Telecom.
        assertEquals("204@pbx.test", sdk().getLastCalledUri());
        assertTrue(telecom.getAllPhoneAccounts().isEmpty());
        assertTrue(telecom.getAllOutgoingCalls().isEmpty());
        assertTrue(telecom.getAllIncomingCalls().isEmpty());
    }

    /** Telecom may start a call itself (a tel: address, no session): the service dials the number. */
    @Test
    public void aCallTelecomStartsIsDialledWithoutItsScheme() {
        login(true);
        Bundle extras = new Bundle();
        // The app's own phone account handle, so Telecom routes the call to the app.
        extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, TelecomConnectionManager.getPhoneAccountHandle(app));
        extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, new Bundle());
        app.getSystemService(TelecomManager.class).placeCall(Uri.parse("tel:203"), extras);
        Connection connection = telecom.allowOutgoingCall(telecom.getOnlyOutgoingCall());
        // The tel: scheme is dropped, so "tel:203" is dialled as "203".
        assertEquals("203", sdk().getLastCalledUri());
        assertEquals(Connection.STATE_DIALING, connection.getState());
        // A request with no extras at all.
        extras.remove(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS);
        app.getSystemService(TelecomManager.class).placeCall(Uri.parse("tel:204"), extras);
        // Index 1 because the first request stays in the record list.
        telecom.allowOutgoingCall(telecom.getAllOutgoingCalls().get(1));
        assertEquals("204", sdk().getLastCalledUri());
    }

    @Test
    public void parkNoticeOpensTheParkScreenAndAcceptDialsTheRetrieveNumber() {
        login(false);
        // The park NOTIFY is delivered with session id -1.
        service.onSignalingReceived(-1, parkNotify("parked"));
        // The notice must start PortParkActivity, whose intent is then used to build it.
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(PortParkActivity.class.getName(), screen.getComponent().getClassName());
        PortParkActivity park = Robolectric.buildActivity(PortParkActivity.class, screen).setup().get();
        // The text is the tips string followed by the parked party's display name, a space and its
        // extension.
        assertEquals(app.getString(R.string.string_park_tips) + "Ann Lee 102",
            ((TextView) park.findViewById(R.id.park_message)).getText().toString());

        park.findViewById(R.id.park_accept).performClick();
        // Accepting dials the retrieve number from the NOTIFY.
        assertEquals("*7001", sdk().getLastCalledUri());

        // A terminated notice must finish the open park screen.
        service.onSignalingReceived(-1, parkNotify("terminated"));
        idle();
        assertTrue(park.isFinishing());
    }

    /** A park push reaches the park notification, whose pick-up dials the retrieve number. */
    @Test
    public void parkPushNotificationPicksUpTheParkedCall() {
        login(false);
        Bundle data = new Bundle();
        data.putString("msg_type", "park-info");
        data.putString("msg_content", "{\"call-id\":\"c2\",\"state\":\"parked\",\"parked-identity\":\"sip:102@pbx.test\","
            + "\"parked-display\":\"Ann Lee\",\"retrieve-number\":\"*7002\",\"call-type\":\"audio\"}");
        Robolectric.buildService(PortFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // The push only asks for a PortSipService start, so the test runs that start itself with
        // start id 2.
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(PortSipService.class, start).create().startCommand(0, 2);
        idle();

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The park notification is tagged with the retrieve number and has id 2.
        Notification notification = shadowOf(notifications).getNotification("*7002", 2);
        // The first action is pick-up; its PendingIntent's saved intent is what the system would
        // launch.
        Intent pickUp = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildActivity(PortIncallActivity.class, pickUp).setup();
        idle();
        assertEquals("*7002", sdk().getLastCalledUri());
        // Picking up dials *7002 and clears every notification.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
