package com.ellazo.manager;

import android.content.Context;
import android.database.Cursor;

import app.net.SipUriParser;
import app.net.StringUtils;
import app.phone.model.ContactType;
import app.phone.model.CursorUtils;

import com.ellazo.database.DatabaseManager;
import com.ellazo.database.MessageDatabase;

/**
 * One conversation row from the session view, keyed by recordId.
 */
public class ConversationRecord {
    int accountId;
    ContactType contactType;
    String displayName;
    String lastSyncTime;
    long lastConnectTime;
    int recordId;
    String remoteDisplayName;
    String rcontactId;
    int remoteId;
    boolean removed;
    String remoteUri;
    String status;
    int unreadCount;

    public ConversationRecord(int i) {
        this.recordId = i;
    }

    /**
     * Returns null when no row has this id. A removed row is restored in the database, but the
     * returned object still reports removed as true, since it was read before the reset.
     */
    public static ConversationRecord findById(Context context, long j) {
        Cursor cursor = CursorUtils.query(context.getContentResolver(), DatabaseManager.ViewSessionColumns.CONTENT_URI, null, "_id=?", new String[]{"" + j}, null);
        ConversationRecord fromCursor = CursorUtils.moveToFirst(cursor) ? fromCursor(cursor) : null;
        CursorUtils.close(cursor);
        if (!(fromCursor == null || !fromCursor.isDeleted())) {
            MessageDatabase.setRemoved(context, j, false);
        }
        return fromCursor;
    }

    /**
     * All columns except last_time_syn must exist in the cursor. displayName is built from name
     * and domain, so a bare name gains the domain.
     */
    public static ConversationRecord fromCursor(Cursor cursor) {
        int i = cursor.getInt(CursorUtils.getColumnIndex(cursor, "_id"));
        String string = cursor.getString(CursorUtils.getColumnIndex(cursor, "name"));
        String string2 = cursor.getString(CursorUtils.getColumnIndex(cursor, "domain"));
        String string3 = cursor.getString(CursorUtils.getColumnIndex(cursor, "status"));
        int i2 = cursor.getInt(CursorUtils.getColumnIndex(cursor, "unread_count"));
        int i3 = cursor.getInt(CursorUtils.getColumnIndex(cursor, "account_id"));
        long j = cursor.getLong(CursorUtils.getColumnIndex(cursor, "last_time_connect"));
        String string4 = cursor.getString(CursorUtils.getColumnIndex(cursor, "remote_uri"));
        String string5 = cursor.getString(CursorUtils.getColumnIndex(cursor, "remote_display_name"));
        String string6 = cursor.getString(CursorUtils.getColumnIndex(cursor, "rcontact_id"));
        int i4 = cursor.getInt(CursorUtils.getColumnIndex(cursor, "rcontact_type"));
        int i5 = cursor.getInt(CursorUtils.getColumnIndex(cursor, "remote_id"));
        int i6 = cursor.getInt(CursorUtils.getColumnIndex(cursor, "removed"));
        ConversationRecord conversationRecord = new ConversationRecord(i);
        conversationRecord.displayName = SipUriParser.normalizeUri(string, string2);
        conversationRecord.remoteUri = string4;
        conversationRecord.status = string3;
        conversationRecord.unreadCount = i2;
        conversationRecord.remoteDisplayName = string5;
        conversationRecord.lastConnectTime = j;
        conversationRecord.remoteId = i5;
        conversationRecord.rcontactId = string6;
        conversationRecord.setContactType(ContactType.fromValue(i4));
        conversationRecord.accountId = i3;
        // Any positive value counts as removed.
        conversationRecord.removed = i6 > 0;
        int columnIndex = CursorUtils.getColumnIndex(cursor, "last_time_syn");
        // This column is optional. When it is absent, lastSyncTime stays null.
        if (columnIndex >= 0) {
            conversationRecord.lastSyncTime = cursor.getString(columnIndex);
        }
        return conversationRecord;
    }

    public ContactType getContactType() {
        return this.contactType;
    }

    public String getRcontactId() {
        return this.rcontactId;
    }

    public int getUnreadCount() {
        return this.unreadCount;
    }

    public int getRecordId() {
        return this.recordId;
    }

    public int getAccountId() {
        return this.accountId;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getRemoteDisplayName() {
        return this.remoteDisplayName;
    }

    public long getLastConnectTime() {
        return this.lastConnectTime;
    }

    /**
     * An empty remote display name falls back to the user part of the remote uri.
     */
    public String getShownName() {
        return StringUtils.isEmpty(this.remoteDisplayName) ? SipUriParser.getUriUser(getRemoteUri()) : this.remoteDisplayName;
    }

    public int getRemoteId() {
        return this.remoteId;
    }

    public String getRemoteUri() {
        return this.remoteUri;
    }

    public final String getStatus() {
        return this.status;
    }

    public String getLastSyncTime() {
        return this.lastSyncTime;
    }

    public boolean isRemoved() {
        return this.removed;
    }

    /**
     * Same flag as isRemoved.
     */
    public boolean isDeleted() {
        return this.removed;
    }

    /**
     * Returns the value it was given.
     */
    public ContactType setContactType(ContactType contactType2) {
        this.contactType = contactType2;
        return contactType2;
    }

    public void setRemoteDisplayName(String str) {
        this.remoteDisplayName = str;
    }
}
