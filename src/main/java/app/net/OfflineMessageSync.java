/*
 * Pulls offline chat messages from the PBX gateway into the local message database and reports
 * them back as handled. onRecordChanged asks for the extensions that have messages. onSuccess then
 * fetches, per extension, either the newest page (no local history) or the messages after the last
 * stored one. Each list reply is imported into the sender's conversation through MessageImporter,
 * and the deliverIds list passed to that import is then posted by markMessagesRead. The *_ALL
 * operations and PBX_SESSION_MESSAGE request again after a full page of 100, so one sync can chain
 * many requests. The shared singleton is the default callback throughout.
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

import app.media.MediaDurationUtil;

import okhttp3.Headers;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于获取消息记录，更新本地数据库
 */
public class OfflineMessageSync extends BaseController implements HttpManager.ResultListener, RecordListener {

    /**
     * Published through double-checked locking in getInstance. volatile ensures that a thread
     * which sees a non-null value also sees a fully constructed object.
     */
    private volatile static OfflineMessageSync instance;

    int pageIndex = -1;
    boolean syncing = false;

    /**
     * Creates the single shared instance on first use. The second null check inside the lock stops
     * two threads that both passed the first check from each building an instance.
     */
    public static OfflineMessageSync getInstance() {
        if (instance == null) {
            synchronized (OfflineMessageSync.class) {
                if (instance == null) {
                    instance = new OfflineMessageSync();
                }
            }
        }
        return instance;
    }

    /**
     * Starts a sync by requesting, from pagination 0, the list of extensions that have messages in
     * the given status. A null callback falls back to this instance, so the reply reaches
     * onSuccess as PBX_MESSAGE_SESSIONS. If the gateway URL cannot be built, nothing is sent.
     */
    @Override
    public void onRecordChanged(String status, int limit, int count, HttpManager.ResultListener callback) {
        if (callback == null) {
            callback = this;
        }
        String url = ApiUrls.buildGatewayUrl("/api/comm_message/contact_list");
        if (url == null) {
            return;
        }
        HashMap<String, String> headers = new HashMap<>();
        HashMap<String, String> tags = new HashMap<>();
        tags.put("pagination", "0");
        tags.put("status", status);
        HttpManager.getInstance().requestAsync(
                new HttpManager.RequestInfo(ApiUrls.ApiOperation.PBX_MESSAGE_SESSIONS),
                url, 0, headers, tags, callback);
    }

