/*
 * Robolectric tests of the web API syncs that follow login (contacts, messages, the avatar) and of
 * caller names in call history, run against a local PbxServer built from stubs/data/pbx.json.
 * setUp starts the server on a free port, points the web URL preference at it and saves extension
 * 101. login then registers through PortSipService after setting a system property that names the
 * PBX version string in the REGISTER answer; that version decides which code path the syncs take.
 * The syncs finish off the test thread, so tests poll with await, which idles the main looper
 * between checks. Helpers read results back through the content resolver, and a few tests query
 * the server directly over HttpURLConnection with a token of their own.
 */
package com.ellazo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import app.net.ApiUrls;
import app.net.AvatarUploader;
import app.net.ChatSync;
import app.net.ComponentRegistry;
import app.net.ContactManager;
import app.net.FileUtils;
import app.net.HttpManager;
import app.net.InputStreamRequestBody;
import app.net.OfflineMessageSync;
import app.net.PbxContactSync;
import app.phone.model.ContactType;
import app.phone.model.PreferenceStore;
import app.phone.model.SipSdkFactory;

import com.ellazo.database.DatabaseManager;
import com.ellazo.database.MessageDatabase;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.ConversationRecord;
import com.ellazo.manager.PortSipService;
import com.ellazo.ui.PortActivityMain;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.Headers;
import okhttp3.Request;
import okio.Buffer;

import standin.PbxServer;

