/*
 * Runs the PBX web API jobs against a local PbxServer that serves stubs/data/pbx.json, with
 * extension 101 logged in through PortSipService. setUp starts the server on a free port, points
 * the WEB_URL_KEY preference at it, and saves the account with voicemail 8000. login sets a system
 * property with the PBX version string, then runs the register action. The version decides the
 * sync path, with ComponentRegistry.mode becoming 16 or 12. Tests watch the outcome through row
 * counts in MessageDatabase and the refresh states sent to the extension listener. tearDown logs
 * out, ends web sessions, clears the listener and property, and stops the server.
 */
package com.ellazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import app.net.ApiUrls;
import app.net.ComponentRegistry;
import app.net.ExtensionTokenManager;
import app.net.HttpManager;
import app.net.PlistParser;
import app.net.RefreshListener;
import app.phone.model.PreferenceStore;

import com.ellazo.database.MessageDatabase;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.PortSipService;
import com.ellazo.ui.PortActivityTransferNumberSelect;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import okhttp3.Headers;
import okhttp3.Request;

import standin.PbxServer;

/**
 * The PBX web API jobs (J29 extension sync and list, J32 feature codes) against the PBX stand-in
 * (stubs/data/pbx.json: 120 extensions, tenant pbx.test), with extension 101 logged in through the
 * SIP stand-in, whose REGISTER answer names the PBX version.
 */
@RunWith(RobolectricTestRunner.class)
public class PbxApiTest {

    /**
     * The tests expect the major number of this text to become ComponentRegistry.mode: 16 for the
     * first, 12 for the second.
     */
    static final String PBX16 = "PortSIP PBX - Call Manager 16.2.1";
    static final String PBX12 = "PortSIP PBX - Call Manager 12.6.3";