    /**
     * Dispatches on the operation stored in RequestInfo. Each list case parses the body and reads
     * count, and does nothing when the body is empty or count is 0 or less. A JSON error is
     * printed and dropped, so a malformed page quietly ends that thread of the sync without
     * reaching onFailure. Peer and own extension come back from the request URL's query string
     * rather than the body, which is why every load method puts them in its tags.
     */
    @Override
    public void onSuccess(HttpManager.RequestInfo info, Request request, int statusCode, Headers headers, String response) {
        Context ctx = PortApplication.getAppContext();
        int count = -1;
        switch (info.getOperation()) {
            case PBX_MESSAGE_SESSIONS:
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        count = jsonObject.getInt("count");
                        if (count > 0) {
                            JSONArray senders = jsonObject.getJSONArray("extensions");
                            Account account = AccountManager.getDefaultAccount(PortApplication.getAppContext());
                            String domain = null;
                            String myUri = null;
                            if (account != null) {
                                domain = account.getDomain();
                                myUri = account.getUsername() + "@" + domain;
                            }
                            for (int i = 0; i < senders.length(); i++) {
                                JSONObject sender = senders.getJSONObject(i);
                                String senderNumber = sender.getString("extension_number");
                                String senderUri = senderNumber + "@" + domain;

                                // The last local message between this peer and the current account
                                // decides the next request. With no history, the newest 100 are
                                // fetched through loadLatestMessages. Otherwise paging runs
                                // forward from that record with fetchAll set, so catching up
                                // continues until a short page arrives.
                                MessageRecord record = MessageDatabase.getLastMessage(PortApplication.getAppContext(), senderUri, myUri);
                                if (record == null) {
                                    loadLatestMessages(senderUri, 100, 0, this);
                                } else {
                                    loadMessagesAfter(record, senderUri, 100, this, true);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Reply to loadLatestMessages. It imports the newest page into the sender's
            // conversation and never requests another page, whatever the count.
            case OFFLINE_LIST_LATEST:
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        count = jsonObject.getInt("count");
                        if (count > 0) {
                            ArrayList<String> deliverIds = new ArrayList<>();
                            JSONArray records = jsonObject.getJSONArray("messages");
                            // These names must match the tag keys set by the load methods, or both
                            // URIs come back null and the page is skipped.
                            String senderUri = request.url().queryParameter("sender_extension");
                            String receiverUri = request.url().queryParameter("receiver_extension");
                            if (!TextUtils.isEmpty(senderUri) && !TextUtils.isEmpty(senderUri)) {
                                Account account = AccountManager.getDefaultAccount(ctx);
                                // break leaves the whole switch, so without a default account
                                // nothing is imported or marked.
                                if (account == null) break;

                                String displayName = SipUriParser.parseDisplayName(senderUri, false);
                                senderUri = SipUriParser.normalizeUri(senderUri, account.getDomain());
                                receiverUri = SipUriParser.normalizeUri(receiverUri, account.getDomain());
                                // When getConversation returns null, the whole page is dropped and
                                // no read update is sent.
                                ConversationRecord conversationRecord = MessageDatabase.getConversation(ctx, account.getId(),
                                        senderUri, displayName, account.getDomain());
                                if (conversationRecord != null) {
                                    // deliverIds starts empty and is passed to the import and then
                                    // to markMessagesRead, which sends nothing if the list is
                                    // still empty.
                                    MessageImporter.importMessages(records, conversationRecord,
                                            null, 12, true, deliverIds, this);
                                    markMessagesRead(senderUri, receiverUri, deliverIds, "", this);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case FILE_DOWNLOAD:
                // For downloads the response is the local file path, not JSON. The message is
                // found by the session id and msgId carried in RequestInfo.
                String msgId = info.getMsgId();
                Long id = info.getSessionId();

                // 保存local path到extra, 并更新sending状态为成功
                if (!TextUtils.isEmpty(response)) {
                    // The message is found by session id and msgId. If no such row exists, the
                    // downloaded path is not recorded.
                    MessageRecord record = MessageDatabase.findMessage(ctx, id, msgId);
                    if (record == null) break;
                    String extra = null;
                    JSONObject extraJson = record.getJsonBody();
                    try {
                        // The stored JSON body must contain type. A missing key throws, and the
                        // handler returns without updating the row.
                        String type = extraJson.getString("type");
                        int duration = 0;
                        if ("video".equals(type) || "audio".equals(type)) {
                            duration = extraJson.getInt("duration");
                            // A stored duration of 0 or less is replaced by measuring the
                            // downloaded file. Integer division turns milliseconds into whole
                            // seconds, so 65,400 ms is saved as 65. Types other than video and
                            // audio keep duration 0.
                            if (duration <= 0) {
                                duration = MediaDurationUtil.getDurationMillis(new File(response)) / 1000;
                            }
                        }
                        extraJson.put("filePath", response);
                        extra = extraJson.toString();
                        // filePath is added to the existing body JSON, so the other fields in
                        // extra survive. The row is marked SUCCESS, and the body is stored as
                        // bytes in the platform default charset.
                        MessageDatabase.updateMessage(ctx, id, msgId, duration, MessageRecord.SendState.SUCCESS, extra.getBytes());
                    } catch (JSONException e) {
                        return;
                    }

                }
                break;
            // A single page of older messages from loadMessagesBefore with fetchAll false. It is
            // imported with the import flag false and is not followed by another request.
            case OFFLINE_LIST_BEFORE_PAGE:
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        count = jsonObject.getInt("count");
                        if (count > 0) {
                            ArrayList<String> deliverIds = new ArrayList<>();
                            JSONArray records = jsonObject.getJSONArray("messages");
                            String senderUri = request.url().queryParameter("sender_extension");
                            String receiverUri = request.url().queryParameter("receiver_extension");
                            if (!TextUtils.isEmpty(senderUri) && !TextUtils.isEmpty(senderUri)) {
                                Account account = AccountManager.getDefaultAccount(ctx);
                                if (account == null) break;

                                String displayName = SipUriParser.parseDisplayName(senderUri, true);
                                SipUriParser.parseDisplayName(receiverUri, true);
                                senderUri = SipUriParser.normalizeUri(senderUri, account.getDomain());
                                receiverUri = SipUriParser.normalizeUri(receiverUri, account.getDomain());
                                ConversationRecord conversationRecord = MessageDatabase.getConversation(ctx, account.getId(),
                                        senderUri, displayName, account.getDomain());
                                if (conversationRecord != null) {
                                    MessageImporter.importMessages(records, conversationRecord,
                                            null, 12, false, deliverIds, this);
                                    markMessagesRead(senderUri, receiverUri, deliverIds, "", this);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Catches up on older history. After each import, a full page triggers another
            // before-request anchored on the record the import returned.
            case OFFLINE_LIST_BEFORE_ALL:
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        count = jsonObject.getInt("count");
                        if (count > 0) {
                            ArrayList<String> deliverIds = new ArrayList<>();
                            JSONArray records = jsonObject.getJSONArray("messages");
                            String senderUri = request.url().queryParameter("sender_extension");
                            String receiverUri = request.url().queryParameter("receiver_extension");
                            if (!TextUtils.isEmpty(senderUri) && !TextUtils.isEmpty(senderUri)) {
                                Account account = AccountManager.getDefaultAccount(ctx);
                                if (account == null) break;

                                String displayName = SipUriParser.parseDisplayName(senderUri, true);
                                SipUriParser.parseDisplayName(receiverUri, true);
                                senderUri = SipUriParser.normalizeUri(senderUri, account.getDomain());
                                receiverUri = SipUriParser.normalizeUri(receiverUri, account.getDomain());
                                ConversationRecord conversationRecord = MessageDatabase.getConversation(ctx, account.getId(),
                                        senderUri, displayName, account.getDomain());
                                if (conversationRecord != null) {
                                    // maxRecord becomes the anchor whose msgId the next request
                                    // pages from. loadMessagesBefore reads its id without a null
                                    // check, so it must be non-null when a follow-up is sent.
                                    MessageRecord maxRecord = MessageImporter.importMessages(records, conversationRecord,
                                            null, 12, false, deliverIds, this);
                                    markMessagesRead(senderUri, receiverUri, deliverIds, "", this);
                                    // A count below 100 is taken as the last page. Example,
                                    // assuming the server sends at most 100 per page: 230 older
                                    // messages arrive as 100, 100 and 30, so two follow-up
                                    // requests go out and the third reply ends the chain.
                                    if (count == 100) {
                                        loadMessagesBefore(maxRecord, senderUri, 100, this, true);
                                    }
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Imports one page for a between-range listing, with the import flag true, and
            // requests nothing further.
            case OFFLINE_LIST_BETWEEN:
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        count = jsonObject.getInt("count");
                        if (count > 0) {
                            ArrayList<String> deliverIds = new ArrayList<>();
                            JSONArray records = jsonObject.getJSONArray("messages");
                            String senderUri = request.url().queryParameter("sender_extension");
                            String receiverUri = request.url().queryParameter("receiver_extension");
                            if (!TextUtils.isEmpty(senderUri) && !TextUtils.isEmpty(senderUri)) {
                                Account account = AccountManager.getDefaultAccount(ctx);
                                if (account == null) break;
                                SipUriParser.parseDisplayName(receiverUri, false);
                                receiverUri = SipUriParser.normalizeUri(receiverUri, account.getDomain());

                                String displayName = SipUriParser.parseDisplayName(senderUri, false);
                                senderUri = SipUriParser.normalizeUri(senderUri, account.getDomain());
                                ConversationRecord conversationRecord = MessageDatabase.getConversation(ctx, account.getId(),
                                        senderUri, displayName, account.getDomain());
                                if (conversationRecord != null) {
                                    MessageImporter.importMessages(records, conversationRecord,
                                            null, 12, true, deliverIds, this);
                                    markMessagesRead(senderUri, receiverUri, deliverIds, "", this);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // One page of newer messages from loadMessagesAfter with fetchAll false. It is handled
            // like the latest page and not continued.
            case OFFLINE_LIST_AFTER_PAGE:
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        count = jsonObject.getInt("count");
                        if (count > 0) {
                            ArrayList<String> deliverIds = new ArrayList<>();
                            JSONArray records = jsonObject.getJSONArray("messages");
                            String senderUri = request.url().queryParameter("sender_extension");
                            String receiverUri = request.url().queryParameter("receiver_extension");
                            if (!TextUtils.isEmpty(senderUri) && !TextUtils.isEmpty(senderUri)) {
                                Account account = AccountManager.getDefaultAccount(ctx);
                                if (account == null) break;

                                String displayName = SipUriParser.parseDisplayName(senderUri, true);
                                SipUriParser.parseDisplayName(receiverUri, true);
                                senderUri = SipUriParser.normalizeUri(senderUri, account.getDomain());
                                receiverUri = SipUriParser.normalizeUri(receiverUri, account.getDomain());
                                ConversationRecord conversationRecord = MessageDatabase.getConversation(ctx, account.getId(),
                                        senderUri, displayName, account.getDomain());
                                if (conversationRecord != null) {
                                    MessageImporter.importMessages(records, conversationRecord,
                                            null, 12, true, deliverIds, this);
                                    markMessagesRead(senderUri, receiverUri, deliverIds, "", this);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Catches up on newer messages. As in the backward case, a page of exactly 100 calls
            // loadMessagesAfter again from the last imported record. fetchAll stays true, so the
            // next page lands in this case again.
            case OFFLINE_LIST_AFTER_ALL:
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        count = jsonObject.getInt("count");
                        if (count > 0) {
                            ArrayList<String> deliverIds = new ArrayList<>();
                            JSONArray records = jsonObject.getJSONArray("messages");
                            String senderUri = request.url().queryParameter("sender_extension");
                            String receiverUri = request.url().queryParameter("receiver_extension");
                            if (!TextUtils.isEmpty(senderUri) && !TextUtils.isEmpty(senderUri)) {
                                Account account = AccountManager.getDefaultAccount(ctx);
                                if (account == null) break;

                                String displayName = SipUriParser.parseDisplayName(senderUri, true);
                                SipUriParser.parseDisplayName(receiverUri, true);
                                senderUri = SipUriParser.normalizeUri(senderUri, account.getDomain());
                                receiverUri = SipUriParser.normalizeUri(receiverUri, account.getDomain());
                                ConversationRecord conversationRecord = MessageDatabase.getConversation(ctx, account.getId(),
                                        senderUri, displayName, account.getDomain());
                                if (conversationRecord != null) {
                                    MessageRecord last =
                                            MessageImporter.importMessages(records, conversationRecord,
                                                    null, 12, true, deliverIds, this);
                                    markMessagesRead(senderUri, receiverUri, deliverIds, "", this);
                                    // The chain stops only when count is not 100. A peer with
                                    // exactly 100 new messages therefore costs one extra request,
                                    // whose reply returns a count of 0 and stops at the count
                                    // check.
                                    if (count == 100) {
                                        loadMessagesAfter(last, senderUri, 100, this, true);
                                    }
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Handled like OFFLINE_LIST_AFTER_ALL, forward paging included. Because
            // loadMessagesAfter is called with fetchAll true, the follow-up goes out as
            // OFFLINE_LIST_AFTER_ALL.
            case PBX_SESSION_MESSAGE:
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        count = jsonObject.getInt("count");
                        if (count > 0) {
                            ArrayList<String> deliverIds = new ArrayList<>();
                            JSONArray records = jsonObject.getJSONArray("messages");
                            String senderUri = request.url().queryParameter("sender_extension");
                            String receiverUri = request.url().queryParameter("receiver_extension");
                            if (!TextUtils.isEmpty(senderUri) && !TextUtils.isEmpty(senderUri)) {
                                Account account = AccountManager.getDefaultAccount(ctx);
                                if (account == null) break;

                                String displayName = SipUriParser.parseDisplayName(senderUri, true);
                                SipUriParser.parseDisplayName(receiverUri, true);
                                senderUri = SipUriParser.normalizeUri(senderUri, account.getDomain());
                                receiverUri = SipUriParser.normalizeUri(receiverUri, account.getDomain());
                                ConversationRecord conversationRecord = MessageDatabase.getConversation(ctx, account.getId(),
                                        senderUri, displayName, account.getDomain());
                                if (conversationRecord != null) {
                                    MessageRecord last =
                                            MessageImporter.importMessages(records, conversationRecord,
                                                    null, 12, true, deliverIds, this);
                                    markMessagesRead(senderUri, receiverUri, deliverIds, "", this);
                                    if (count == 100) {
                                        loadMessagesAfter(last, senderUri, 100, this, true);
                                    }
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Requests messages newer than the record's msgId, sent from peer to the current
     * extension. fetchAll picks OFFLINE_LIST_AFTER_ALL, which keeps paging in onSuccess, over
     * OFFLINE_LIST_AFTER_PAGE, which stops after one page. record must not be null.
     */
    public void loadMessagesAfter(MessageRecord record, String peer, final int limitCount, HttpManager.ResultListener callback, boolean fetchAll) {
        // A null callback sends the reply to this instance's onSuccess, which is where fetchAll
        // paging continues. Any other callback receives the page itself, and no chaining happens
        // in this class.
        if (callback == null) {
            callback = this;
        }
        String url = ApiUrls.buildGatewayUrl("/api/comm_message/list");
        if (url == null) {
            return;
        }
        HashMap<String, String> headers = new HashMap<>();
        final Context ctx = PortApplication.getAppContext();
        // The anchor record is marked read locally before the account check, so it is marked even
        // when no request is sent.
        MessageDatabase.markRecordRead(ctx, record.getId());

        Account account = AccountManager.getDefaultAccount(ctx);
        if (account == null) {
            return;
        }
        String from = account.getUsername();
        HashMap<String, String> tags = new HashMap<>();
        tags.put("sender_extension", peer);
        tags.put("receiver_extension", from);
        // The anchor is the record's msgId. The same limitCount is sent as both limit_count and
        // pagesize.
        tags.put("specify_msg_id", "" + record.getMsgId());
        tags.put("limit_count", "" + limitCount);
        tags.put("pagesize", "" + limitCount);
        tags.put("list_mode", "SPECIFY_LIST_AFTER");
        HttpManager.RequestInfo requestInfo;
        // The chosen operation decides which onSuccess case handles the reply, and so whether
        // paging continues.
        if (fetchAll) {
            requestInfo = new HttpManager.RequestInfo(ApiUrls.ApiOperation.OFFLINE_LIST_AFTER_ALL);
        } else {
            requestInfo = new HttpManager.RequestInfo(ApiUrls.ApiOperation.OFFLINE_LIST_AFTER_PAGE);
        }

        HttpManager.getInstance().requestAsync(
                requestInfo,
                url, 0, headers, tags, callback);
    }

    /**
     * Mirror of loadMessagesAfter for older messages. It marks the anchor read, then asks for up
     * to limitCount messages before its msgId in SPECIFY_LIST_BEFOR mode. fetchAll picks
     * OFFLINE_LIST_BEFORE_ALL, which onSuccess keeps paging on full pages, over
     * OFFLINE_LIST_BEFORE_PAGE, which stops after one. record must be non-null because its id is
     * read first.
     */
    public void loadMessagesBefore(MessageRecord record, String peer, final int limitCount, HttpManager.ResultListener callback, boolean fetchAll) {
        if (callback == null) {
            callback = this;
        }
        String url = ApiUrls.buildGatewayUrl("/api/comm_message/list");
        if (url == null) {
            return;
        }
        HashMap<String, String> headers = new HashMap<>();
        final Context ctx = PortApplication.getAppContext();
        MessageDatabase.markRecordRead(ctx, record.getId());

        Account account = AccountManager.getDefaultAccount(ctx);
        if (account == null) {
            return;
        }
        String from = account.getUsername();
        HashMap<String, String> tags = new HashMap<>();
        tags.put("sender_extension", peer);
        tags.put("receiver_extension", from);
        tags.put("specify_msg_id", "" + record.getMsgId());
        tags.put("pagesize", "" + limitCount);
        tags.put("limit_count", "" + limitCount);
        tags.put("list_mode", "SPECIFY_LIST_BEFOR");
        HttpManager.RequestInfo requestInfo;
        if (fetchAll) {
            requestInfo = new HttpManager.RequestInfo(ApiUrls.ApiOperation.OFFLINE_LIST_BEFORE_ALL);
        } else {
            requestInfo = new HttpManager.RequestInfo(ApiUrls.ApiOperation.OFFLINE_LIST_BEFORE_PAGE);
        }

        HttpManager.getInstance().requestAsync(
                requestInfo,
                url, 0, headers, tags, callback);
    }

    /**
     * Fetches up to limitCount of the newest messages from peer to the current extension, for a
     * conversation with no local anchor. The reply is handled as OFFLINE_LIST_LATEST, which
     * imports a single page. Nothing is sent when the URL or the default account is missing.
     */
    public void loadLatestMessages(String peer, final int limitCount, int pagination, HttpManager.ResultListener callback) {
        if (callback == null) {
            callback = this;
        }
        String url = ApiUrls.buildGatewayUrl("/api/comm_message/list");
        if (url == null) {
            return;
        }
        HashMap<String, String> headers = new HashMap<>();
        Account account = AccountManager.getDefaultAccount(PortApplication.getAppContext());
        if (account == null) {
            return;
        }
        String from = account.getUsername();
        HashMap<String, String> tags = new HashMap<>();
        tags.put("sender_extension", peer);
        tags.put("receiver_extension", from);
        tags.put("pagination", "" + pagination);
        tags.put("pagesize", "" + limitCount);
        tags.put("limit_count", "" + limitCount);
        // With no local record to anchor on, the anchor is Long.MAX_VALUE. In before mode, every
        // long message id then falls below it.
        tags.put("specify_msg_id", "9223372036854775807");
        tags.put("list_mode", "SPECIFY_LIST_BEFOR");
        HttpManager.getInstance().requestAsync(
                new HttpManager.RequestInfo(ApiUrls.ApiOperation.OFFLINE_LIST_LATEST),
                url, 0, headers, tags, callback);
    }

    /**
     * Posts the given delivery ids to the update endpoint as a JSON array under msg_ids. The reply
     * arrives as OFFLINE_UPDATE, which neither onSuccess nor onFailure here acts on.
     */
    public void markMessagesRead(String sender, String receiver, List<String> deliverIds, String num, HttpManager.ResultListener callback) {
        if (callback == null) {
            callback = this;
        }
        // A null or empty list sends nothing. This is the usual outcome when an import collected
        // no ids.
        if (deliverIds == null || deliverIds.isEmpty()) {
            return;
        }
        HashMap<String, String> headers = new HashMap<>();
        JSONObject tags = new JSONObject();
        JSONArray array = new JSONArray();
        // A JSONException is only printed, and the request is still posted, possibly without
        // msg_ids.
        try {
            for (String deliverId : deliverIds) {
                array.put(deliverId);
            }
            tags.put("msg_ids", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = ApiUrls.buildGatewayUrl("/api/comm_message/update");
        if (url == null) {
            return;
        }
        HttpManager.getInstance().postJsonAsync(
                new HttpManager.RequestInfo(ApiUrls.ApiOperation.OFFLINE_UPDATE),
                url, headers, tags, callback);
    }

    /**
     * Only five operations report REFRESH_FAILED to the listener: the sessions list, the latest
     * page, forward catch-up and both backward operations. Failures of downloads, single forward
     * pages, between listings, PBX_SESSION_MESSAGE and the read update end here with no notice.
     * listener is inherited from BaseController.
     */
    @Override
    public void onFailure(HttpManager.RequestInfo info, Request request, String msg) {
        RefreshListener refreshListener;
        switch (info.getOperation()) {
            case PBX_MESSAGE_SESSIONS:
                // The field is read into a local once, so the null check and the call use the same
                // listener even if the field changes in between.
                refreshListener = listener;
                if (refreshListener != null) {
                    refreshListener.onRefreshState(ApiUrls.ApiOperation.PBX_MESSAGE_SESSIONS, RefreshListener.RefreshState.REFRESH_FAILED);
                }
                break;
            case OFFLINE_LIST_LATEST:
                refreshListener = listener;
                if (refreshListener != null) {
                    refreshListener.onRefreshState(ApiUrls.ApiOperation.OFFLINE_LIST_LATEST, RefreshListener.RefreshState.REFRESH_FAILED);
                }
                break;
            case OFFLINE_LIST_AFTER_ALL:
                refreshListener = listener;
                if (refreshListener != null) {
                    refreshListener.onRefreshState(ApiUrls.ApiOperation.OFFLINE_LIST_AFTER_ALL, RefreshListener.RefreshState.REFRESH_FAILED);
                }
                break;
            case OFFLINE_LIST_BEFORE_PAGE:
                refreshListener = listener;
                if (refreshListener != null) {
                    refreshListener.onRefreshState(ApiUrls.ApiOperation.OFFLINE_LIST_BEFORE_PAGE, RefreshListener.RefreshState.REFRESH_FAILED);
                }
                break;
            case OFFLINE_LIST_BEFORE_ALL:
                refreshListener = listener;
                if (refreshListener != null) {
                    refreshListener.onRefreshState(ApiUrls.ApiOperation.OFFLINE_LIST_BEFORE_ALL, RefreshListener.RefreshState.REFRESH_FAILED);
                }
                break;
        }
    }

    /**
     * Download progress is not used by this class.
     */
    @Override
    public void onProgress(HttpManager.RequestInfo requestInfo, String url, long total, long current) {

    }
}
