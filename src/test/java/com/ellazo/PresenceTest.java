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

import app.net.ExtensionInfo;
import app.phone.model.ContactLookup;
import app.phone.model.PreferenceStore;
import app.phone.model.SipSdkFactory;

import com.ellazo.manager.AccountManager;
import com.ellazo.manager.PortSipService;
import com.ellazo.manager.PresenceManager;
import com.ellazo.manager.SipCallManager;
import com.ellazo.ui.PortActivityStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;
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
        AccountManager.saveAccount(app, StandIns.account());
    }

    @After
    public void tearDown() {
        PresenceManager.release();
        ContactLookup.getInstance().clearStatus("101", null);
        ContactLookup.getInstance().clearStatus("102", null);
    }

    /** Logs in as the login screen does, through the service. */
    PortSipService register() {
        PortSipService service = Robolectric.buildService(PortSipService.class,
            new Intent("com.ellazo.action.REGIEST")).create().startCommand(0, 1).get();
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
        list.performItemClick(null, position, position);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static String statusName(String uri) {
        ExtensionInfo info = ContactLookup.getInstance().getExtension(uri);
        return info == null ? null : info.getName();
    }

    @Test
    public void pickingAwayPublishesItAndShowsItCheckedOnReopen() {
        register();
        ActivityController<PortActivityStatus> screen = Robolectric.buildActivity(PortActivityStatus.class).setup();
        pick(screen.get(), 1);
        assertEquals("Away", SipSdkFactory.getSdk().getPresenceStatus());
        screen.pause().stop().destroy();

        PortActivityStatus reopened = Robolectric.buildActivity(PortActivityStatus.class).setup().get();
        assertEquals(1, statusList(reopened).getCheckedItemPosition());
    }

    @Test
    public void pickingDoNotDisturbTurnsDndOn() {
        register();
        PortActivityStatus screen = Robolectric.buildActivity(PortActivityStatus.class).setup().get();
        pick(screen, 2);
        assertEquals("Do Not Disturb", SipSdkFactory.getSdk().getPresenceStatus());
        assertTrue(SipSdkFactory.getSdk().isDoNotDisturb());
        assertTrue(AccountManager.getDefaultAccount(app).isDoNotDisturb());
    }

    @Test
    public void doNotDisturbStopsCallPushes() {
        PortSipService service = register();
        service.onStartCommand(new Intent("com.ellazo.action.TOKEN").putExtra("token", "fcm-token"), 0, 2);
        PortActivityStatus screen = Robolectric.buildActivity(PortActivityStatus.class).setup().get();
        pick(screen, 2);
        assertTrue(SipSdkFactory.getSdk().getAddedHeader("REGISTER", "X-Push").contains("allow-call-push=false"));
    }

    @Test
    public void presenceServerEventChangesTheExtensionStatus() throws Exception {
        PresenceServer server = new PresenceServer(0, Paths.get("stubs/data/pbx.json"));
        server.start();
        try {
            PreferenceStore.getInstance().putString(app, "presence_url", "ws://127.0.0.1:" + server.getPort());
            Robolectric.buildActivity(Activity.class).setup();
            register(); // the stand-in answers as a PBX 16.2, whose extensions are watched through the presence server
            await(() -> "Available".equals(statusName("101")));

            SipCallManager.getInstance().subscribePresence("102", null);
            await(() -> "Available".equals(statusName("102@pbx.test")));
            server.setPresenceNote("102", "Away");
            await(() -> "Away".equals(statusName("102@pbx.test")));
        } finally {
            // The app's connection closes first, so it never sees the server go away under it.
            PresenceManager.getInstance().shutdown();
            server.stop();
        }
    }

    @Test
    public void leavingTheForegroundClosesThePresenceConnection() throws Exception {
        PresenceServer server = new PresenceServer(0, Paths.get("stubs/data/pbx.json"));
        server.start();
        try {
            PreferenceStore.getInstance().putString(app, "presence_url", "ws://127.0.0.1:" + server.getPort());
            ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
            register();
            await(() -> server.getConnections().size() == 1);
            screen.pause().stop();
            await(() -> server.getConnections().isEmpty());
        } finally {
            // The app's connection closes first, so it never sees the server go away under it.
            PresenceManager.getInstance().shutdown();
            server.stop();
        }
    }

    @Test
    public void olderPbxWatchesExtensionsThroughSipPresence() {
        System.setProperty("standin.pbx.server", "PortSIP PBX - Call Manager 12.6.3");
        try {
            PortSipService service = register();
            SipCallManager.getInstance().subscribePresence("sip:102@pbx.test", null);
            assertTrue(SipSdkFactory.getSdk().isSubscribed("sip:102@pbx.test"));
            // the NOTIFYs of the PBX
            service.onPresenceOnline("Abigail Barlow", "sip:102@pbx.test", "Lunch");
            assertEquals("Lunch", statusName("102@pbx.test"));
            service.onPresenceOffline("Abigail Barlow", "sip:102@pbx.test");
            assertNull(statusName("102@pbx.test"));
        } finally {
            System.clearProperty("standin.pbx.server");
        }
    }
}
