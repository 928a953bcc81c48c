/*
 * Robolectric tests that feed FCM token and data-message callbacks into
 * PortFirebaseMessagingService and check what follows: the service starts it asks for, the X-Push
 * header of the next REGISTER, the registration state and the stored message rows. setUp clears
 * the static cached default account by reflection, so each test starts as a fresh process would,
 * and builds both services. Tests that need an account save one first. runStartedServices drains
 * the application's queue of started services into the one PortSipService controller and then
 * idles the main looper, so checks on registration belong after it. tearDown unregisters through
 * that same controller and resets the push info kept on the AccountManager singleton.
 */
package com.ellazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import app.phone.model.SipSdkFactory;

import com.ellazo.database.DatabaseManager;
import com.ellazo.database.MessageDatabase;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.ConversationRecord;
import com.ellazo.manager.PortFirebaseMessagingService;
import com.ellazo.manager.PortSipService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

/**
 * Push (J27): FCM calls the app's messaging service with a new token or a data message, and the
 * service hands them on to PortSipService and the message store.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    Application app;
    PortFirebaseMessagingService messaging;
    /**
     * One controller serves every start, so each command the tests deliver reaches the single
     * service instance created in setUp.
     */
    ServiceController<PortSipService> sipService;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A push may start a fresh process: nothing is cached from an earlier login.
        Field cached = AccountManager.class.getDeclaredField("defaultAccount");
        cached.setAccessible(true);
        // The first null is the instance argument, which is ignored because the field is static.
        cached.set(null, null);
        // create().get() yields the live service object, whose callbacks the tests call directly,
        // as FCM would.
        messaging = Robolectric.buildService(PortFirebaseMessagingService.class).create().get();
        sipService = Robolectric.buildService(PortSipService.class).create();
    }

    @After
    public void tearDown() {
        // Ends any registration a test made before the next test runs.
        sipService.withIntent(new Intent("com.ellazo.action.UNREGIEST")).startCommand(0, 99);
        // setUp leaves the push state on the AccountManager singleton alone, so it is reset here.
        AccountManager.getInstance().setPushInfo("", null);
    }

    void saveAccount() {
        AccountManager.saveAccount(app, StandIns.account());
    }

    /**
     * Pairs alternating arguments into the data bundle, e.g. push("msg_type", "call") gives
     * {msg_type=call}. An odd count throws ArrayIndexOutOfBoundsException at the last key, because
     * i + 1 runs past the end.
     */
    static RemoteMessage push(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(data);
    }

    /** Runs the service starts the push asked for, as the system does; returns how many there were. */
    int runStartedServices() {
        int count = 0;
        // getNextStartedService removes each intent it returns, so every start is handled once.
        // Starts of other components are taken off the queue and skipped without being counted.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (PortSipService.class.getName().equals(intent.getComponent().getClassName())) {
                // The running count doubles as the start id: 1, 2 and so on.
                sipService.withIntent(intent).startCommand(0, ++count);
            }
        }
        // Runs the work the started commands posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return count;
    }

    @Test
    public void newTokenGoesOutWithTheNextRegister() {
        saveAccount();
        messaging.onNewToken("token-1");
        // The token callback is expected to ask for exactly one PortSipService start.
        assertEquals(1, runStartedServices());
        assertTrue(AccountManager.getInstance().hasPushToken());

        // A register started as the login screen starts it, drained the same way, so its REGISTER
        // should carry the saved token.
        app.startService(new Intent(app, PortSipService.class).setAction("com.ellazo.action.REGIEST"));
        runStartedServices();
        String header = SipSdkFactory.getSdk().getAddedHeader("REGISTER", "X-Push");
        // The header is passed as the failure message, so a failing run prints what was actually
        // sent.
        assertTrue(header, header.contains("device-uid=token-1;allow-call-push=true"));
    }

    @Test
    public void callPushRegisters() {
        saveAccount();
        messaging.onMessageReceived(push("msg_type", "call"));
        // With a saved account, one start is expected to leave the SDK registered with status code
        // 1.
        assertEquals(1, runStartedServices());
        assertTrue(SipSdkFactory.getSdk().isRegistered());
        assertEquals(1, AccountManager.getInstance().getStatusCode());
    }

    @Test
    public void imPushIsStoredInTheConversationWithTheSender() {
        saveAccount();
        // The sender 102 and the saved account's domain pbx.test pick the conversation that is
        // read back below.
        messaging.onMessageReceived(push("msg_type", "im", "msg_content", "Are you free?", "send_from", "102",
            "send_to", "101", "mime_type", "text/plain", "msg_id", "m-1"));
        Account account = AccountManager.getDefaultAccount(app);
        ConversationRecord conversation = MessageDatabase.getConversation(app, account.getId(), "102", "pbx.test");
        // The conversation's status shows the last text, and the push counts as one unread
        // message.
        assertEquals("Are you free?", conversation.getStatus());
        assertEquals(1, conversation.getUnreadCount());
        // Reads the row filed under the conversation's record id to check both the text and the
        // push's msg_id.
        Cursor c = app.getContentResolver().query(DatabaseManager.MessageColumns.CONTENT_URI,
            new String[]{"plainContent", "messgeid"}, "session_id=?", new String[]{"" + conversation.getRecordId()}, null);
        assertTrue(c.moveToFirst());
        assertEquals("Are you free?", c.getString(0));
        assertEquals("m-1", c.getString(1));
        c.close();
    }

    /** No account saved: the im push is dropped and the call push's register stops at its own check. */
    @Test
    public void pushWithoutAccountStoresAndRegistersNothing() {
        // setUp cleared the cached account and nothing was saved, so this push must leave the
        // message table empty.
        messaging.onMessageReceived(push("msg_type", "im", "msg_content", "Hi", "send_from", "102", "send_to", "101"));
        Cursor c = app.getContentResolver().query(DatabaseManager.MessageColumns.CONTENT_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();

        messaging.onMessageReceived(push("msg_type", "call"));
        // The call push still starts the service once, but no registration follows and the status
        // stays 0.
        assertEquals(1, runStartedServices());
        assertFalse(SipSdkFactory.getSdk().isRegistered());
        assertEquals(0, AccountManager.getInstance().getStatusCode());
    }
}
