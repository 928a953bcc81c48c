/*
 * Fetches chat history from the server and imports it into the local message database, and fills
 * in file paths and durations once attachments finish downloading. Each request is sent
 * asynchronously and tagged with an ApiOperation, and onSuccess dispatches on that tag. The
 * sessions list feeds syncMessagesAfter for each session id. A page that comes back full triggers
 * another request for the next page. Conversation identity is rebuilt from the request URL rather
 * than from any state kept in this object, so the only shared state is the singleton instance and
 * the database.
 */
package app.net;

import android.content.Context;
import android.text.TextUtils;

import com.ellazo.PortApplication;
import com.ellazo.database.MessageDatabase;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.ConversationRecord;
import com.ellazo.manager.MessageImporter;
import com.ellazo.manager.MessageRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Headers;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.media.MediaDurationUtil;

/**
 * Acts as the default result listener for every request it builds, and passes itself to the
 * importer as the record listener.
 */
public class ChatSync extends BaseController implements HttpManager.ResultListener, RecordListener {

    /**
     * Volatile so that the double-checked locking in getInstance never lets another thread see a
     * reference to a half-built object.
     */
    private static volatile ChatSync instance;

    public static ChatSync getInstance() {
        if (instance == null) {
            synchronized (ChatSync.class) {
                if (instance == null) {
                    instance = new ChatSync();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the stored ISO UTC timestamp of the newest synced message for the session src. It
     * returns null when there is no default account or no local conversation, and it can return an
     * empty value when nothing is stored and no message exists to derive one from.
     */
    private String getLastSyncTime(String src) {
        Context context = PortApplication.getAppContext();
        Account account = AccountManager.getDefaultAccount(context);
        if (account != null) {
            String realm = account.getRealm();
            // Both parties are qualified with the account realm, so the conversation lookup uses
            // full user@realm addresses.
            String me = account.getUsername()+"@"+realm;
            String peer = src+"@"+realm;
            ConversationRecord co = MessageDatabase.findConversation(context, me, peer);
            if (co != null) {
                String lastSync = co.getLastSyncTime();
                // With no stored sync time, the newest local message between the peer and the user
                // becomes the starting point, and it is persisted so later calls read it directly.
                if (StringUtils.isEmpty(lastSync)) {
                    //First Sync
                    MessageRecord messageRecord = MessageDatabase.getLastMessage(context, peer, me);
                    if (messageRecord != null) {
                        // Saved in the same millisecond ISO form that syncMessagesAfter puts into
                        // its created_at filter.
                        lastSync = DateTimeUtils.formatIsoUtcMillis(messageRecord.getCreatedTime());
                        MessageDatabase.updateLastSyncTime(context, co.getRecordId(), lastSync);
                    }
                }
                return lastSync;
            }
        }
        return null;
    }

    /**
     * Requests one page of the user's chat sessions. Paging is by top and skip, and the event
     * argument is not sent. The PBX_MESSAGE_SESSIONS branch of onSuccess calls this again to fetch
     * the next page.
     */
    @Override
    public void onRecordChanged(String event, int top, int skip, HttpManager.ResultListener cb) {
        if (cb == null) {
            cb = this;
        }
        String uri = ApiUrls.buildUrl("/api/user/chats/sessions");
        HashMap<String, String> headers = new HashMap<>();
        HashMap<String, String> params = new HashMap<>();
        // Numbers are sent as decimal strings, for example top=100 and skip=200 to ask for the
        // third page of 100.
        params.put("top", ""+top);
        params.put("skip", ""+skip);
        HttpManager.getInstance()
                .requestAsync( new HttpManager.RequestInfo(ApiUrls.ApiOperation.PBX_MESSAGE_SESSIONS), uri, 0, headers, params, cb);
    }

    /**
     * Fetches messages newer than the stored sync time, oldest first, so a run of pages moves
     * forward in time. The msgInfo argument is not read.
     */
    public void syncMessagesAfter(MessageRecord msgInfo, String src, int top, HttpManager.ResultListener cb, boolean wholeRecord) {
        if (cb == null) {
            cb = this;
        }
        String lastSync = getLastSyncTime(src);
        // When no sync time can be found, it falls back to the newest 100 messages. That response
        // always goes to this controller, whatever cb was passed.
        if (StringUtils.isEmpty(lastSync)) {
            //First Sync
            fetchLatestMessages(src, 100, 0, this);
        } else {
            String uri = ApiUrls.buildUrl(String.format("/api/user/chats/sessions/%s/messages", src));
            HashMap<String, String> headers = new HashMap<>();
            HashMap<String, String> params = new HashMap<>();
            params.put("top", ""+top);
            // The OData-style filter for a stored time T reads created_at gt 'T', so messages at
            // exactly T are not fetched again.
            params.put("filter", String.format("created_at gt '%s'", lastSync));
            params.put("orderby", "created_at asc");
            //Format.Iso 8601 (UTC ms)
            HttpManager.getInstance()
                    .requestAsync(wholeRecord?
                            new HttpManager.RequestInfo(ApiUrls.ApiOperation.OFFLINE_LIST_AFTER_ALL):
                            new HttpManager.RequestInfo(ApiUrls.ApiOperation.OFFLINE_LIST_AFTER_PAGE), uri, 0, headers, params, cb);
        }
    }

    /**
     * Fetches messages older than msgInfo, newest first, for loading history backwards. msgInfo
     * must be non-null because its created time forms the filter.
     */
    public void syncMessagesBefore(MessageRecord msgInfo, String src, int top, HttpManager.ResultListener cb, boolean wholeRecord) {
        if (cb == null) {
            cb = this;
        }
        String uri = ApiUrls.buildUrl(String.format("/api/user/chats/sessions/%s/messages", src));
        HashMap<String, String> headers = new HashMap<>();
        HashMap<String, String> params = new HashMap<>();
        params.put("top", ""+top);
        // The cutoff uses the same millisecond ISO UTC form that the server compares created_at
        // against.
        params.put("filter", String.format("created_at lt '%s'", DateTimeUtils.formatIsoUtcMillis(msgInfo.getCreatedTime())));
        params.put("orderby", "created_at desc");
        //Format.Iso 8601 (UTC ms)
        HttpManager.getInstance()
                .requestAsync(wholeRecord?
                                new HttpManager.RequestInfo(ApiUrls.ApiOperation.OFFLINE_LIST_BEFORE_ALL):
                                new HttpManager.RequestInfo(ApiUrls.ApiOperation.OFFLINE_LIST_BEFORE_PAGE),
                    uri, 0, headers, params, cb);
    }
    
    /**
     * Requests the newest messages of one session by top and skip, newest first, without a time
     * filter. The result is handled as OFFLINE_LIST_LATEST.
     */
    public void fetchLatestMessages(String sessionId, int top, int skip, HttpManager.ResultListener cb) {
        if (cb == null) {
            cb = this;
        }
        String uri = ApiUrls.buildUrl(String.format("/api/user/chats/sessions/%s/messages", sessionId));
        HashMap<String, String> headers = new HashMap<>();
        HashMap<String, String> params = new HashMap<>();
        params.put("top", top+"");
        params.put("skip", skip+"");
        params.put("orderby", "created_at desc");
        HttpManager.getInstance()
                    .requestAsync(new HttpManager.RequestInfo(ApiUrls.ApiOperation.OFFLINE_LIST_LATEST), 
                                                          uri, 0, headers, params, cb);
    }

    /**
     * Every listed operation just breaks, so a failed request is dropped and no retry or next page
     * follows.
     */
    @Override
    public void onFailure(HttpManager.RequestInfo task, Request request, String msg) {
        switch (task.getOperation()) {

            case OFFLINE_LIST_LATEST:
            case PBX_SESSION_MESSAGE:
            case OFFLINE_LIST_AFTER_ALL:
            case OFFLINE_LIST_AFTER_PAGE:
            case OFFLINE_LIST_BEFORE_ALL:
            case OFFLINE_LIST_BEFORE_PAGE:
                break;
        }
    }
    @Override
    public void onProgress(HttpManager.RequestInfo task, String filepath, long total, long current) {

    }

    /**
     * Dispatches on the operation tag of the completed request. For message lists, msg is the JSON
     * body with an items array. For FILE_DOWNLOAD it is the local path of the saved file.
     */
    @Override
    public void onSuccess(HttpManager.RequestInfo task, Request request, int code, Headers headers, String msg) {
        Context context = PortApplication.getAppContext();
        Account account = AccountManager.getDefaultAccount(context);
        // Defaults to empty strings so that later code reading them does not see null when no
        // account exists.
        String realm = "";
        String me = "";
        if (account != null) {
            realm = account.getRealm();
            me = account.getUsername();
        }
        switch (task.getOperation()) {

            case OFFLINE_LIST_BETWEEN:
                break;
            // Handles a page of older messages, then keeps paging backwards until a short page
            // arrives.
            case OFFLINE_LIST_BEFORE_ALL:
                if (!TextUtils.isEmpty(msg)) {
                    try {
                        JSONObject obj = new JSONObject(msg);
                        int top = ApiUrls.getIntParam(request, "top", 0);
                        boolean fetchCount = ApiUrls.getBooleanParam(request, "count", false);
                        List<String> pathSegments = request.url().encodedPathSegments();
                        // The session id is the second-to-last encoded path segment: for
                        // .../sessions/abc/messages the segments end with abc and messages, so
                        // size-2 selects abc.
                        String encodedPath = pathSegments.get(pathSegments.size()-2);
                        int ct = 0;
                        if (fetchCount) {
                            ct = obj.getInt("count");
                        }
                        ConversationRecord conversationRecord = MessageDatabase.getConversation(context, account.getId(), encodedPath, null, account.getRealm());
                        if (conversationRecord == null) break;//Error
                        JSONArray items = obj.getJSONArray("items");
                        // The record returned by the import supplies the created time for the next
                        // lt filter, so each follow-up page starts just before the oldest message
                        // imported so far.
                        MessageRecord earliest = MessageImporter.importMessages(items, conversationRecord, null,
                                16, false, new ArrayList<Long>(), this );
                        // A page exactly as long as the requested top may have more behind it.
                        // With top=100, 100 items start another request, while 40 items end the
                        // chain.
                        if (items.length() == top) { //This is incomplete
                            syncMessagesBefore(earliest, encodedPath, 100, this, true);
                        }
                    } catch (Exception e) {
                    }
                }
                break;
            // Imports one page of older messages without requesting further pages.
            case OFFLINE_LIST_BEFORE_PAGE:
                if (!TextUtils.isEmpty(msg)) {
                    try {
                        JSONObject obj = new JSONObject(msg);
                        int top = ApiUrls.getIntParam(request, "top", 0);
                        boolean fetchCount = ApiUrls.getBooleanParam(request, "count", false);
                        List<String> pathSegments = request.url().encodedPathSegments();
                        String encodedPath = pathSegments.get(pathSegments.size()-2);
                        int ct = 0;
                        if (fetchCount) {
                            ct = obj.getInt("count");
                        }
                        ConversationRecord conversationRecord = MessageDatabase.getConversation(context, account.getId(), encodedPath, null, account.getRealm());
                        if (conversationRecord == null) break;//Error
                        JSONArray items = obj.getJSONArray("items");
                        MessageImporter.importMessages(items, conversationRecord, null, 16, false, new ArrayList<Long>(), this );
                    } catch (Exception e) {
                    }
                }
                break;
            // Imports a page of newer messages. A full page re-runs syncMessagesAfter, which reads
            // the sync time from the database again instead of taking it from this response.
            case OFFLINE_LIST_AFTER_ALL:
                if (!TextUtils.isEmpty(msg)) {
                    try {
                        JSONObject obj = new JSONObject(msg);
                        int top = ApiUrls.getIntParam(request, "top", 0);
                        boolean fetchCount = ApiUrls.getBooleanParam(request, "count", false);
                        List<String> pathSegments = request.url().encodedPathSegments();
                        String encodedPath = pathSegments.get(pathSegments.size()-2);
                        int ct = 0;
                        if (fetchCount) {
                            ct = obj.getInt("count");
                        }
                        ConversationRecord conversationRecord = MessageDatabase.getConversation(context, account.getId(), encodedPath, null, account.getRealm());
                        if (conversationRecord == null) break;//Error
                        JSONArray items = obj.getJSONArray("items");
                        MessageImporter.importMessages(items, conversationRecord, null, 16, true, new ArrayList<Long>(), this );
                        if (items.length() == top) { //This is incomplete
                            syncMessagesAfter(null, encodedPath, 100, this, true);
                        }
                    } catch (Exception e) {
                    }
                }
                break;
            // No handling for single pages of newer messages; the response is ignored.
            case OFFLINE_LIST_AFTER_PAGE:
                break;
            // Imports the newest messages. This is also the path a first sync takes when no sync
            // time exists.
            case OFFLINE_LIST_LATEST:
                if (!TextUtils.isEmpty(msg)) {
                    try {
                        JSONObject obj = new JSONObject(msg);
                        int top = ApiUrls.getIntParam(request, "top", 0);
                        boolean fetchCount = ApiUrls.getBooleanParam(request, "count", false);
                        List<String> pathSegments = request.url().encodedPathSegments();
                        String encodedPath = pathSegments.get(pathSegments.size()-2);
                        int ct = 0;
                        if (fetchCount) {
                            ct = obj.getInt("count");
                        }
                        ConversationRecord conversationRecord = MessageDatabase.getConversation(context, account.getId(), encodedPath, null, account.getRealm());
                        if (conversationRecord == null) break;//Error
                        JSONArray items = obj.getJSONArray("items");
                        ArrayList<Long> msgList = new ArrayList<Long>();
                        MessageImporter.importMessages(items, conversationRecord, null, 16, true, msgList, this);
                    } catch (Exception e) {
                    }
                }
                break;
            // For each session in the page, starts a forward sync of its messages, then requests
            // the next page of sessions if this one was full.
            case PBX_MESSAGE_SESSIONS://message sessions
                if (!TextUtils.isEmpty(msg)) {
                    try {
                        JSONObject obj = new JSONObject(msg);
                        JSONArray items = obj.getJSONArray("items");
                        // Every session id found starts its own asynchronous request, so one page
                        // of 100 sessions sends 100 message requests.
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            String src = item.getString("id");
                            syncMessagesAfter(null, src, 100, this, true);
                        }
                        int top = ApiUrls.getIntParam(request, "top", 0);
                        int skip = ApiUrls.getIntParam(request, "skip", 0);
                        int ct = 0;
                        if (ApiUrls.getBooleanParam(request, "count", false)) {
                            ct = obj.getInt("count");
                        }
                        String event = request.url().queryParameter("status");
                        // The next skip adds the items received. With skip=0, top=50 and 50 items,
                        // the next request uses skip=50.
                        if (items.length() == top) {
                            onRecordChanged(event, top, skip+items.length(), this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // The task carries the message id, the conversation row id and a type string. The
            // downloaded file path arrives in msg.
            case FILE_DOWNLOAD: {
                String messageId = task.getMsgId();
                Long conversationId = task.getSessionId();
                String fileType = task.getFilename();
                if (!TextUtils.isEmpty(msg)) {
                    MessageRecord messageRecord = MessageDatabase.findMessage(context, conversationId, messageId);
                    if (messageRecord == null) break;
                    JSONObject body = messageRecord.getJsonBody();
                    int duration = 0;
                    String newBody;
                    try {
                        String mime = body.getString("type");
                        if ("video".equals(mime) ||
                                "audio".equals(mime)) {
                            // For audio and video, a stored duration of zero or less is replaced
                            // by the file's measured length. The util's milliseconds are divided
                            // by 1000, so 65432 ms becomes 65 seconds.
                            duration = body.getInt("duration");
                            if (duration <= 0)
                                duration = MediaDurationUtil.getDurationMillis(new File(msg)) / 1000;
                        }
                        // The local path is written into the message's JSON body. A missing type
                        // or duration key throws, which leaves the message unchanged.
                        body.put("filePath", msg);
                        newBody = body.toString();
                    } catch (JSONException e1) {
                        break;
                    }
                    // Marks the message as sent successfully and stores the updated body. Types
                    // other than audio or video store a duration of 0.
                    MessageDatabase.updateMessage(context, messageRecord.getSessionId(), messageId, duration, MessageRecord.SendState.SUCCESS, newBody.getBytes());
                }
            }
                break;
            // Handled like OFFLINE_LIST_AFTER_ALL: import newer messages and sync forward again
            // while pages come back full.
            case PBX_SESSION_MESSAGE:
                if (!TextUtils.isEmpty(msg)) {
                    try {
                        JSONObject obj = new JSONObject(msg);
                        int top = ApiUrls.getIntParam(request, "top", 0);
                        boolean fetchCount = ApiUrls.getBooleanParam(request, "count", false);
                        List<String> pathSegments = request.url().encodedPathSegments();
                        String encodedPath = pathSegments.get(pathSegments.size()-2);
                        int ct = 0;
                        if (fetchCount) {
                            ct = obj.getInt("count");
                        }
                        ConversationRecord conversationRecord = MessageDatabase.getConversation(context, account.getId(), encodedPath, null, account.getRealm());
                        if (conversationRecord == null) break;//Error
                        JSONArray items = obj.getJSONArray("items");
                        MessageImporter.importMessages(items, conversationRecord, null, 16, true, new ArrayList<Long>(), this );
                        if (items.length() == top) { //This is incomplete
                            syncMessagesAfter(null, encodedPath, 100, this, true);
                        }
                    } catch (Exception e) {
                    }
                }
                break;
        }
    }
}
