package com.ellazo.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.net.SipUriParser;
import app.phone.model.ContactType;
import app.phone.model.CursorUtils;

import com.ellazo.database.DatabaseManager;

/**
 * One call of the history: a newhistory row, or a view_history row, which adds the far end's URI
 * and contact type from its conversation. Times are in milliseconds; incallTime is when the call
 * was connected, 0 for a call that never was.
 */
public class CallHistoryRecord {
    int id = -1;
    int mediaType;
    long startTime;
    long endTime;
    boolean hasRecords;
    int group;
    long incallTime;
    String localParty;
    int remoteId;
    String displayName;
    int callId;
    boolean outgoing;
    int seen;
    boolean connected;
    int localId;
    int sessionId;
    String remoteUri;
    ContactType contactType = ContactType.NONE;

    CallHistoryRecord() {
    }

    /**
     * A newhistory row or a view_history row; the columns only the view has are read when present.
     */
    public static CallHistoryRecord fromCursor(Cursor cursor) {
        CallHistoryRecord record = new CallHistoryRecord();
        record.id = cursor.getInt(CursorUtils.getColumnIndex(cursor, "_id"));
        record.mediaType = cursor.getInt(CursorUtils.getColumnIndex(cursor, "mediatype"));
        record.startTime = cursor.getLong(CursorUtils.getColumnIndex(cursor, "starttime"));
        record.endTime = cursor.getLong(CursorUtils.getColumnIndex(cursor, "endTime"));
        record.hasRecords = cursor.getInt(CursorUtils.getColumnIndex(cursor, "hasrecords")) > 0;
        record.group = cursor.getInt(CursorUtils.getColumnIndex(cursor, "_group"));
        record.incallTime = cursor.getLong(CursorUtils.getColumnIndex(cursor, "incalltime"));
        record.localParty = cursor.getString(CursorUtils.getColumnIndex(cursor, "localparty"));
        record.remoteId = cursor.getInt(CursorUtils.getColumnIndex(cursor, "remoteid"));
        record.displayName = cursor.getString(CursorUtils.getColumnIndex(cursor, "displayname"));
        record.callId = cursor.getInt(CursorUtils.getColumnIndex(cursor, "callid"));
        record.outgoing = cursor.getInt(CursorUtils.getColumnIndex(cursor, "callout")) > 0;
        record.seen = cursor.getInt(CursorUtils.getColumnIndex(cursor, "seen"));
        record.connected = cursor.getInt(CursorUtils.getColumnIndex(cursor, "connected")) > 0;
        int index = CursorUtils.getColumnIndex(cursor, "localid");
        if (index >= 0) {
            record.localId = cursor.getInt(index);
        }
        index = CursorUtils.getColumnIndex(cursor, "sid");
        if (index >= 0) {
            record.sessionId = cursor.getInt(index);
        }
        index = CursorUtils.getColumnIndex(cursor, "remote_uri");
        if (index >= 0) {
            record.remoteUri = cursor.getString(index);
            record.contactType = ContactType.fromValue(cursor.getInt(CursorUtils.getColumnIndex(cursor, "rcontact_type")));
        }
        return record;
    }

    /**
     * The stored row with this id as view_history gives it, or null.
     */
    public static CallHistoryRecord findByEventId(Context context, int id) {
        Cursor cursor = CursorUtils.query(context.getContentResolver(), DatabaseManager.ViewHistoryColumns.CONTENT_URI, null,
                "_id=?", new String[]{"" + id}, null);
        CallHistoryRecord record = CursorUtils.moveToFirst(cursor) ? fromCursor(cursor) : null;
        CursorUtils.close(cursor);
        return record;
    }

    /**
     * All columns but _id and _group.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("mediatype", mediaType);
        values.put("starttime", startTime);
        values.put("endTime", endTime);
        values.put("hasrecords", hasRecords ? 1 : 0);
        values.put("incalltime", incallTime);
        values.put("localparty", localParty);
        values.put("remoteid", remoteId);
        values.put("displayname", displayName);
        values.put("callid", callId);
        values.put("callout", outgoing ? 1 : 0);
        values.put("seen", seen);
        values.put("connected", connected ? 1 : 0);
        values.put("localid", localId);
        values.put("sid", sessionId);
        return values;
    }

    /**
     * Consecutive calls with the same party, direction and outcome share a group.
     */
    public boolean isSameGroup(CallHistoryRecord other) {
        return other != null && remoteId == other.remoteId && outgoing == other.outgoing && connected == other.connected;
    }

    /**
     * The _group for this call as the next row: the newest row's group when it is the same group,
     * else a new group number.
     */
    public int resolveGroup(ContentResolver resolver) {
        Cursor cursor = CursorUtils.query(resolver, DatabaseManager.NewHistoryColumns.CONTENT_URI, null, null, null, "starttime DESC");
        CallHistoryRecord newest = CursorUtils.moveToFirst(cursor) ? fromCursor(cursor) : null;
        CursorUtils.close(cursor);
        if (newest == null) {
            return 1;
        }
        if (isSameGroup(newest)) {
            return newest.group;
        }
        cursor = CursorUtils.query(resolver, DatabaseManager.NewHistoryColumns.CONTENT_URI, new String[]{"_group"}, null, null, "_group DESC");
        int group = CursorUtils.moveToFirst(cursor) ? cursor.getInt(0) + 1 : 1;
        CursorUtils.close(cursor);
        return group;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    /**
     * The user part of the far end's URI.
     */
    public String getNumber() {
        return SipUriParser.getUriUser(remoteUri);
    }

    public ContactType getContactType() {
        return contactType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getRemoteId() {
        return remoteId;
    }
}
