package com.ellazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ListView;

import app.net.CheckableHolder;
import app.list.ContactsProjection;
import app.net.FileUtils;
import app.phone.model.ContactType;
import app.phone.model.PreferenceStore;
import app.phone.model.SipSdkFactory;

import com.ellazo.database.DatabaseManager;
import com.ellazo.database.MessageDatabase;
import com.ellazo.javabean.ContactSubExtension;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.ActiveCall;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.ConversationRecord;
import com.ellazo.manager.PortSipService;
import com.ellazo.ui.EllaZoBaseActivity;
import com.ellazo.ui.PortActivityMain;
import com.ellazo.ui.PortActivityRecords;
import com.ellazo.ui.PortActivityTransferNumberSelect;
import com.ellazo.ui.PortIncallActivity;
import com.portsip.PortSipSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * On the call screen (J20 recording, J21 transfer, J22 conference, J23 open door), with extension
 * 101 logged in through the SIP stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class InCallFeaturesTest {

    Application app;
    Account account;
    PortSipService service;

    @Before
    public void setUp() {
        // The call screen's transfer icon blinks for ever: frames are drawn only as time is let pass.
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        // A phone with mounted storage, where the user allowed the microphone and storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CallManager.getInstance().setFocusedCall(null, false);
        CallManager.getInstance().setTransferingCall(null);
        AccountManager.saveAccount(app, StandIns.account());
        account = AccountManager.getDefaultAccount(app);
        service = Robolectric.buildService(PortSipService.class, new Intent("com.ellazo.action.REGIEST"))
            .create().startCommand(0, 1).get();
        idle();
    }

    @After
    public void tearDown() {
        CallManager.getInstance().stopAll();
        ShadowChoreographer.setPaused(false);
    }

    /** Lets the screen settle: with frames paused, a pending layout holds other messages until time passes. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    static PortSipSdk.Session session(ActiveCall call) {
        return SipSdkFactory.getSdk().getSession(call.getSessionId());
    }

    /** Dials as the dial pad does; returns the call screen once the far end has answered. */
    PortIncallActivity dialAnswered(String number) {
        EllaZoBaseActivity host = Robolectric.buildActivity(EllaZoBaseActivity.class).setup().get();
        ConversationRecord conversation = MessageDatabase.getConversation(host, account.getId(), number, account.getDomain());
        host.makeCall(ActiveCall.CALL_TYPE_AUDIO, conversation);
        return answeredScreen(shadowOf(host).getNextStartedActivity());
    }

    static PortIncallActivity answeredScreen(Intent screen) {
        assertEquals(PortIncallActivity.class.getName(), screen.getComponent().getClassName());
        PortIncallActivity activity = Robolectric.buildActivity(PortIncallActivity.class, screen).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PortSipSdk.ANSWER_DELAY_MS));
        idle();
        return activity;
    }

    /** An item of the in-call action grid: the click goes on its image. */
    static void action(Activity screen, int id) {
        screen.findViewById(id).findViewById(R.id.viewpager_item_image).performClick();
        idle();
    }

    /** The row at position of a list once the loader has filled it, tapped. */
    static void tapRow(ListView list, int position) throws InterruptedException {
        await(() -> list.getCount() > position);
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        shadowOf(list).performItemClick(position);
        idle();
    }

    /**
     * Picks the transfer's way in the dialog, then the first extension in the picker; the picked
     * number goes back to the call screen as Android hands back the result.
     */
    static void transferToFirstExtension(PortIncallActivity screen, int way) throws InterruptedException {
        action(screen, R.id.action_transfer);
        ShadowDialog.getLatestDialog().findViewById(way).performClick();
        idle();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(4721, request.requestCode);
        PortActivityTransferNumberSelect picker = Robolectric.buildActivity(PortActivityTransferNumberSelect.class,
            request.intent).setup().get();
        tapRow(picker.findViewById(R.id.extenson_listView), 0);
        assertTrue(picker.isFinishing());
        shadowOf(screen).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /** A PBX extension of the account's domain, as the extension sync stores it. */
    void extension(String number, String name) {
        ContentValues row = new ContentValues();
        row.put("extnumber", number);
        row.put("extname", name);
        row.put("domain", "pbx.test");
        row.put("accid", account.getId());
        app.getContentResolver().insert(DatabaseManager.PbxExtensionColumns.CONTENT_URI, row);
    }

    // J20: a recording started and stopped on the call screen is listed on the recordings screen.
    @Test
    public void recordingStartedAndStoppedIsListedInRecordings() {
        PortIncallActivity screen = dialAnswered("202");
        PortSipSdk.Session session = session(CallManager.getInstance().getFirstCall());
        action(screen, R.id.action_record);
        assertTrue(session.recording);
        action(screen, R.id.action_record);
        assertFalse(session.recording);

        assertEquals(FileUtils.getRecordDir(app), session.recordFile.getParent());
        PortActivityRecords records = Robolectric.buildActivity(PortActivityRecords.class).setup().get();
        ListView list = records.findViewById(R.id.recordfiles_listview);
        assertEquals(1, list.getCount());
        assertEquals(session.recordFile, ((CheckableHolder<File>) list.getAdapter().getItem(0)).getValue());
    }

    // J20: with auto-record on, answering on the call screen starts a recording in the record directory.
    @Test
    public void autoRecordStartsOnAnswer() {
        PreferenceStore.getInstance().putBoolean(app, "ytryrey", true);
        long sessionId = SipSdkFactory.getSdk().newIncomingSession("sip:303@pbx.test", false);
        service.onIncomingCall(sessionId, "Carol", "sip:303@pbx.test", "", "sip:101@pbx.test", true, false, "INVITE");
        PortIncallActivity screen = Robolectric.buildActivity(PortIncallActivity.class,
            shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        screen.findViewById(R.id.fragment_incoming_audiocall).performClick();
        idle();
        PortSipSdk.Session session = SipSdkFactory.getSdk().getSession(sessionId);
        assertTrue(session.recording);
        assertEquals(FileUtils.getRecordDir(app), session.recordFile.getParent());
    }

    // J21: a blind transfer to an extension picked in the list refers the call to that number.
    @Test
    public void blindTransferToPickedExtensionRefersTheCall() throws InterruptedException {
        extension("205", "Reception");
        PortIncallActivity screen = dialAnswered("202");
        PortSipSdk.Session session = session(CallManager.getInstance().getFirstCall());
        transferToFirstExtension(screen, R.id.transfer_action_one);
        assertEquals("205@pbx.test", session.transferredTo);
    }

    // J21: an attended transfer calls the picked extension first, then the transfer button completes it.
    @Test
    public void attendedTransferWithTwoCallsCompletesWithAttendedRefer() throws InterruptedException {
        extension("205", "Reception");
        PortIncallActivity screen = dialAnswered("202");
        ActiveCall first = CallManager.getInstance().getFirstCall();
        transferToFirstExtension(screen, R.id.transfer_action_two);
        assertNull(session(first).transferredTo);
        assertTrue(session(first).held);
        ActiveCall consult = CallManager.getInstance().getOtherCall(first.getSessionId());
        assertEquals("205@pbx.test", session(consult).remoteUri);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PortSipSdk.ANSWER_DELAY_MS));
        idle();
        assertEquals(ActiveCall.CallState.INCALL, consult.getState());

        action(screen, R.id.action_transfer);
        assertEquals("205@pbx.test", session(first).transferredTo);
    }

    // J22: add call opens the dial pad; with two calls merge makes a conference of both; end destroys it.
    @Test
    public void mergeMakesConferenceOfBothCallsAndEndDestroysIt() {
        PortIncallActivity screen = dialAnswered("202");
        action(screen, R.id.action_add_conference);
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(PortActivityMain.class.getName(), main.getComponent().getClassName());
        PortActivityMain home = Robolectric.buildActivity(PortActivityMain.class, main).setup().get();
        int[] keys = {R.id.activity_main_fragment_dial_2, R.id.activity_main_fragment_dial_0, R.id.activity_main_fragment_dial_3};
        for (int key : keys) {
            home.findViewById(key).performClick();
        }
        home.findViewById(R.id.activity_main_fragment_dial_audio_ll).performClick();
        idle();
        screen = answeredScreen(shadowOf(home).getNextStartedActivity());
        assertEquals(2, CallManager.getInstance().getCallCount());

        action(screen, R.id.action_add_conference);
        assertTrue(SipSdkFactory.getSdk().isConferenceCreated());
        for (ActiveCall call : new ActiveCall[]{CallManager.getInstance().getFirstCall(),
                CallManager.getInstance().getOtherCall(CallManager.getInstance().getFirstCall().getSessionId())}) {
            assertTrue(session(call).inConference);
        }
        action(screen, R.id.action_add_conference);
        assertFalse(SipSdkFactory.getSdk().isConferenceCreated());
    }

    // J23: the door password stored for a guard extension goes out as DTMF digits.
    @Test
    public void guardDoorPasswordGoesOutAsDtmf() {
        // The extension as a contact lookup recorded it, and its guard addition with the passwords.
        ContentValues remote = new ContentValues();
        remote.put("remote_uri", "208@pbx.test");
        remote.put("rcontact_type", ContactType.CONTACT_TYPE_EXTENSION.ordinal());
        app.getContentResolver().insert(DatabaseManager.RemoteColumns.CONTENT_URI, remote);
        ContentValues guard = new ContentValues();
        guard.put("contactType", ContactType.CONTACT_TYPE_EXTENSION.ordinal());
        guard.put("contactId", 208);
        guard.put("extensionSubType", ContactSubExtension.ExTensionType.GUARD.ordinal());
        guard.put("extensionSubId", 1);
        guard.put("content", "{\"door_pwd\":\"2580#\",\"visitor_pwd\":\"1397\"}");
        app.getContentResolver().insert(DatabaseManager.CExtensionColumns.CONTENT_URI, guard);

        PortIncallActivity screen = dialAnswered("208");
        action(screen, R.id.action_opendoor);
        assertEquals("2580#", session(CallManager.getInstance().getFirstCall()).dtmf);
    }

    /** The phone's contacts, as the system contacts provider gives its phone rows. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (!uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                return null;
            }
            MatrixCursor cursor = new MatrixCursor(ContactsProjection.PROJECTION);
            cursor.addRow(new Object[]{1, 7, "Dora Lane", 2, null, "0301555", 0});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    // J21: with the contacts permission granted, a contact tapped in the contacts tab is picked.
    @Test
    public void contactTappedWithPermissionGrantedIsPicked() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        Intent intent = new Intent(app, PortActivityTransferNumberSelect.class).putExtra("CALL_ID", 1L)
            .putExtra("ATTACH_TRANSFER", false);
        PortActivityTransferNumberSelect picker = Robolectric.buildActivity(PortActivityTransferNumberSelect.class, intent)
            .setup().get();
        picker.findViewById(R.id.transfer_tab_contacts).performClick();
        idle();
        tapRow(picker.findViewById(R.id.extenson_listView), 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("0301555", shadowOf(picker).getResultIntent().getStringExtra("number"));
    }
}
