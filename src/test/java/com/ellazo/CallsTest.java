/*
 * Drives call flows end to end under Robolectric. Each test saves the StandIns account and starts
 * PortSipService with the register action. It then either dials from the main screen's pad, or has
 * the SDK create an incoming session and hands it to the service's listener as the network would.
 * Assertions read three layers: the SDK's Session fields, the calls held by the CallManager
 * singleton, and what the screens, notifications and history content provider show. The main
 * looper only advances when a test idles it, so timed work such as the answer delay and the call
 * timer runs at known points. tearDown stops every call so the next test starts with none.
 */
package com.ellazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.net.PasswordCipher;
import app.phone.model.SipSdkFactory;

import com.ellazo.database.DatabaseManager;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.ActiveCall;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.PortSipService;
import com.ellazo.manager.SipCallManager;
import com.ellazo.ui.PortActivityMain;
import com.ellazo.ui.PortActivityPermission;
import com.ellazo.ui.PortIncallActivity;
import com.portsip.PortSipEnumDefine;
import com.portsip.PortSipSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Calls (J17 outgoing, J18 incoming, J19 in-call controls, J24 history row) with extension 101
 * logged in through the SIP stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    Application app;
    Account account;
    /**
     * Kept from setUp so that tests can call its listener methods, such as onIncomingCall,
     * directly.
     */
    PortSipService service;

    @Before
    public void setUp() {
        // The call screen's transfer icon blinks for ever: frames are drawn only as time passes.
        ShadowChoreographer.setPaused(true);
        // The call tones' players play what they are given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        app = RuntimeEnvironment.getApplication();
        // Both permissions are granted so that answering and video do not detour to the permission
        // screen. The microphone test revokes its own grant.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // The saved account is read back, so account is the stored copy whose getId the dial-rule
        // test uses as accountid.
        AccountManager.saveAccount(app, StandIns.account());
        account = AccountManager.getDefaultAccount(app);
        // startCommand passes flags 0 and start id 1 with the register action. The idle that
        // follows runs the work that action posted, before any test begins.
        service = Robolectric.buildService(PortSipService.class, new Intent("com.ellazo.action.REGIEST"))
            .create().startCommand(0, 1).get();
        idle();
    }

    @After
    public void tearDown() {
        // Calls live in the CallManager singleton, which outlives a single test. A call left over
        // could count against the two-call limit in the next test.
        CallManager.getInstance().stopAll();
        // Restores the default so that later tests have frames drawn again.
        ShadowChoreographer.setPaused(false);
    }

    /** Lets the main thread run what is due, with a few frames drawn. */
    static void idle() {
        // idleFor moves the looper's clock 100 ms forward and runs everything that falls due in
        // that window. A bare idle would run only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static PortSipSdk sdk() {
        // This is the same SDK instance the app uses, so a session the app opened can be looked up
        // here by its id.
        return SipSdkFactory.getSdk();
    }

    /** Types number on the main screen's dial pad and presses audio or video; returns the call screen it opened. */
    ActivityController<PortIncallActivity> dial(String number, int type) {
        PortActivityMain main = Robolectric.buildActivity(PortActivityMain.class).setup().get();
        // In a freshly built main screen, the fragment in main_fragment_container is the dial pad.
        View pad = main.getFragmentManager().findFragmentById(R.id.main_fragment_container).getView();
        int[] keys = {R.id.activity_main_fragment_dial_0, R.id.activity_main_fragment_dial_1,
            R.id.activity_main_fragment_dial_2, R.id.activity_main_fragment_dial_3, R.id.activity_main_fragment_dial_4,
            R.id.activity_main_fragment_dial_5, R.id.activity_main_fragment_dial_6, R.id.activity_main_fragment_dial_7,
            R.id.activity_main_fragment_dial_8, R.id.activity_main_fragment_dial_9};
        for (char c : number.toCharArray()) {
            // c - '0' turns each digit into its index in keys: '2' - '0' gives 2, which is the
            // dial_2 key. A non-digit character would index outside keys and throw.
            pad.findViewById(keys[c - '0']).performClick();
        }
        // The dial pad takes one press a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // CALL_TYPE_VIDEO presses the video button. Any other type presses the audio layout.
        pad.findViewById(type == ActiveCall.CALL_TYPE_VIDEO ? R.id.activity_main_fragment_dial_video
            : R.id.activity_main_fragment_dial_audio_ll).performClick();
        // The shadow records the call screen's intent instead of launching it, so the test builds
        // that screen itself.
        Intent screen = shadowOf(main).getNextStartedActivity();
        assertEquals(PortIncallActivity.class.getName(), screen.getComponent().getClassName());
        // setup runs the screen through create, start and resume, so its views exist. The
        // controller is returned so a test can pause and resume the screen later.
        return Robolectric.buildActivity(PortIncallActivity.class, screen).setup();
    }

    /** What the network does for an INVITE: the stack reports it to the app's listener. */
    long ring(String from, boolean video) {
        // The SDK creates the session first, so the id passed to the service is one that
        // getSession can later find, answer or close.
        long sessionId = sdk().newIncomingSession(from, video);
        service.onIncomingCall(sessionId, "Carol", from, "", "sip:101@pbx.test", true, video, "INVITE " + from);
        return sessionId;
    }

    /** The call screen the app opened for the ringing call. */
    ActivityController<PortIncallActivity> incomingScreen() {
        // The ringing call's screen is started from the application rather than from an activity,
        // so its intent is taken from the application's shadow.
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(PortIncallActivity.class.getName(), screen.getComponent().getClassName());
        ActivityController<PortIncallActivity> controller = Robolectric.buildActivity(PortIncallActivity.class, screen).setup();
        idle();
        return controller;
    }

    static void click(PortIncallActivity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** An item of the in-call action grid: the click goes on its image. */
    static void action(PortIncallActivity screen, int id) {
        // The grid item itself does not take the click; its inner image does. Idling afterwards
        // lets the posted work reach the SDK before the test reads the session.
        screen.findViewById(id).findViewById(R.id.viewpager_item_image).performClick();
        idle();
    }

    static String text(PortIncallActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    List<Notification> notifications() {
        // Only notifications still posted are listed, so a cancelled notification drops out of
        // this list.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The newest history row: callout, connected, whether it has ended. */
    String lastHistory() {
        // Sorting by _id DESC puts the newest row first. moveToFirst fails the test when the
        // history is empty.
        Cursor c = app.getContentResolver().query(DatabaseManager.ViewHistoryColumns.CONTENT_URI, null, null, null, "_id DESC");
        assertTrue(c.moveToFirst());
        String row = c.getString(c.getColumnIndex("remote_uri")) + " callout=" + c.getInt(c.getColumnIndex("callout"))
            + " connected=" + c.getInt(c.getColumnIndex("connected")) + " ended=" + (c.getLong(c.getColumnIndex("endTime")) > 0);
        c.close();
        return row;
    }

    @Test
    public void outgoingCallShowsTryingThenConnectedAndHangUpEndsIt() throws InterruptedException {
        PortIncallActivity screen = dial("202", ActiveCall.CALL_TYPE_AUDIO).get();
        idle();
        // Only one call exists here, and its session id finds the SDK session that the app opened.
        PortSipSdk.Session session = sdk().getSession(CallManager.getInstance().getFirstCall().getSessionId());
        assertEquals("202@pbx.test", session.remoteUri);
        assertFalse(session.video);
        assertEquals(app.getString(R.string.tring), text(screen, R.id.fragment_dialing_stage));

        // Moving the clock by ANSWER_DELAY_MS lets the SDK's scheduled answer run, after which the
        // call is INCALL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PortSipSdk.ANSWER_DELAY_MS));
        idle();
        assertEquals(ActiveCall.CallState.INCALL, CallManager.getInstance().getFirstCall().getState());
        // One notification is posted while the call is up. After hang-up the list is empty again.
        assertEquals(1, notifications().size());
        assertNotNull(screen.findViewById(R.id.fragment_incall_hanup));
        assertEquals("0:00", text(screen, R.id.fragment_dialing_time));
        // The timer counts the wall clock's seconds since the answer.
        Thread.sleep(1100);
        // The sleep moves the real clock past one second. The looper still has to run the timer's
        // next update before the text changes to 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("0:01", text(screen, R.id.fragment_dialing_time));

        click(screen, R.id.fragment_incall_hanup);
        // click has already idled the looper, so the session's CLOSED state can be read straight
        // away.
        assertEquals(PortSipSdk.SessionState.CLOSED, session.state);
        assertTrue(screen.isFinishing());
        assertTrue(notifications().isEmpty());
        assertEquals("202@pbx.test callout=1 connected=1 ended=true", lastHistory());
    }

    /**
     * On the xhdpi density, dp and pixels differ, so the avatar text-size check below would catch
     * a size given in the wrong unit.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void incomingCallShowsNotificationAndScreenAndAnswersAudio() {
        long sessionId = ring("sip:303@pbx.test", false);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The notification's first action is the accept action. getSavedIntent reads the intent
        // inside its PendingIntent without sending it.
        Intent accept = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals("com.ellazo.action.ACCEPT", accept.getAction());
        // The accept intent carries the ringing call's id under CALLID. The -1 is only the default
        // for a missing extra.
        assertEquals(CallManager.getInstance().getRingingCall().getCallId(), accept.getIntExtra("CALLID", -1));

        PortIncallActivity screen = incomingScreen().get();
        // The caller's initials have the size of their dimension on a dense screen too.
        assertEquals(app.getResources().getDimension(R.dimen.fragment_dailing_useravatar_textsize),
            ((TextView) screen.findViewById(R.id.user_avatar_text)).getTextSize(), 0.5f);
        // The video answer button is hidden for a call that rings in without video.
        assertEquals(View.GONE, screen.findViewById(R.id.fragment_incoming_videocall).getVisibility());
        click(screen, R.id.fragment_incoming_audiocall);
        assertEquals(PortSipSdk.SessionState.CONNECTED, sdk().getSession(sessionId).state);
        assertEquals(ActiveCall.CallState.INCALL, CallManager.getInstance().getCallByConnection(sessionId).getState());
        assertFalse(sdk().getSession(sessionId).video);
    }

    @Test
    public void incomingVideoCallAnswersWithVideoFromTheNotification() {
        long sessionId = ring("sip:304@pbx.test", true);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent accept = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        // Building the call screen from the accept intent answers the call without any click,
        // which is the path the notification's action takes.
        Robolectric.buildActivity(PortIncallActivity.class, accept).setup();
        idle();
        assertEquals(PortSipSdk.SessionState.CONNECTED, sdk().getSession(sessionId).state);
        assertTrue(sdk().getSession(sessionId).video);
    }

    @Test
    public void rejectEndsTheIncomingCallWithAHistoryRow() {
        long sessionId = ring("sip:305@pbx.test", false);
        PortIncallActivity screen = incomingScreen().get();
        click(screen, R.id.fragment_incoming_hanup);
        // Rejecting closes the session with code 486 and finishes the screen. It also cancels the
        // notification and writes a history row with callout=0 and connected=0.
        assertEquals(PortSipSdk.SessionState.CLOSED, sdk().getSession(sessionId).state);
        assertEquals(486, sdk().getSession(sessionId).rejectCode);
        assertTrue(screen.isFinishing());
        assertTrue(notifications().isEmpty());
        assertEquals("305@pbx.test callout=0 connected=0 ended=true", lastHistory());
    }

    @Test
    public void answeringWithoutTheMicrophoneOpensThePermissionScreen() {
        // The denial overrides the grant from setUp for this test only.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        long sessionId = ring("sip:306@pbx.test", false);
        PortIncallActivity screen = incomingScreen().get();
        click(screen, R.id.fragment_incoming_audiocall);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PortActivityPermission.class.getName(), next.getComponent().getClassName());
        // The permission screen receives the missing permissions in the dangerous string-array
        // extra, and that array must include RECORD_AUDIO.
        assertTrue(Arrays.asList(next.getStringArrayExtra("dangerous")).contains(Manifest.permission.RECORD_AUDIO));
        // While the permission is being asked for, the call stays ringing: it is neither answered
        // nor closed.
        assertEquals(PortSipSdk.SessionState.INCOMING, sdk().getSession(sessionId).state);
    }

    @Test
    public void inCallControlsReachTheStackForTheCall() {
        // The controller is kept because this test pauses and resumes the screen further down.
        ActivityController<PortIncallActivity> controller = dial("207", ActiveCall.CALL_TYPE_AUDIO);
        PortIncallActivity screen = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PortSipSdk.ANSWER_DELAY_MS));
        idle();
        PortSipSdk.Session session = sdk().getSession(CallManager.getInstance().getFirstCall().getSessionId());

        // Each control is checked on the SDK's session or audio device rather than on the screen.
        click(screen, R.id.fragment_incall_mute);
        assertTrue(session.muteOutgoingAudio);
        click(screen, R.id.fragment_incall_speaker);
        assertEquals(PortSipEnumDefine.AudioDevice.SPEAKER_PHONE, sdk().getAudioDevice());
        action(screen, R.id.action_hold);
        assertTrue(session.held);
        // A second press on hold toggles the hold off again.
        action(screen, R.id.action_hold);
        assertFalse(session.held);
        // The digits action opens the keypad, and key 5 sends a single DTMF digit. The back button
        // then returns to the action grid, where the remaining actions are clicked.
        action(screen, R.id.action_digits);
        click(screen, R.id.dtmf_number5);
        assertEquals("5", session.dtmf);
        click(screen, R.id.fragment_dialing_digits_back);
        action(screen, R.id.action_audiovideo);
        // Switching to video sets session.video and takes the wake lock that the next checks
        // follow.
        assertTrue(session.video);
        // The video call keeps the screen on, again once the screen is back from a pause.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Pausing releases the wake lock. The reacquire after resume is checked only once 300 ms
        // of looper time have run.
        controller.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        action(screen, R.id.action_closecamera);
        // Closing the camera clears sendingVideo on the session.
        assertFalse(session.sendingVideo);
        action(screen, R.id.action_switchcamera);
        // Switching moves away from the front camera.
        assertFalse(SipCallManager.getInstance().isFrontCamera());
        click(screen, R.id.fragment_dialing_network);
        // The network detail text begins with "session" followed by the session's id.
        assertTrue(text(screen, R.id.fragment_dialing_networkdetail).startsWith("session " + session.id));
    }

    /** Calls beyond CallManager.maxCalls (2) are turned away. */
    @Test
    public void aThirdIncomingCallIsRejected() {
        ring("sip:303@pbx.test", false);
        ring("sip:304@pbx.test", false);
        // None of the three calls is answered. CallManager keeps two of them and closes the
        // third's session.
        long third = ring("sip:305@pbx.test", false);
        assertEquals(2, CallManager.getInstance().getCallCount());
        assertEquals(PortSipSdk.SessionState.CLOSED, sdk().getSession(third).state);
    }

    /** A call dialled while another rings in: once both tones stop, the audio mode is the one they found. */
    @Test
    public void tonesGiveBackTheAudioModeTheyFound() {
        // The default ringtone points at the app's raw busy sound, so ringing has a source to
        // play. The media info provider set in setUp lets the player accept it.
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE,
            Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.busy));
        AudioManager audio = app.getSystemService(AudioManager.class);
        ring("sip:303@pbx.test", false);
        // Ringing switches the audio mode to MODE_RINGTONE.
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
        // The ringing call's screen intent is taken off the started list. This test never opens
        // that screen.
        shadowOf(app).getNextStartedActivity();
        dial("202", ActiveCall.CALL_TYPE_AUDIO);
        idle();
        CallManager.getInstance().stopAll();
        // Once stopAll has ended both calls and their tones, the mode is back to MODE_NORMAL, the
        // mode in place before the ring.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    /** A dial rule of the account puts its prefix in front of a matching number. */
    @Test
    public void dialRuleChangesTheDialledNumber() {
        ContentValues rule = new ContentValues();
        rule.put("accountid", account.getId());
        rule.put("rulename", "outside line");
        rule.put("rulematcher", "0");
        rule.put("addprefix", "9");
        app.getContentResolver().insert(DatabaseManager.CallRuleColumns.CONTENT_URI, rule);
        dial("0301", ActiveCall.CALL_TYPE_AUDIO);
        assertEquals("90301@pbx.test", sdk().getLastCalledUri());
    }

    /** Writes PortSip.db at an old schema version, then opens it through DatabaseManager, which upgrades it. */
    SQLiteDatabase upgrade(int version, String... sql) {
        // Deleting the file first means each call starts from an empty database that holds only
        // the given statements.
        app.deleteDatabase("PortSip.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("PortSip.db"), null);
        for (String s : sql) {
            old.execSQL(s);
        }
        // The version stored in the file is the one the next open upgrades from.
        old.setVersion(version);
        // Closed here so that DatabaseManager opens the file on its own.
        old.close();
        // Opening for writing is what runs the upgrade.
        return new DatabaseManager(app).openWritableDatabase();
    }

    static String rows(SQLiteDatabase db, String query) {
        Cursor c = db.rawQuery(query, null);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                // Columns are joined with spaces and each row ends with a semicolon, so a row of 2
                // and 5 gives "2 5;". A NULL column appears as null.
                rows.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? " " : ";");
            }
        }
        c.close();
        return rows.toString();
    }

    /**
     * J24's history rows survive an upgrade from version 6 in their columns, with consecutive calls
     * of one party in one group, one account per unknown local party and the password readable.
     * Below version 6 the rebuilt schema is final.
     */
    @Test
    public void upgradesKeepTheHistoryGroupsAccountsAndPasswords() {
        // From version 5, with no tables written, the upgrade still ends at version 26.
        assertEquals(26, upgrade(5).getVersion());
        // Version 6 data: one account, 101, and three history rows. Two are calls from local party
        // 102 to remote 1; one is from 101 to remote 2.
        SQLiteDatabase db = upgrade(6,
            "CREATE TABLE newhistory (_id INTEGER PRIMARY KEY AUTOINCREMENT,mediatype,starttime,endTime,hasrecords,incalltime,localparty,remoteid INTEGER DEFAULT 0,displayname,callid,callout,seen,connected)",
            "CREATE TABLE account (_id INTEGER PRIMARY KEY AUTOINCREMENT,name,disname,pwd,realm,transport,port,author,domain,defaul,rememberme,enablelog,enablestun,stunserver,stunport,fowardmode,fowardtime,distrubmode,fowardto,voicemail,mailcount,avatar,last_time_signin,presence,presence_status)",
            "CREATE TABLE session (_id INTEGER PRIMARY KEY AUTOINCREMENT,account_id,local_uri,remote_id,status,last_time_connect,unread_count INTEGER DEFAULT 0)",
            "CREATE TABLE remote (_id INTEGER PRIMARY KEY AUTOINCREMENT,rcontact_id,rcontact_type,remote_uri,remote_display_name)",
            "CREATE TABLE message (_id INTEGER PRIMARY KEY AUTOINCREMENT,messagetime,session_id,sendout,Displayname,seen,mStatus,mime,description,content,messgeid,plainContent)",
            "CREATE VIEW view_history AS SELECT * FROM newhistory",
            "INSERT INTO account (name,domain,pwd) VALUES ('101','pbx.test','secret')",
            "INSERT INTO remote (remote_uri) VALUES ('201@pbx.test'),('202@pbx.test')",
            "INSERT INTO newhistory (starttime,incalltime,localparty,remoteid,callout,connected) VALUES"
                + " (1,5,'102@pbx.test',1,1,1),(2,5,'102@pbx.test',1,1,1),(3,0,'101@pbx.test',2,0,0)");
        // The two consecutive calls to 201 share group 2 and keep incalltime 5, while the third
        // row sits alone in group 1. remoteid is read out through the remote's uri.
        assertEquals("2 5 102@pbx.test 201@pbx.test;2 5 102@pbx.test 201@pbx.test;1 0 101@pbx.test 202@pbx.test;",
            rows(db, "SELECT _group,incalltime,localparty,remote_uri FROM view_history ORDER BY starttime"));
        // Account 102 is added because the history names a local party 102 that no account had.
        assertEquals("101;102;", rows(db, "SELECT name FROM account ORDER BY _id"));
        // After the upgrade the password is stored in a form that PasswordCipher decrypts back to
        // secret.
        assertEquals("secret", PasswordCipher.getInstance().decrypt(DatabaseUtils.stringForQuery(db, "SELECT pwd FROM account WHERE _id=1", null)));
    }
}
