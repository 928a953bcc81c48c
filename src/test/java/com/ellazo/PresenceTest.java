/*
 * Checks presence status picking and presence updates under Robolectric for extension 101, logged
 * in through PortSipService the way the login screen does it. register() starts the service with
 * the login action, runs the main looper once and requires status code 1. Tests that need servers
 * run inside StandIns.start(app) and close them on exit. One test instead runs its own
 * PresenceServer, and another switches the PBX version through a system property. ContactLookup
 * and PresenceManager are singletons, so tearDown releases the presence manager, drops the
 * extension listener and clears the statuses of 101, 102 and 103, keeping one test's state out of
 * the next.
 */
package com.ellazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import app.net.ComponentRegistry;
import app.net.ExtensionInfo;
import app.phone.model.ContactLookup;
import app.phone.model.PreferenceStore;
import app.phone.model.SipSdkFactory;

import com.ellazo.database.MessageDatabase;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.PortSipService;
import com.ellazo.manager.PresenceManager;
import com.ellazo.manager.SipCallManager;
import com.ellazo.ui.PortActivityStatus;
import com.ellazo.ui.PortActivityTransferNumberSelect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.PresenceServer;

/**
 * Presence status (J14) and presence updates (J28), with extension 101 of the stand-ins' data
 * logged in through the SIP stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // register() logs in with the saved account, so it must be saved before any test calls it.
        AccountManager.saveAccount(app, StandIns.account());
    }

    @After
    public void tearDown() {
        PresenceManager.release();
        // The extension list is gone with its screen.
        ComponentRegistry.setExtensionListener(null);
        // ContactLookup is a shared instance, so statuses left here would satisfy the next test's
        // awaits too early.
        ContactLookup.getInstance().clearStatus("101", null);
        ContactLookup.getInstance().clearStatus("102", null);
        ContactLookup.getInstance().clearStatus("103", null);
    }

    /** Logs in as the login screen does, through the service. */
    PortSipService register() {
        // Starting the service with this action is what the login screen does; startCommand(0, 1)
        // delivers it with flags 0 and start id 1.
        PortSipService service = Robolectric.buildService(PortSipService.class,
            new Intent("com.ellazo.action.REGIEST")).create().startCommand(0, 1).get();
        // The login posts work to the main thread; it must run before the status code is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AccountManager.getInstance().getStatusCode());
        return service;
    }

    static ListView statusList(Activity screen) {
        return screen.findViewById(R.id.status_listview);
    }

    /** Rows: Available, Away, Do Not Disturb, Business Trip, Lunch. */
    static void pick(Activity screen, int position) {
        ListView list = statusList(screen);
        // No row view is passed; the list's click listener gets the position, with the same number
        // as the id.
        list.performItemClick(null, position, position);
    }

    /** Runs the main thread, with its frames, until condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 100 rounds of 50 ms looper time plus 50 ms sleep, about 5 s, before the closing assert
        // fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static String statusName(String uri) {
        ExtensionInfo info = ContactLookup.getInstance().getExtension(uri);
        // Null means no presence is known for the uri, for example after the extension has been
        // let go from watching.
        return info == null ? null : info.getName();
    }

    /** The transfer picker's extension tab, once the extension sync has filled it; the rows as laid out. */
    ListView openExtensionList() throws InterruptedException {
        // The picker reads extensions from the database, so it opens only after the sync has
        // stored all 120 for pbx.test.
        await(() -> MessageDatabase.countExtensions(app, "pbx.test", "") == 120);
        PortActivityTransferNumberSelect picker = Robolectric.buildActivity(PortActivityTransferNumberSelect.class).setup().get();
        ListView list = picker.findViewById(R.id.extenson_listView);
        // More than one laid-out child means rows 0 and 1 exist, the two rows the tests read.
        await(() -> list.getChildCount() > 1);
        return list;
    }

    static String rowText(ListView list, int row, int id) {
        // getChildAt counts laid-out rows from the top, so row 0 is the first visible extension.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    String presenceOf(ListView list, int row) {
        return rowText(list, row, R.id.friend_item_textView_presence);
    }

    @Test
    public void pickingAwayPublishesItAndShowsItCheckedOnReopen() throws Exception {
        // The SIP publish reaches the presence server, which tells the app its own new note.
        try (StandIns standIns = StandIns.start(app)) {
            // A started activity puts the app in the foreground, and the presence connection is
            // opened only then, as the foreground test below shows.
            Robolectric.buildActivity(Activity.class).setup();
            register();
            await(() -> "Available".equals(statusName("101")));
            ActivityController<PortActivityStatus> screen = Robolectric.buildActivity(PortActivityStatus.class).setup();
            pick(screen.get(), 1);
            // The SDK's status changes as soon as the row is tapped; the await that follows waits
            // for the server to echo the note back.
            assertEquals("Away", SipSdkFactory.getSdk().getPresenceStatus());
            await(() -> "Away".equals(statusName("101")));
            // The first screen is destroyed so the reopened one has to read the stored choice
            // rather than in-memory state.
            screen.pause().stop().destroy();

            PortActivityStatus reopened = Robolectric.buildActivity(PortActivityStatus.class).setup().get();
            assertEquals(1, statusList(reopened).getCheckedItemPosition());
        }
    }

    @Test
    public void pickingDoNotDisturbTurnsDndOn() {
        register();
        PortActivityStatus screen = Robolectric.buildActivity(PortActivityStatus.class).setup().get();
        pick(screen, 2);
        assertEquals("Do Not Disturb", SipSdkFactory.getSdk().getPresenceStatus());
        assertTrue(SipSdkFactory.getSdk().isDoNotDisturb());
        // The default account as stored also carries do-not-disturb, not only the SDK.
        assertTrue(AccountManager.getDefaultAccount(app).isDoNotDisturb());
    }

    @Test
    public void doNotDisturbStopsCallPushes() {
        PortSipService service = register();
        // Start id 2 delivers a push token, so REGISTER carries an X-Push header that
        // do-not-disturb then rewrites.
        service.onStartCommand(new Intent("com.ellazo.action.TOKEN").putExtra("token", "fcm-token"), 0, 2);
        PortActivityStatus screen = Robolectric.buildActivity(PortActivityStatus.class).setup().get();
        pick(screen, 2);
        assertTrue(SipSdkFactory.getSdk().getAddedHeader("REGISTER", "X-Push").contains("allow-call-push=false"));
    }

    @Test
    public void extensionListWatchesItsRowsThroughThePresenceServer() throws Exception {
        try (StandIns standIns = StandIns.start(app)) {
            register(); // the stand-in answers as a PBX 16.2, whose extensions are watched through the presence server
            ListView list = openExtensionList();
            // The rows' statuses come from the server's answers to their subscriptions.
            assertEquals("102", rowText(list, 0, R.id.friend_item_textView_number));
            await(() -> app.getString(R.string.status_available).equals(presenceOf(list, 0))
                && app.getString(R.string.status_available).equals(presenceOf(list, 1)));
            // A changed note for 102 reaches its row through the subscription, with no reload of
            // the list.
            standIns.presence.setPresenceNote("102", "Away");
            await(() -> app.getString(R.string.status_away).equals(presenceOf(list, 0)));
            standIns.presence.setStatus("103", "offline", "");
            await(() -> app.getString(R.string.status_offline).equals(presenceOf(list, 1)));
        }
    }

    /** Another extension logging in takes the presence connection over from the first. */
    @Test
    public void anotherAccountLoggingInGetsItsOwnPresence() throws Exception {
        try (StandIns standIns = StandIns.start(app)) {
            Robolectric.buildActivity(Activity.class).setup();
            register();
            await(() -> "Available".equals(statusName("101")));
            Account first = StandIns.account();
            // The first account is marked inactive and saved, so the next register() logs in as
            // the second, 102.
            first.setActive(false);
            AccountManager.saveAccount(app, first);
            Account second = StandIns.account();
            second.setUsername("102");
            second.setPassword("secret102");
            AccountManager.saveAccount(app, second);
            register();
            await(() -> "Available".equals(statusName("102")));
            // The first extension's connection goes; the second's stays and hears its news.
            await(() -> standIns.presence.getConnections().size() == 1);
            standIns.presence.setPresenceNote("102", "Away");
            await(() -> "Away".equals(statusName("102")));
        }
    }

    /** Past fifty watched extensions the oldest is let go, and it can be watched again. */
    @Test
    public void theOldestOfOverFiftyWatchedExtensionsIsLetGo() throws Exception {
        try (StandIns standIns = StandIns.start(app)) {
            Robolectric.buildActivity(Activity.class).setup();
            register();
            await(() -> "Available".equals(statusName("101")));
            // 101 (the own, watched still), 102, 111-159 and 103: the two oldest of 52 are let go.
            SipCallManager sip = SipCallManager.getInstance();
            sip.subscribePresence("102", null);
            // 111 to 159 is 49 extensions; with 101, 102 and 103 that makes 52 watched, two over
            // fifty.
            for (int n = 111; n < 160; n++) {
                sip.subscribePresence("" + n, null);
            }
            sip.subscribePresence("103", null);
            await(() -> "Available".equals(statusName("103")));
            // 102 was the oldest after 101, so it lost its status when 103 was added.
            assertNull(statusName("102"));
            sip.subscribePresence("102", null);
            await(() -> "Available".equals(statusName("102")));
        }
    }

    @Test
    public void leavingTheForegroundClosesThePresenceConnection() throws Exception {
        // A single server on a free port, without StandIns, so the test can count its connections
        // directly.
        PresenceServer server = new PresenceServer(0, Paths.get("stubs/data/pbx.json"));
        server.start();
        try {
            // Points the app's presence connection at this server before login opens it.
            PreferenceStore.getInstance().putString(app, "presence_url", "ws://127.0.0.1:" + server.getPort());
            ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
            register();
            await(() -> server.getConnections().size() == 1);
            // Pausing and stopping the only activity moves the app to the background, which must
            // close the connection.
            screen.pause().stop();
            await(() -> server.getConnections().isEmpty());
        } finally {
            // The app's connection closes first, so it never sees the server go away under it.
            PresenceManager.getInstance().shutdown();
            server.stop();
        }
    }

    @Test
    public void olderPbxWatchesTheListedExtensionsThroughSipPresence() throws Exception {
        // The PBX reports this older version, so extensions are watched through SIP subscriptions
        // instead of the presence server; finally clears it for later tests.
        System.setProperty("standin.pbx.server", "PortSIP PBX - Call Manager 12.6.3");
        try (StandIns standIns = StandIns.start(app)) {
            PortSipService service = register();
            ListView list = openExtensionList();
            assertTrue(SipSdkFactory.getSdk().isSubscribed("102@pbx.test"));
            assertTrue(SipSdkFactory.getSdk().isSubscribed("103@pbx.test"));
            // Before any NOTIFY a subscribed row shows offline.
            assertEquals(app.getString(R.string.status_offline), presenceOf(list, 0));
            // the NOTIFYs of the PBX
            service.onPresenceOnline("Abigail Barlow", "sip:102@pbx.test", "Lunch");
            await(() -> app.getString(R.string.status_lunch).equals(presenceOf(list, 0)));
            service.onPresenceOffline("Abigail Barlow", "sip:102@pbx.test");
            await(() -> app.getString(R.string.status_offline).equals(presenceOf(list, 0)));
        } finally {
            System.clearProperty("standin.pbx.server");
        }
    }
}