    Application app;
    PbxServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        server = new PbxServer(0, Paths.get("stubs/data/pbx.json"));
        server.start();
        // A URL in this setting comes before the account's domain;
        // webAddressComesFromTheSettingElseTheAccountsDomain checks both cases.
        PreferenceStore.getInstance().putString(app, ApiUrls.WEB_URL_KEY, "http://127.0.0.1:" + server.getPort());
        Account account = StandIns.account();
        // 8000 differs from the *97 the PBX returns, so a test can tell whether the feature-code
        // job overwrote it.
        account.setVoicemailNumber("8000");
        AccountManager.saveAccount(app, account);
    }

    @After
    public void tearDown() throws Exception {
        // Log out as the settings page does: the next test logs in afresh.
        Robolectric.buildService(PortSipService.class, new Intent("com.ellazo.action.UNREGIEST")).create().startCommand(0, 2);
        StandIns.endWebSessions(app);
        ComponentRegistry.setExtensionListener(null);
        server.stop();
        // Cleared so that no version string carries over into the next test.
        System.clearProperty("standin.pbx.server");
    }

    /** Logs in as the login screen does, through the service, to a PBX that answers with server. */
    void login(String pbxServer) {
        // The property has to be set before the service runs, because the version in the register
        // answer comes from it.
        System.setProperty("standin.pbx.server", pbxServer);
        Robolectric.buildService(PortSipService.class, new Intent("com.ellazo.action.REGIEST")).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The register runs on the main looper, so status 1 can be asserted right after the idle,
        // with no wait.
        assertEquals(1, AccountManager.getInstance().getStatusCode());
    }

    int stored() {
        // An empty filter counts every extension row stored for the domain.
        return MessageDatabase.countExtensions(app, "pbx.test", "");
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of 50 ms, about 20 s, enough for the paged fetch of all 120 extensions.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The refreshes the extension list on screen would get. */
    static List<RefreshListener.RefreshState> listenToExtensions() {
        List<RefreshListener.RefreshState> states = new ArrayList<>();
        // This replaces any earlier listener and keeps only PBX_EXTENSIONS events. The list is
        // locked on add because callbacks may come from HTTP threads, so readers lock it too, as
        // pbxDownGivesTheFailedRefreshNotACrash does.
        ComponentRegistry.setExtensionListener((type, state) -> {
            if (type == ApiUrls.ApiOperation.PBX_EXTENSIONS) {
                synchronized (states) {
                    states.add(state);
                }
            }
        });
        return states;
    }

    @Test
    public void pbx16LoginFillsAllExtensionsInTwoPages() throws Exception {
        List<RefreshListener.RefreshState> states = listenToExtensions();
        login(PBX16);
        // 120 rows arrive as two pages of 100 and 20.
        await(() -> stored() == 120);
        assertEquals(16, ComponentRegistry.mode);
        // Page one (100), page two (20), then nothing left to fetch.
        await(() -> states.size() >= 3);
        assertEquals("Xavier Thornton", MessageDatabase.getUserProfile(app, "220", "pbx.test").getDisplayName());
    }

    @Test
    public void extensionListShowsTheExtensionsAndSearchFindsOne() throws Exception {
        login(PBX16);
        await(() -> stored() == 120);
        // The transfer picker opens on its extension tab, which offers the search.
        PortActivityTransferNumberSelect picker = Robolectric.buildActivity(PortActivityTransferNumberSelect.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = picker.findViewById(R.id.extenson_listView);
        // Everyone but the account's own extension.
        await(() -> list.getAdapter().getCount() == 119);
        MenuItem search = ((Toolbar) picker.findViewById(R.id.toolBar)).getMenu().findItem(R.id.menu_transfer_search);
        assertTrue(search.isVisible());
        ((SearchView) search.getActionView()).setQuery("xavier", false);
        await(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Xavier Thornton", ((TextView) row.findViewById(R.id.friend_item_textView_displayname)).getText().toString());
        assertEquals("220", ((TextView) row.findViewById(R.id.friend_item_textView_number)).getText().toString());
    }

    @Test
    public void pbx12LoginFillsAllExtensionsThroughPbxExtensionSync() throws Exception {
        login(PBX12);
        assertEquals(12, ComponentRegistry.mode);
        assertTrue(ComponentRegistry.getExtensionSync() instanceof app.net.PbxExtensionSync);
        await(() -> stored() == 120);
        // Stored as v12 entries, which UserProfile reads by their v12 keys.
        assertEquals("e220", MessageDatabase.getUserProfile(app, "220", "pbx.test").getId());
    }

    @Test
    public void featureCodeForVoicemailLandsOnTheAccount() throws Exception {
        login(PBX16);
        // *97 comes from the PBX's feature codes and must replace the 8000 stored in setUp.
        await(() -> {
            Account account = AccountManager.findAccount(app, "101", "pbx.test");
            return account != null && "*97".equals(account.getVoicemailNumber());
        });
    }

    @Test
    public void pbxDownGivesTheFailedRefreshNotACrash() throws Exception {
        // With the server down before login, the refresh must report REFRESH_FAILED, store no rows
        // and leave the voicemail number at 8000.
        server.stop();
        List<RefreshListener.RefreshState> states = listenToExtensions();
        login(PBX16);
        await(() -> {
            synchronized (states) {
                return states.contains(RefreshListener.RefreshState.REFRESH_FAILED);
            }
        });
        assertEquals(0, stored());
        assertEquals("8000", AccountManager.findAccount(app, "101", "pbx.test").getVoicemailNumber());
        // Restarted for tearDown.
        server = new PbxServer(0, Paths.get("stubs/data/pbx.json"));
        server.start();
    }

    @Test
    public void lookingUpAChangedExtensionUpdatesItsRow() throws Exception {
        login(PBX16);
        await(() -> stored() == 120);
        JSONObject change = new JSONObject().put("display_name", "Aaron A.");
        AtomicBoolean changed = new AtomicBoolean();
        // The change names no extension. The row checked afterwards is 101's, which is the
        // logged-in extension.
        HttpManager.getInstance().postJsonAsync(new HttpManager.RequestInfo(ApiUrls.ApiOperation.PBX_USER_UPDATE),
                ApiUrls.buildGatewayUrl("/api/user"), null, change, new HttpManager.ResultListener() {
                    @Override
                    public void onSuccess(HttpManager.RequestInfo info, Request request, int code, Headers headers, String body) {
                        changed.set(true);
                    }

                    @Override
                    public void onProgress(HttpManager.RequestInfo info, String path, long total, long current) {
                    }

                    @Override
                    public void onFailure(HttpManager.RequestInfo info, Request request, String msg) {
                    }
                });
        await(changed::get);
        // Fetches the one extension again. Its row is updated in place, so the count stays at 120
        // and no duplicate is added.
        ComponentRegistry.getExtensionSync().dispatch("101", "pbx.test");
        await(() -> "Aaron A.".equals(MessageDatabase.getUserProfile(app, "101", "pbx.test").getDisplayName()));
        assertEquals(120, stored());
    }

    @Test
    public void logOutDropsTheTokenAndTheNextRequestLogsInAgain() throws Exception {
        login(PBX16);
        await(() -> stored() == 120);
        assertTrue(ExtensionTokenManager.getInstance(app).isValid());
        // Clearing the sessions must invalidate the token. The restart below can only fetch by
        // logging in again.
        ApiUrls.clearSessions(app);
        assertFalse(ExtensionTokenManager.getInstance(app).isValid());
        // Rows are emptied so that the 120 awaited next can only come from the new fetch.
        MessageDatabase.clearExtensions(app, "pbx.test");
        List<RefreshListener.RefreshState> states = listenToExtensions();
        ComponentRegistry.startAll(app, 16);
        await(() -> stored() == 120);
        assertTrue(states.contains(RefreshListener.RefreshState.REFRESH_SUCCESS));
    }

    @Test
    public void webAddressComesFromTheSettingElseTheAccountsDomain() {
        assertEquals("http://127.0.0.1:" + server.getPort() + "/api/users", ApiUrls.buildGatewayUrl("/api/users"));
        PreferenceStore.getInstance().putString(app, ApiUrls.WEB_URL_KEY, null);
        assertEquals("https://pbx.test/api/files/f1", ApiUrls.buildFileDownloadUrl("f1"));
    }

    @Test
    public void syncPostsGiveTheRepliesBody() throws Exception {
        HashMap<String, String> params = new HashMap<>(Map.of("username", "101", "password", "secret"));
        // 1 posts the params encoded, 2 as a form.
        for (int method = 1; method <= 2; method++) {
            String body = HttpManager.getInstance().requestSync(ApiUrls.buildGatewayUrl("/api/login"), method, null, params);
            assertTrue(new JSONObject(body).has("access_token"));
        }
    }

    @Test
    public void plistKeepsNestedDictsAndWholeTexts() {
        // Entities in keys and strings must be decoded, and a text holding one must stay a single
        // string. A nested dict becomes a Map.
        String plist = "<plist><array><dict><key>R&amp;D</key><string>Smith &amp; Sons</string>"
            + "<key>sip</key><dict><key>port</key><string>5060</string></dict></dict><string>a &lt; b</string></array></plist>";
        List<Object> root = PlistParser.parsePlist(new ByteArrayInputStream(plist.getBytes(StandardCharsets.UTF_8)));
        Map<?, ?> entry = (Map<?, ?>) root.get(0);
        assertEquals("Smith & Sons", entry.get("R&D"));
        assertEquals(Map.of("port", "5060"), entry.get("sip"));
        // The root array keeps its order: the dict first, then the string.
        assertEquals(List.of(entry, "a < b"), root);
    }

    @Test
    public void searchCountsNameAndNumberMatches() throws Exception {
        login(PBX16);
        await(() -> stored() == 120);
        // The filter matches on name or number. Another domain counts 0, and an unknown extension
        // gives a null profile.
        assertEquals(1, MessageDatabase.countExtensions(app, "pbx.test", "xavier"));
        assertEquals(1, MessageDatabase.countExtensions(app, "pbx.test", "220"));
        assertEquals(0, MessageDatabase.countExtensions(app, "other.test", ""));
        assertNull(MessageDatabase.getUserProfile(app, "999", "pbx.test"));
    }
}