/**
 * The PBX web API syncs that start after login (J30 contacts, J31 messages, J33 avatar, shown on the
 * dial pad) and the caller name of J24, against the PBX stand-in (stubs/data/pbx.json) with extension 101 logged in
 * through the SIP stand-in, whose REGISTER answer names the PBX version.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * login compares against PBX16 with equals to decide whether to wait for the contact sync, so
     * any other string, PBX12 included, skips that wait.
     */
    static final String PBX16 = "PortSIP PBX - Call Manager 16.2.1";
    static final String PBX12 = "PortSIP PBX - Call Manager 12.6.3";

    Application app;
    PbxServer server;
    PortSipService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Port 0 lets the server take any free port, which getPort reads back for the URL.
        server = new PbxServer(0, Paths.get("stubs/data/pbx.json"));
        server.start();
        PreferenceStore.getInstance().putString(app, ApiUrls.WEB_URL_KEY, "http://127.0.0.1:" + server.getPort());
        AccountManager.saveAccount(app, StandIns.account());
    }

    @After
    public void tearDown() throws Exception {
        // Calls stop first, then the account unregisters and drops its sessions. endWebSessions
        // then waits out in-flight requests before the server they target stops.
        CallManager.getInstance().stopAll();
        logout();
        StandIns.endWebSessions(app);
        server.stop();
        // Cleared so that one test's version choice does not reach later tests.
        System.clearProperty("standin.pbx.server");
    }

    /**
     * Logs in as the login screen does, through the service, to a PBX that answers with pbxServer.
     * On a PBX 16 it waits for the contact sync's first run, so that no logout cuts into it.
     */
    void login(String pbxServer) throws InterruptedException {
        AtomicBoolean contactsSynced = new AtomicBoolean();
        // The listener only flags that some callback arrived, whatever its type or state. It
        // replaces any listener set earlier on the singleton.
        PbxContactSync.getInstance().setListener((type, state) -> contactsSynced.set(true));
        // Set before the service starts, so the register's answer already names this version.
        System.setProperty("standin.pbx.server", pbxServer);
        service = Robolectric.buildService(PortSipService.class, new Intent("com.ellazo.action.REGIEST"))
            .create().startCommand(0, 1).get();
        // Lets the register's result post before the status code is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AccountManager.getInstance().getStatusCode());
        if (pbxServer.equals(PBX16)) {
            // Waits up to about ten seconds for the first contact-sync callback, so that a later
            // logout cannot cut into it.
            await(contactsSynced::get);
        }
    }

    /**
     * Logs out on the account settings page, as the user does; the service's unregister runs as the
     * system runs it.
     */
    void logOutOnTheAccountPage() {
        // setup() drives the activity to resumed, so its views exist to be clicked.
        PortActivityMain main = Robolectric.buildActivity(PortActivityMain.class).setup().get();
        main.findViewById(R.id.main_tab_account).performClick();
        // Lets the account tab's content appear before its unregister button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.activity_main_fragment_setting_account_unregister).performClick();
        // The click only asks for the service start; logout delivers that unregister and drops the
        // sessions.
        logout();
    }

    /** Unregisters and drops the web API sessions, as log out does. */
    void logout() {
        // Uses a fresh service controller with start id 2 rather than login's instance.
        Robolectric.buildService(PortSipService.class, new Intent("com.ellazo.action.UNREGIEST")).create().startCommand(0, 2);
        ApiUrls.clearSessions(app);
    }

    /**
     * Tries up to 200 times, idling the main looper and sleeping 50 ms each time, so about ten
     * seconds in all. A condition that is already true returns at once. The final assertTrue fails
     * the test if the condition never held.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    int accountId() {
        return AccountManager.getDefaultAccount(app).getId();
    }

    /** The names of the stored contacts of PBX phone book group groupId, in stored order. */
    List<String> contactsOf(String groupId) {
        List<String> names = new ArrayList<>();
        // Matches both group and account and sorts by _id, so names come back in insert order. "#"
        // is the group id that holds contacts in no group.
        Cursor cursor = app.getContentResolver().query(DatabaseManager.PbxContactColumns.CONTENT_URI,
            new String[]{"contactname"}, "contactgroupid=? AND accid=?", new String[]{groupId, "" + accountId()}, "_id");
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        return names;
    }

    /** The texts the conversation with extension peer holds, oldest first; empty when there is none. */
    List<String> messagesWith(String peer) {
        List<String> texts = new ArrayList<>();
        // Conversations are keyed by the full local and peer addresses on pbx.test.
        ConversationRecord conversation = MessageDatabase.findConversation(app, "101@pbx.test", peer + "@pbx.test");
        if (conversation != null) {
            // Leaves out removed rows and orders by message time, with _id breaking ties.
            Cursor cursor = app.getContentResolver().query(DatabaseManager.MessageColumns.CONTENT_URI,
                new String[]{"plainContent"}, "session_id=? AND removed=0", new String[]{"" + conversation.getRecordId()},
                "messagetime, _id");
            while (cursor.moveToNext()) {
                texts.add(cursor.getString(0));
            }
            cursor.close();
        }
        return texts;
    }

    @Test
    public void pbx16LoginFillsTheGroupsWithTheirContacts() throws Exception {
        login(PBX16);
        // The catch-all group is stored last.
        await(() -> contactsOf("#").size() == 1);
        // A contact that belongs to two groups is stored once under each of them, as the g1 and g2
        // lists show.
        assertEquals(List.of("Oliver Stone", "Maria Lopez", "Kenji Sato"), contactsOf("g1"));
        assertEquals(List.of("Kenji Sato", "Petra Novak"), contactsOf("g2"));
        // The contact in no group is in it.
        assertEquals(List.of("Samir Haddad"), contactsOf("#"));
    }

    @Test
    public void pbx12LoginFillsTheContactsThroughContactManager() throws Exception {
        login(PBX12);
        // With a PBX 12 version string, the registry hands out ContactManager as the contact sync.
        assertTrue(ComponentRegistry.getContactSync() instanceof ContactManager);
        await(() -> contactsOf("g2").size() == 2);
        assertEquals(List.of("Oliver Stone", "Maria Lopez", "Kenji Sato"), contactsOf("g1"));
        // A second number of a contact finds it as well.
        assertEquals("Maria Lopez", ContactManager.findContact(app, "sip:5551012@pbx.test").getDisplayName());
    }

    @Test
    public void pbx16MessagesLandInTheirConversationsALaterSyncBringsOnlyNewOnesAndAfterLogOutAllComeBack() throws Exception {
        login(PBX16);
        // Waits until both conversations are complete before checking the order of one of them.
        await(() -> messagesWith("102").size() == 3 && messagesWith("103").size() == 3);
        assertEquals(List.of("Morning, are you in today?", "Yes, from ten.", "Great, see you at the stand-up."),
            messagesWith("102"));
        // Adds a message on the server that only a later sync can bring.
        server.addMessage("102", "101", "Lunch at one?");
        logout();
        login(PBX16);
        await(() -> messagesWith("102").size() == 4);
        // Time for anything else the sync would bring.
        Thread.sleep(500);
        assertEquals("Lunch at one?", messagesWith("102").get(3));
        // Exactly four: the three stored earlier were not fetched a second time.
        assertEquals(4, messagesWith("102").size());
        assertEquals(3, messagesWith("103").size());

        logOutOnTheAccountPage();
        // Logging out on the account page empties the stored conversation; the next login must
        // bring all four messages back.
        assertEquals(0, messagesWith("102").size());
        login(PBX16);
        await(() -> messagesWith("102").size() == 4 && messagesWith("103").size() == 3);
    }

    @Test
    public void pbx12OfflineMessagesLandALaterSyncBringsOnlyNewOnesAndAfterLogOutAllComeBack() throws Exception {
        login(PBX12);
        // PBX 12 lists what the peer sent.
        await(() -> messagesWith("102").size() == 2 && messagesWith("103").size() == 2);
        // Messages are compared text by text in time order.
        assertEquals(List.of("The quote for Acme is ready.", "Sent by mail."), messagesWith("103"));
        server.addMessage("102", "101", "Lunch at one?");
        logout();
        login(PBX12);
        await(() -> messagesWith("102").size() == 3);
        Thread.sleep(500);
        // Unlike the PBX 16 list, the conversation's middle reply is missing, since only the
        // peer's messages come back.
        assertEquals(List.of("Morning, are you in today?", "Great, see you at the stand-up.", "Lunch at one?"),
            messagesWith("102"));
        assertEquals(2, messagesWith("103").size());

        logOutOnTheAccountPage();
        assertEquals(0, messagesWith("102").size());
        login(PBX12);
        await(() -> messagesWith("102").size() == 3 && messagesWith("103").size() == 2);
    }

    @Test
    public void contactGroupPagesFollowOneAnother() throws Exception {
        // 201 groups take three pages of 100.
        JSONObject data = new JSONObject(Files.readString(Paths.get("stubs/data/pbx.json")));
        // Adds g3 to g201, that is 199 more groups next to the data file's two, for 201 in all.
        for (int i = 3; i <= 201; i++) {
            data.getJSONArray("contact_groups").put(new JSONObject().put("id", "g" + i).put("name", "Group " + i)
                .put("description", "").put("contacts", new JSONArray()));
        }
        Path file = Files.createTempFile("pbx", ".json");
        Files.writeString(file, data.toString());
        // The server restarts on the new data with a new port, so the URL preference is written
        // again.
        server.stop();
        server = new PbxServer(0, file);
        server.start();
        PreferenceStore.getInstance().putString(app, ApiUrls.WEB_URL_KEY, "http://127.0.0.1:" + server.getPort());
        // Sets the PBX 16 mode directly, with no login.
        ComponentRegistry.setMode(16);
        // Starts with "0" and "100". The test expects the sync to follow on by itself until
        // getGroups holds all 201.
        ApiUrls.getContactGroups("0", "100", PbxContactSync.getInstance());
        await(() -> PbxContactSync.getInstance().getGroups().size() == 201);
    }

    @Test
    public void repliesThatFindNoAccountOrNoMessageAreDropped() {
        // No account is set any more when the replies arrive.
        app.getContentResolver().delete(DatabaseManager.AccountColumns.CONTENT_URI, null, null);
        // A sessions reply naming extension 102 arrives with no account to file it under. The test
        // passes if the handler returns without throwing.
        OfflineMessageSync.getInstance().onSuccess(new HttpManager.RequestInfo(ApiUrls.ApiOperation.PBX_MESSAGE_SESSIONS),
            null, 200, null, "{\"count\":1,\"extensions\":[{\"extension_number\":\"102\"}]}");
        // The request carries the sender and receiver extensions in its query, as a list request
        // would.
        Request list = new Request.Builder()
            .url("http://127.0.0.1/api/comm_message/list?sender_extension=102&receiver_extension=101").build();
        OfflineMessageSync.getInstance().onSuccess(new HttpManager.RequestInfo(ApiUrls.ApiOperation.OFFLINE_LIST_LATEST),
            list, 200, null, "{\"count\":1,\"messages\":[]}");
        // The message went while its file came down.
        HttpManager.RequestInfo download = new HttpManager.RequestInfo(ApiUrls.ApiOperation.FILE_DOWNLOAD, 1L, "m9", "a.jpg");
        // The same download reply goes to both ChatSync and OfflineMessageSync, and neither finds
        // message m9.
        ChatSync.getInstance().onSuccess(download, null, 200, null, "/sdcard/a.jpg");
        OfflineMessageSync.getInstance().onSuccess(download, null, 200, null, "/sdcard/a.jpg");
        // Puts the account back as setUp left it, for tearDown.
        AccountManager.saveAccount(app, StandIns.account());
    }

    @Test
    public void avatarIsDownloadedIntoTheAccountAndAnUploadBecomesTheUsersAvatar() throws Exception {
        AtomicReference<ApiUrls.ApiOperation> refreshed = new AtomicReference<>();
        // Keeps only the last operation reported.
        AvatarUploader.getInstance().setListener((type, state) -> refreshed.set(type));
        PortActivityMain main = Robolectric.buildActivity(PortActivityMain.class).setup().get();
        // The dial pad's avatar view is taken before login, so the test can watch it fill.
        ImageView dialpadAvatar = main.getFragmentManager().findFragmentById(R.id.main_fragment_container).getView()
            .findViewById(R.id.user_avatar_image);
        login(PBX16);
        await(() -> AccountManager.getAvatar(app, accountId()) != null);
        await(() -> dialpadAvatar.getDrawable() != null);
        // The user record's fetch is reported as such.
        await(() -> refreshed.get() == ApiUrls.ApiOperation.PBX_USER_GET);
        // Removing the listener stops the upload's reports from overwriting refreshed.
        AvatarUploader.getInstance().setListener(null);
        // The token comes straight from the server, so the checks below do not depend on the app's
        // session.
        String token = standInLogin();
        AvatarUploader.getInstance().uploadProfilePicture(app);
        // Waits until the user record's avatar differs from the value in the data file.
        await(() -> !"avatar101".equals(standInGet("/api/user", token, "avatar")));
        // Compares the stored profile_pic.png byte for byte with the file the server now names as
        // the avatar.
        byte[] uploaded = Files.readAllBytes(Paths.get(FileUtils.getAvatarDir(app), "profile_pic.png"));
        HttpURLConnection file = open("/api/files/" + standInGet("/api/user", token, "avatar"), token);
        assertArrayEquals(uploaded, read(file));
        // The server reports the upload as image/jpeg, whatever the name of the local file.
        assertEquals("image/jpeg", file.getContentType());
    }

    /** Transfers that fail reach their listener as failures, never as successes or not at all. */
    @Test
    public void failedDownloadsAndUploadsAreReportedAsFailures() throws Exception {
        // A thread-safe list, because the results can arrive on other threads.
        List<String> results = new CopyOnWriteArrayList<>();
        HttpManager.ResultListener listener = new HttpManager.ResultListener() {
            @Override
            public void onSuccess(HttpManager.RequestInfo info, Request request, int code, Headers headers, String body) {
                results.add("success");
            }

            @Override
            public void onProgress(HttpManager.RequestInfo info, String path, long total, long current) {
            }

            @Override
            public void onFailure(HttpManager.RequestInfo info, Request request, String msg) {
                results.add("failure");
            }
        };
        // Downloads a file id the server does not have.
        ApiUrls.downloadFile(ApiUrls.buildFileDownloadUrl("nosuchfile"), 0, "", "nosuchfile", FileUtils.getAvatarDir(app), listener);
        HttpManager.RequestInfo info = new HttpManager.RequestInfo(ApiUrls.ApiOperation.FILE_UPLOAD_COMPLETE);
        String url = ApiUrls.buildFileUrl("/api/files/uploads");
        // A picture that is gone, and a form field without a value.
        HashMap<String, Object> params = new HashMap<>(Map.of("file", Uri.fromFile(new File(app.getFilesDir(), "gone.png")), "note", "me"));
        // Uploads a Uri that points to a missing file.
        HttpManager.getInstance().uploadObject(app, info, url, null, params, listener);
        params = new HashMap<>();
        params.put("note", null);
        // Sends a multipart form whose only field is null.
        HttpManager.getInstance().uploadMultipart(info, url, null, params, listener);
        // Three transfers, so three results; all must be failures, in any order.
        await(() -> results.size() == 3);
        assertEquals(List.of("failure", "failure", "failure"), results);
    }

    /** Read and write errors of streams and files reach the caller. */
    @Test
    public void streamAndFileErrorsAreNotTakenForSuccess() throws Exception {
        // available() of a stream in two parts counts only what the first part holds.
        InputStream twoParts = new SequenceInputStream(new ByteArrayInputStream(new byte[3000]), new ByteArrayInputStream(new byte[1000]));
        InputStreamRequestBody body = new InputStreamRequestBody(null, twoParts, null, null);
        // contentLength may be unknown (-1). If it is declared, it must equal all 4000 bytes
        // written, not the 3000 that available() reports.
        long declared = body.contentLength();
        Buffer sent = new Buffer();
        body.writeTo(sent);
        assertTrue(declared == -1 || declared == sent.size());
        String dir = app.getFilesDir().getPath();
        Files.write(Paths.get(dir, "part.bin"), new byte[10]);
        InputStream closed = new FileInputStream(new File(dir, "part.bin"));
        closed.close();
        // Reading an already closed stream must surface as an IOException from writeTo.
        assertThrows(IOException.class, () -> new InputStreamRequestBody(null, closed, null, null).writeTo(new Buffer()));
        // Copying from a missing file gives null.
        assertNull(FileUtils.copyUriToFile(app, Uri.fromFile(new File(dir, "gone.png")), dir, "copy.png"));
        // Zipping into a directory that does not exist gives false.
        assertFalse(FileUtils.zipDirectory(dir + "/", dir + "/nosuchdir/files.zip"));
    }

    @Test
    public void incomingCallFromAnExtensionGetsItsNameAndAnUnknownNumberKeepsTheNumber() throws Exception {
        login(PBX16);
        // Caller names are looked up in the stored extension list, so the test waits for its full
        // count first.
        await(() -> MessageDatabase.countExtensions(app, "pbx.test", "") == 120);
        // The caller hangs up before the next call comes in.
        service.onCallClosed(ring("sip:5559999@pbx.test", "5559999"), "BYE");
        ring("sip:105@pbx.test", "105");
        // The lookups run one after another, so the unknown number's is done when the extension's is.
        await(() -> "Albert Ellison".equals(historyName("105@pbx.test")));
        // rcontact_type holds a ContactType ordinal, read back as a string and parsed.
        assertEquals(ContactType.CONTACT_TYPE_EXTENSION.ordinal(), historyType("105@pbx.test"));
        assertEquals("5559999", historyName("5559999@pbx.test"));
        assertEquals(ContactType.NONE.ordinal(), historyType("5559999@pbx.test"));
    }

    /** What the network does for an INVITE from uri whose display name is name; the stack's session id. */
    long ring(String uri, String name) {
        // Creates the call in the SDK, then reports it to the service as the SDK's listener would.
        long sessionId = SipSdkFactory.getSdk().newIncomingSession(uri, false);
        service.onIncomingCall(sessionId, name, uri, "", "sip:101@pbx.test", true, false, "INVITE " + uri);
        // Runs the service's posted work, such as writing the history row, before the caller
        // looks.
        shadowOf(Looper.getMainLooper()).idle();
        return sessionId;
    }

    /** The name the call history shows for the far end remoteUri. */
    String historyName(String remoteUri) {
        return historyColumn(remoteUri, "remote_display_name");
    }

    int historyType(String remoteUri) {
        return Integer.parseInt(historyColumn(remoteUri, "rcontact_type"));
    }

    /**
     * Fails the test if no history row has that remote URI; if there are several, the first one is
     * used.
     */
    String historyColumn(String remoteUri, String column) {
        Cursor cursor = app.getContentResolver().query(DatabaseManager.ViewHistoryColumns.CONTENT_URI,
            new String[]{column}, "remote_uri=?", new String[]{remoteUri}, null);
        assertTrue(cursor.moveToFirst());
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }

    /** The stand-in's access token for 101, asked outside the app. */
    String standInLogin() throws Exception {
        // The method and doOutput are set before the body stream is opened.
        HttpURLConnection connection = open("/api/login", null);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write("{\"username\":\"101\",\"password\":\"secret\"}".getBytes(StandardCharsets.UTF_8));
        }
        return json(connection).getString("access_token");
    }

    /**
     * Turns checked exceptions into AssertionError, so the call can be used inside a
     * BooleanSupplier passed to await.
     */
    String standInGet(String path, String token, String key) {
        try {
            return json(open(path, token)).getString(key);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    HttpURLConnection open(String path, String token) throws IOException {
        // Every request goes to the running server's current port.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        return connection;
    }

    static JSONObject json(HttpURLConnection connection) throws Exception {
        // The whole body is read as UTF-8 and parsed as one JSON object.
        return new JSONObject(new String(read(connection), StandardCharsets.UTF_8));
    }

    static byte[] read(HttpURLConnection connection) throws IOException {
        // A status other than 200 fails the assertion before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
