package com.ellazo.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.net.SipUriParser;
import app.phone.model.CursorUtils;

import com.ellazo.manager.ConversationRecord;

/**
 * Static helpers over the com.ellazo.data provider for conversations, messages, extensions and
 * contacts.
 */
public class MessageDatabase {

    /**
     * Used on log out: the stored messages go with the account.
     */
    public static void clearMessages(Context context) {
        context.getContentResolver().delete(DatabaseManager.MessageColumns.CONTENT_URI, null, null);
    }

    public static ConversationRecord getConversation(Context context, int accountId, String remoteUri, String domain) {
        return getConversation(context, accountId, remoteUri, null, domain);
    }

    /**
     * The account's conversation with remoteUri (a bare number gets the domain). Its remote row and
     * session row are made when missing; displayName is kept on a new remote row.
     */
    public static ConversationRecord getConversation(Context context, int accountId, String remoteUri, String displayName,
                                                     String domain) {
        ContentResolver resolver = context.getContentResolver();
        String uri = SipUriParser.normalizeUri(remoteUri, domain);
        long remoteId = findId(resolver, DatabaseManager.RemoteColumns.CONTENT_URI, "remote_uri=?", new String[]{uri});
        if (remoteId < 0) {
            ContentValues values = new ContentValues();
            values.put("remote_uri", uri);
            values.put("remote_display_name", displayName);
            remoteId = insert(resolver, DatabaseManager.RemoteColumns.CONTENT_URI, values);
        }
        long sessionId = findId(resolver, DatabaseManager.SessionColumns.CONTENT_URI, "account_id=? AND remote_id=?",
                new String[]{"" + accountId, "" + remoteId});
        if (sessionId < 0) {
            ContentValues values = new ContentValues();
            values.put("account_id", accountId);
            values.put("remote_id", remoteId);
            sessionId = insert(resolver, DatabaseManager.SessionColumns.CONTENT_URI, values);
        }
        return ConversationRecord.findById(context, sessionId);
    }

    public static void setRemoved(Context context, long sessionId, boolean removed) {
        ContentValues values = new ContentValues();
        values.put("removed", removed ? 1 : 0);
        context.getContentResolver().update(ContentUris.withAppendedId(DatabaseManager.SessionColumns.CONTENT_URI, sessionId),
                values, null, null);
    }

    /**
     * The _id of the first row that matches, or -1.
     */
    static long findId(ContentResolver resolver, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = CursorUtils.query(resolver, uri, new String[]{"_id"}, selection, selectionArgs, null);
        long id = CursorUtils.moveToFirst(cursor) ? cursor.getLong(0) : -1;
        CursorUtils.close(cursor);
        return id;
    }

    static long insert(ContentResolver resolver, Uri uri, ContentValues values) {
        Uri inserted = resolver.insert(uri, values);
        return inserted == null ? -1 : ContentUris.parseId(inserted);
    }
}
