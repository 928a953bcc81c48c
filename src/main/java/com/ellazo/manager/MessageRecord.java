package com.ellazo.manager;

import android.database.Cursor;

import app.phone.model.CursorUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;

/**
 * One chat message. Its send state is stored by ordinal in message.mStatus.
 */
public class MessageRecord {

    public enum SendState {
        SUCCESS
    }

    long id;
    long sessionId;
    String msgId;
    byte[] content;
    long createdTime;

    /**
     * A row of the message table.
     */
    public static MessageRecord fromCursor(Cursor cursor) {
        MessageRecord record = new MessageRecord();
        record.id = cursor.getLong(CursorUtils.getColumnIndex(cursor, "_id"));
        record.sessionId = cursor.getLong(CursorUtils.getColumnIndex(cursor, "session_id"));
        record.msgId = cursor.getString(CursorUtils.getColumnIndex(cursor, "messgeid"));
        record.content = cursor.getBlob(CursorUtils.getColumnIndex(cursor, "content"));
        record.createdTime = cursor.getLong(CursorUtils.getColumnIndex(cursor, "messagetime"));
        return record;
    }

    /** The row id. */
    public long getId() {
        return id;
    }

    /** The conversation's id. */
    public long getSessionId() {
        return sessionId;
    }

    /** The PBX's id of the message. */
    public String getMsgId() {
        return msgId;
    }

    /** Epoch milliseconds. */
    public long getCreatedTime() {
        return createdTime;
    }

    /**
     * The content read as a JSON object (a file message's type, duration and path); null when it
     * is none.
     */
    public JSONObject getJsonBody() {
        try {
            return content == null ? null : new JSONObject(new String(content, Charset.forName("UTF-8")));
        } catch (JSONException e) {
            return null;
        }
    }
}
