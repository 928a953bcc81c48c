package com.ellazo.manager;

import android.content.Context;

import com.ellazo.PortApplication;
import com.ellazo.database.MessageDatabase;

import app.net.DateTimeUtils;
import app.net.HttpManager;
import app.net.SipUriParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.List;

/**
 * Stores the messages a PBX lists into their conversation: the offline messages of PBX 12 and the
 * chat messages of PBX 16.
 */
public class MessageImporter {

    /**
     * Stores every entry of messages in conversation. A PBX 12 entry has msg_id, sender_extension,
     * mime_type, content, send_time (epoch ms) and status; a PBX 16 entry has id, sender, mime_type,
     * content and created_at (ISO UTC). A message whose sender is not the conversation's remote
     * party is the account's own. An incoming message with status UNREAD is stored unread and its id
     * added to readIds, for the caller to mark it read on the server. displayName names the sender
     * of incoming messages; null takes the conversation's. The listener is not used: no file is
     * fetched here.
     * With newer the messages are newer than the stored ones: the conversation's sync point moves
     * to the newest of them, which is returned. Otherwise the oldest is returned. Null when nothing
     * was stored.
     */
    @SuppressWarnings("unchecked")
    public static MessageRecord importMessages(JSONArray messages, ConversationRecord conversation, String displayName,
                                               int version, boolean newer, List readIds,
                                               HttpManager.ResultListener listener) {
        Context context = PortApplication.getAppContext();
        String peer = SipUriParser.getUriUser(conversation.getRemoteUri());
        if (displayName == null) {
            displayName = conversation.getRemoteDisplayName();
        }
        MessageRecord result = null;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject json = messages.optJSONObject(i);
            if (json == null) {
                continue;
            }
            String msgId = version == 12 ? json.optString("msg_id") : json.optString("id");
            String sender = version == 12 ? json.optString("sender_extension") : json.optString("sender");
            long time = version == 12 ? json.optLong("send_time") : DateTimeUtils.parseIsoUtc(json.optString("created_at"));
            String mime = json.optString("mime_type", "text/plain");
            boolean outgoing = !peer.equals(SipUriParser.getUriUser(sender));
            boolean read = outgoing || !"UNREAD".equals(json.optString("status"));
            byte[] content = json.optString("content").getBytes(Charset.forName("UTF-8"));
            String text = mime.startsWith("text/") ? json.optString("content") : null;

            MessageRecord record = new MessageRecord();
            record.id = MessageDatabase.insertMessage(context, conversation.getRecordId(), outgoing ? null : displayName, mime,
                    content, content.length, text, text, msgId, time, outgoing, read);
            record.sessionId = conversation.getRecordId();
            record.msgId = msgId;
            record.content = content;
            record.createdTime = time;
            if (!read) {
                readIds.add(msgId);
            }
            if (result == null || (newer ? time > result.createdTime : time < result.createdTime)) {
                result = record;
            }
        }
        if (newer && result != null) {
            MessageDatabase.updateLastSyncTime(context, conversation.getRecordId(),
                    DateTimeUtils.formatIsoUtcMillis(result.createdTime));
        }
        return result;
    }
}
