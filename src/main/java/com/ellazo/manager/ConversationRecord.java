/*
 * Holds one conversation row from the session view, filled column by column in fromCursor.
 * findById reads the row with a given id and, when that row is marked removed, clears the mark in
 * the database, while the returned object still reports removed as true. The display name is the
 * name normalized against the domain, whereas getShownName prefers the remote display name and
 * falls back to the user part of the remote uri.
 */
package com.ellazo.manager;

import android.content.Context;
import android.database.Cursor;

import app.net.SipUriParser;
import app.net.StringUtils;
import app.phone.model.ContactType;
import app.phone.model.CursorUtils;

import com.ellazo.database.DatabaseManager;
import com.ellazo.database.MessageDatabase;

public class ConversationRecord {
    int accountId;
    ContactType contactType;
    String displayName;
    /**
     * Stays null when the cursor has no last_time_syn column.
     */
    String lastSyncTime;
    long lastConnectTime;
    /**
     * Row id of the conversation, fixed at construction.
     */
    int recordId;
    String remoteDisplayName;
    String rcontactId;
    int remoteId;
    boolean removed;
    String remoteUri;
    String status;
    int unreadCount;

    public ConversationRecord(int recordId) {
        this.recordId = recordId;
    }

    /**
     * Queries by _id; no row gives null. The cursor is closed before the removed flag is checked,
     * and clearing the flag in the database does not change the returned object.
     */
    public static ConversationRecord findById(Context context, long id) {
        Cursor cursor = CursorUtils.query(context.getContentResolver(), DatabaseManager.ViewSessionColumns.CONTENT_URI, null, "_id=?", new String[]{"" + id}, null);
        ConversationRecord record = CursorUtils.moveToFirst(cursor) ? fromCursor(cursor) : null;
        CursorUtils.close(cursor);
        if (record != null && record.isDeleted()) {
            MessageDatabase.setRemoved(context, id, false);
        }
        return record;
    }

    /**
     * Reads the row at the cursor's current position without moving it, so the caller positions it
     * first. Any removed value above zero counts as removed, and the contact type comes from
     * ContactType.fromValue of the stored int.
     */
    public static ConversationRecord fromCursor(Cursor cursor) {
        int id = cursor.getInt(CursorUtils.getColumnIndex(cursor, "_id"));
        String name = cursor.getString(CursorUtils.getColumnIndex(cursor, "name"));
        String domain = cursor.getString(CursorUtils.getColumnIndex(cursor, "domain"));
        String status = cursor.getString(CursorUtils.getColumnIndex(cursor, "status"));
        int unreadCount = cursor.getInt(CursorUtils.getColumnIndex(cursor, "unread_count"));
        int accountId = cursor.getInt(CursorUtils.getColumnIndex(cursor, "account_id"));
        long lastConnectTime = cursor.getLong(CursorUtils.getColumnIndex(cursor, "last_time_connect"));
        String remoteUri = cursor.getString(CursorUtils.getColumnIndex(cursor, "remote_uri"));
        String remoteDisplayName = cursor.getString(CursorUtils.getColumnIndex(cursor, "remote_display_name"));
        String rcontactId = cursor.getString(CursorUtils.getColumnIndex(cursor, "rcontact_id"));
        int rcontactType = cursor.getInt(CursorUtils.getColumnIndex(cursor, "rcontact_type"));
        int remoteId = cursor.getInt(CursorUtils.getColumnIndex(cursor, "remote_id"));
        int removed = cursor.getInt(CursorUtils.getColumnIndex(cursor, "removed"));
        ConversationRecord conversationRecord = new ConversationRecord(id);
        // displayName is name combined with domain by normalizeUri, not the raw name column.
        conversationRecord.displayName = SipUriParser.normalizeUri(name, domain);
        conversationRecord.remoteUri = remoteUri;
        conversationRecord.status = status;
        conversationRecord.unreadCount = unreadCount;
        conversationRecord.remoteDisplayName = remoteDisplayName;
        conversationRecord.lastConnectTime = lastConnectTime;
        conversationRecord.remoteId = remoteId;
        conversationRecord.rcontactId = rcontactId;
        conversationRecord.setContactType(ContactType.fromValue(rcontactType));
        conversationRecord.accountId = accountId;
        conversationRecord.removed = removed > 0;
        // last_time_syn is optional: a negative index, as for an absent column, leaves
        // lastSyncTime null.
        int columnIndex = CursorUtils.getColumnIndex(cursor, "last_time_syn");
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
     * Returns the same flag as isRemoved.
     */
    public boolean isDeleted() {
        return this.removed;
    }

    /**
     * Returns the value it stored, so a caller can assign and use it in one expression.
     */
    public ContactType setContactType(ContactType contactType) {
        this.contactType = contactType;
        return contactType;
    }

    public void setRemoteDisplayName(String remoteDisplayName) {
        this.remoteDisplayName = remoteDisplayName;
    }
}
