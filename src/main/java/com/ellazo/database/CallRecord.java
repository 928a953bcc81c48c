package com.ellazo.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import app.phone.model.ContactType;
import app.phone.model.CursorUtils;

/**
 * A call of the history with the contact of its far end, as view_history gives it: the far end's
 * URI, name, contact id and contact type are those of its remote row, shared with its
 * conversation.
 */
public class CallRecord {
    int id;
    int remoteId;
    String remoteUri;
    String displayName;
    String contactId;
    ContactType contactType;

    /**
     * The history row id, or null when there is none.
     */
    public static CallRecord load(ContentResolver resolver, Integer id) {
        Cursor cursor = CursorUtils.query(resolver, DatabaseManager.ViewHistoryColumns.CONTENT_URI,
                new String[]{"_id", "remoteid", "remote_uri", "remote_display_name", "rcontact_id", "rcontact_type"},
                "_id=?", new String[]{"" + id}, null);
        CallRecord record = null;
        if (CursorUtils.moveToFirst(cursor)) {
            record = new CallRecord();
            record.id = cursor.getInt(0);
            record.remoteId = cursor.getInt(1);
            record.remoteUri = cursor.getString(2);
            record.displayName = cursor.getString(3);
            record.contactId = cursor.getString(4);
            record.contactType = ContactType.fromValue(cursor.getInt(5));
        }
        CursorUtils.close(cursor);
        return record;
    }

    /**
     * The far end of history row id gets name and type; the call's history row and its
     * conversation show them from then on.
     */
    public static void updateContact(ContentResolver resolver, int id, String name, ContactType type) {
        CallRecord record = load(resolver, id);
        if (record == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("remote_display_name", name);
        values.put("rcontact_type", type.ordinal());
        resolver.update(ContentUris.withAppendedId(DatabaseManager.RemoteColumns.CONTENT_URI, record.remoteId), values,
                null, null);
    }

    public int getId() {
        return id;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getContactId() {
        return contactId;
    }

    public ContactType getContactType() {
        return contactType;
    }
}
