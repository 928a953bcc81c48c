/*
 * Receives Firebase push messages and token refreshes and routes them into the SIP side of the
 * app. A new token and each call push start PortSipService with an intent action; "im" pushes are
 * checked, normalized against the default account's domain and passed to ImMessageHandler along
 * with a conversation from MessageDatabase. "park-info" pushes either clear the park notice and
 * stored content or restart registration with the payload and store it. The handler lives from
 * onCreate to onDestroy, so incoming messages reach it only while the service exists.
 */
package com.ellazo.manager;

import android.content.Intent;
import android.text.TextUtils;

import app.net.SipUriParser;
import app.phone.model.PreferenceStore;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ellazo.PortApplication;
import com.ellazo.database.MessageDatabase;
import com.ellazo.ui.PortParkActivity;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PortFirebaseMessagingService extends FirebaseMessagingService {
    final int messageRequestCode = 123123 + 369248;
    final int tokenRequestCode = 123123 + 369251;
    /**
     * Passed to receiveMessage for each chat push; it is set to null in onDestroy.
     */
    ImMessageHandler messageHandler;
    private void sendTokenToService(String token){
        Intent intent = new Intent(this, PortSipService.class);
        // The token travels to PortSipService as an intent extra under this action rather than
        // being handled here.
        intent.setAction("com.ellazo.action.TOKEN");
        intent.putExtra("token", token);
        PortSipService.startServiceCompat(this, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        messageHandler = new ImMessageHandler(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        messageHandler = null;
    }

    @Override
    public void onSendError(String msgId, Exception e) {
        super.onSendError(msgId, e);
    }

    @Override
    public void onNewToken(String token) {
        sendTokenToService(token);
    }

    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        PortApplication.getInstance().logInfo("FirebaseMessaging", "onMessageReceived");
        Map<String, String> map = remoteMessage.getData();
        if (map == null) {
            return;
        }

        String msgType = map.get("msg_type");
        // Audio, call and video pushes all trigger the same registration intent with no payload;
        // unknown or missing msg_type values fall through and are ignored.
        if ("audio".equals(msgType) || "call".equals(msgType)
                || "video".equals(msgType)){

            Intent intent = new Intent(this, PortSipService.class);
            intent.setAction("com.ellazo.action.REGIEST");
            PortSipService.startServiceCompat(this, intent);

        } else if ("im".equals(msgType)) {
            String msgContent = map.get("msg_content");
            String sendFrom = map.get("send_from");
            String sendTo = map.get("send_to");
            String messageId = ImMessageHandler.getMessageId(map);
            String mimeType = map.get("mime_type");
            PortApplication.getInstance().logDebug("onMessageReceived", "" + msgContent + "|" + sendFrom + "|" + sendTo + "|" + mimeType);
            // An empty content string is accepted; only null content or a missing sender or
            // recipient drops the message.
            if (msgContent == null || TextUtils.isEmpty(sendFrom) || TextUtils.isEmpty(sendTo)) {
                return;
            }

            // Without an id from the push, a random UUID is used so every stored message still has
            // one.
            if (TextUtils.isEmpty(messageId)) {
                messageId = UUID.randomUUID().toString();
            }

            // A type without a slash, such as "image", becomes text/plain, while "image/png" is
            // kept as given.
            if (TextUtils.isEmpty(mimeType) || mimeType.indexOf("/") == -1) {
                // Force to text/plain
                mimeType = "text/plain";
            }

            // The length passed on is the UTF-8 byte count, not the character count, so "é" counts
            // as 2.
            byte[] bytes = msgContent.replace("", "")
                    .getBytes(Charset.forName("UTF-8"));

            if (!TextUtils.isEmpty(sendFrom) && !TextUtils.isEmpty(sendTo)) {
                Account account = null;

                String remoteUri = null;
                String displayName = null;

                account = AccountManager.getDefaultAccount(this);
                // With no default account there is no domain to normalize against, so the message
                // is dropped.
                if (account == null) {
                    return;
                }
                remoteUri = SipUriParser.normalizeUri(sendFrom, account.getDomain());
                displayName = SipUriParser.parseDisplayName(sendFrom, false);
                String uri = SipUriParser.getUriUser(remoteUri);
                // A display name equal to the URI user part, ignoring case, as "1001" against user
                // 1001, is stored as null instead.
                if (!TextUtils.isEmpty(displayName) && displayName.equalsIgnoreCase(uri)) {
                    displayName = null;
                }
                // A null conversation ends handling without storing the message.
                ConversationRecord conversationRecord = MessageDatabase.getConversation(this,account.getId(), remoteUri, displayName, account.getDomain());
                if (conversationRecord == null) {
                    // Unexpected
                    return;
                }

                // The timestamp is the local receive time, not a time taken from the push.
                ImMessageHandler.receiveMessage(conversationRecord, displayName , mimeType, bytes,
                        bytes.length,null, messageId, new Date().getTime(), false, false,
                        messageHandler);
            }
        }else if ("park-info".equals(msgType)) {
            try {
                String parkContent = map.get("msg_content");
                // The raw msg_content string is kept apart from the parsed object because the raw
                // text is what gets forwarded and stored; a missing "state" key throws
                // JSONException.
                JSONObject payload = new JSONObject(map.get("msg_content"));
                // A terminated park takes the park notice away and clears the stored content. Any
                // other state restarts registration with the content and stores it.
                if ("terminated".equalsIgnoreCase(payload.getString("state"))) {
                    PortParkActivity.onParkNotice(this, parkContent);

                   PreferenceStore.getInstance().putString(this, "msg_content", "");
                } else {

                    Intent intent = new Intent(this, PortSipService.class);
                    intent.setAction("com.ellazo.action.REGIEST");
                    intent.putExtra("msg_content", parkContent);
                    PortSipService.startServiceCompat(this, intent);

                    PreferenceStore.getInstance().putString(this, "msg_content",  parkContent);
                }
            } catch (JSONException exception) {
                // Malformed park content is only printed, so nothing is started or stored for it.
                exception.printStackTrace();
            }
        }
    }

}
