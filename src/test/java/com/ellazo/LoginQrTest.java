/*
 * Tests filling the login form from a scanned QR code and from the advanced account settings
 * screen. setUp clears AccountManager's private static defaultAccount by reflection, so each test
 * starts with no cached account, then builds a fresh login activity. scan plays the scanner round
 * trip: it clicks the scan button, finds the request started for ActivityQRScanner, and feeds an
 * answer back through receiveResult. Login clicks only record a service start;
 * registerAsTheSystemDoes then runs that start, and tearDown unregisters by sending the unregister
 * action to PortSipService directly.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.phone.model.SipSdkFactory;

import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.PortSipService;
import com.ellazo.ui.ActivityQRScanner;
import com.ellazo.ui.PortActivityAdvance;
import com.ellazo.ui.PortActivityLogin;
import com.google.zxing.client.android.Intents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import standin.PbxServer;

/**
 * QR login (J4) and the advanced account settings (J5) from the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginQrTest {

    Application app;
    /**
     * A new instance is built in each setUp; text(), scan() and the tests all act on it.
     */
    PortActivityLogin login;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A new start of the app: no account is cached from an earlier test.
        Field cached = AccountManager.class.getDeclaredField("defaultAccount");
        cached.setAccessible(true);
        cached.set(null, null);
        login = Robolectric.buildActivity(PortActivityLogin.class).setup().get();
    }

    @After
    public void tearDown() {
        // Start id 2, so this is not taken as the first start; it sends the unregister action
        // whether or not the test logged in.
        Robolectric.buildService(PortSipService.class, new Intent("com.ellazo.action.UNREGIEST")).create().startCommand(0, 2);
    }

    String text(int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The request the activity started for a result with target, skipping any other. */
    static ShadowActivity.IntentForResult started(Activity activity, Class<?> target) {
        ShadowActivity.IntentForResult request;
        do {
            // Requests aimed at other screens are discarded along the way. The result is null if
            // none targets the given class, and the callers dereference it.
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (request != null && !target.getName().equals(request.intent.getComponent().getClassName()));
        return request;
    }

    /** Taps the scan button; the scanner answers with resultCode and, when not null, contents. */
    void scan(int resultCode, String contents) {
        login.findViewById(R.id.activity_login_qrscanner).performClick();
        ShadowActivity.IntentForResult request = started(login, ActivityQRScanner.class);
        assertEquals(49374, request.requestCode);
        // A null contents value gives a null data intent, which is what the cancel case sends
        // back.
        Intent result = contents == null ? null : new Intent().putExtra(Intents.Scan.RESULT, contents);
        shadowOf(login).receiveResult(request.intent, resultCode, result);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 s, which leaves room for the HTTP download the URL
        // code triggers.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The service start the login sent, run as the system runs it. */
    SipSdkFactory registerAsTheSystemDoes() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Starts with any other action are popped and dropped, so only the register request is
        // run.
        while (intent != null && !"com.ellazo.action.REGIEST".equals(intent.getAction())) {
            intent = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(PortSipService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return SipSdkFactory.getSdk();
    }

    @Test
    public void inlineCodeFillsTheFormAndLogsIn() {
        // A code with "v":0 carries the extension, password and domain inline. The form is filled
        // and a register start is sent right away, which registerAsTheSystemDoes then finds.
        scan(Activity.RESULT_OK, "{\"v\":0,\"ext\":\"102\",\"pwd\":\"secret102\",\"dn\":\"pbx.test\"}");
        assertEquals("102", text(R.id.activity_login_username));
        assertEquals("secret102", text(R.id.activity_login_pwd));
        assertEquals("pbx.test", text(R.id.activity_login_domain));
        assertEquals("102", registerAsTheSystemDoes().getUserName());
    }

    @Test
    public void urlCodeFillsTheFormFromTheDownloadedFile() throws Exception {
        // Port 0 lets the server pick a free port, which getPort then reports for the URL in the
        // code.
        PbxServer server = new PbxServer(0, Paths.get("stubs/data/pbx.json"));
        server.start();
        try {
            // With "v":2 the code holds only a URI. The file is fetched in the background, so the
            // test waits for the username before checking the other fields.
            scan(Activity.RESULT_OK, "{\"v\":2,\"uri\":\"http://127.0.0.1:" + server.getPort() + "/config/103.json\"}");
            await(() -> "103".equals(text(R.id.activity_login_username)));
            assertEquals("secret103", text(R.id.activity_login_pwd));
            assertEquals("pbx.test", text(R.id.activity_login_domain));
        } finally {
            server.stop();
        }
    }

    @Test
    public void urlCodeWithAnAddressThatIsNoUrlSaysTheDownloadFailed() throws Exception {
        // The URI has no scheme, so the download cannot start. The toast is only checked to begin
        // with qr_fail_dl, since more text may follow it.
        scan(Activity.RESULT_OK, "{\"v\":2,\"uri\":\"pbx.test/config/103.json\"}");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.qr_fail_dl)));
    }

    @Test
    public void cancelledScanLeavesTheForm() {
        type(login, R.id.activity_login_username, "101");
        type(login, R.id.activity_login_pwd, "secret");
        type(login, R.id.activity_login_domain, "pbx.test");
        // A cancelled scan carries no data. The typed values must stay, and no service may start.
        scan(Activity.RESULT_CANCELED, null);
        assertEquals("101", text(R.id.activity_login_username));
        assertEquals("secret", text(R.id.activity_login_pwd));
        assertEquals("pbx.test", text(R.id.activity_login_domain));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void advancedTransportPortAndStunAreRegistered() {
        type(login, R.id.activity_login_username, "101");
        type(login, R.id.activity_login_pwd, "secret");
        type(login, R.id.activity_login_domain, "pbx.test:5070");
        // The advanced screen opens prefilled from the form: transport UDP, port 5070 taken from
        // the domain field, and auth name 101 taken from the username.
        login.findViewById(R.id.activity_login_advance).performClick();
        ShadowActivity.IntentForResult request = started(login, PortActivityAdvance.class);

        PortActivityAdvance advance = Robolectric.buildActivity(PortActivityAdvance.class, request.intent).setup().get();
        Spinner transport = advance.findViewById(R.id.activity_advance_transport);
        assertEquals("UDP", transport.getSelectedItem().toString());
        assertEquals("5070", ((EditText) advance.findViewById(R.id.activity_advance_port)).getText().toString());
        assertEquals("101", ((EditText) advance.findViewById(R.id.activity_advance_auth_name)).getText().toString());
        // Spinner index 1 is expected to reach the SDK as transport 1.
        transport.setSelection(1);
        type(advance, R.id.activity_advance_port, "5080");
        ((CompoundButton) advance.findViewById(R.id.activity_advance_stun)).setChecked(true);
        type(advance, R.id.activity_advance_stun_server, "stun.pbx.test");
        type(advance, R.id.activity_advance_stun_port, "3478");
        advance.findViewById(R.id.activity_advance_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(advance).getResultCode());
        // The advanced screen's result intent is fed back to the login screen, which rewrites the
        // domain field with the new port: "pbx.test:5070" becomes "pbx.test:5080".
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(advance).getResultIntent());
        assertEquals("pbx.test:5080", text(R.id.activity_login_domain));

        // The login must carry the advanced values through to the register request: transport,
        // port and STUN server and port.
        login.findViewById(R.id.activity_login_login).performClick();
        SipSdkFactory sdk = registerAsTheSystemDoes();
        assertEquals(1, sdk.getTransport());
        assertEquals(5080, sdk.getSipServerPort());
        assertEquals("stun.pbx.test", sdk.getStunServer());
        assertEquals(3478, sdk.getStunServerPort());
        assertTrue(sdk.isRegistered());
    }

    /** The configuration file lists transports as {protocol, port}: the first one is the account's. */
    @Test
    public void configFileTransportListGivesTransportAndPort() {
        // The transport list has TCP 5063 first and UDP 5060 second. The expected type 1 and port
        // 5063 show that only the first entry is used.
        Account account = Account.deserialize("{\"extension_number\":\"101\",\"extension_password\":\"secret\","
            + "\"sip_domain\":\"pbx.test\",\"transports\":[{\"protocol\":\"TCP\",\"port\":5063},"
            + "{\"protocol\":\"UDP\",\"port\":5060}]}");
        assertEquals(1, account.getTransportType());
        assertEquals(5063, account.getPort());
    }
}
