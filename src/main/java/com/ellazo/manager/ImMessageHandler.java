package com.ellazo.manager;

import android.content.Context;

import com.ellazo.database.MessageDatabase;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * Stores instant messages that arrive outside the SIP stack (a push) in their conversation.
 */
public class ImMessageHandler {

    final Context context;

    public ImMessageHandler(Context context) {
        this.context = context;
    }

    /**
     * The PBX's id of a pushed message, or null when the push has none.
     */
    public static String getMessageId(Map<String, String> data) {
        return data.get("msg_id");
    }

    /**
     * Stores length bytes of content as one message of the conversation. A text message without a
     * description is described by its text, which the conversation then shows as its last message.
     * An unread incoming message counts in the conversation's unread count.
     */
    public static void receiveMessage(ConversationRecord conversation, String displayName, String mime, byte[] content,
                                      int length, String description, String messageId, long time, boolean outgoing,
                                      boolean read, ImMessageHandler handler) {
        String text = null;
        if (mime.startsWith("text/")) {
            text = new String(content, 0, length, Charset.forName("UTF-8"));
            if (description == null) {
                description = text;
            }
        }
        MessageDatabase.insertMessage(handler.context, conversation.getRecordId(), displayName, mime, content,
            length, description, text, messageId, time, outgoing, read);
    }
}
