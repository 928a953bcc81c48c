package com.ellazo.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.net.SipUriParser;
import app.phone.model.Contact;
import app.phone.model.ContactGroup;
import app.phone.model.ContactType;
import app.phone.model.CursorUtils;
import app.phone.model.UserProfile;

import com.ellazo.javabean.ContactExtensionGuard;
import com.ellazo.javabean.ContactSubExtension;
import com.ellazo.javabean.JsonMapper;
import com.ellazo.manager.ConversationRecord;
import com.ellazo.manager.MessageRecord;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Static helpers over the com.ellazo.data provider for conversations, messages, extensions and
 * contacts.
 */
public class MessageDatabase {

    /**
     * Used on log out: the stored messages go with the account, and with them the points the
     * syncs start from, so the next login fetches the whole history again.
     */
    public static void clearMessages(Context context) {
        context.getContentResolver().delete(DatabaseManager.MessageColumns.CONTENT_URI, null, null);
        ContentValues values = new ContentValues();
        values.putNull("last_time_syn");
        context.getContentResolver().update(DatabaseManager.SessionColumns.CONTENT_URI, values, null, null);
    }

    /**
     * Stores the PBX's extensions under domain (the account's domain), one row for each number:
     * a number stored before is updated. version is the PBX major version whose JSON the entries
     * are (12 or 16); the row keeps that JSON for UserProfile.
     */
    public static void saveExtensions(Context context, JSONArray extensions, String domain, int version) {
        ContentResolver resolver = context.getContentResolver();
        for (int i = 0; i < extensions.length(); i++) {
            JSONObject json = extensions.optJSONObject(i);
            if (json == null) {
                continue;
            }
            String number = json.optString("extension_number");
            String name = version == 12 ? (json.optString("first_name") + " " + json.optString("last_name")).trim()
                    : json.optString("display_name");
            if (TextUtils.isEmpty(name)) {
                name = json.optString("name", number);
            }
            ContentValues values = new ContentValues();
            values.put("extensionId", json.optString("id"));
            values.put("extname", name);
            values.put("domain", domain);
            values.put("extnumber", number);
            values.put("extJContent", json.toString());
            values.put("modifytime", System.currentTimeMillis());
            values.put("version", version);
            if (resolver.update(DatabaseManager.PbxExtensionColumns.CONTENT_URI, values, "domain=? AND extnumber=?",
                    new String[]{domain, number}) == 0) {
                resolver.insert(DatabaseManager.PbxExtensionColumns.CONTENT_URI, values);
            }
        }
    }

    public static void clearExtensions(Context context, String domain) {
        context.getContentResolver().delete(DatabaseManager.PbxExtensionColumns.CONTENT_URI, "domain=?", new String[]{domain});
    }

    public static void removeExtension(Context context, String number, String domain) {
        context.getContentResolver().delete(DatabaseManager.PbxExtensionColumns.CONTENT_URI, "domain=? AND extnumber=?",
                new String[]{domain, number});
    }

    /**
     * Extensions stored under domain; with a filter, those whose name or number contains it.
     */
    public static int countExtensions(Context context, String domain, String filter) {
        String selection = "domain=?";
        String[] selectionArgs = {domain};
        if (!TextUtils.isEmpty(filter)) {
            selection += " AND (extname LIKE ? OR extnumber LIKE ?)";
            selectionArgs = new String[]{domain, "%" + filter + "%", "%" + filter + "%"};
        }
        Cursor cursor = CursorUtils.query(context.getContentResolver(), DatabaseManager.PbxExtensionColumns.CONTENT_URI,
                new String[]{"_id"}, selection, selectionArgs, null);
        int count = cursor == null ? 0 : cursor.getCount();
        CursorUtils.close(cursor);
        return count;
    }

    /**
     * The stored profile of extension number under domain, its order the time it was stored; null
     * when there is none.
     */
    public static UserProfile getUserProfile(Context context, String number, String domain) {
        Cursor cursor = CursorUtils.query(context.getContentResolver(), DatabaseManager.PbxExtensionColumns.CONTENT_URI,
                null, "domain=? AND extnumber=?", new String[]{domain, number}, null);
        UserProfile profile = null;
        if (CursorUtils.moveToFirst(cursor)) {
            profile = UserProfile.fromCursor(cursor);
            if (profile != null) {
                profile.setOrder(cursor.getLong(CursorUtils.getColumnIndex(cursor, "modifytime")));
            }
        }
        CursorUtils.close(cursor);
        return profile;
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
     * Stores one message of conversation sessionId and returns its row id (-1 when not stored).
     * The row's seen column marks an unread message; the session counts those and shows the
     * description of the message stored last.
     */
    public static long insertMessage(Context context, long sessionId, String displayName, String mime, byte[] content,
                                     int length, String description, String plainContent, String messageId, long time,
                                     boolean outgoing, boolean read) {
        ContentValues values = new ContentValues();
        values.put("session_id", sessionId);
        values.put("Displayname", displayName);
        values.put("mime", mime);
        values.put("content", content);
        values.put("messagelen", length);
        values.put("description", description);
        values.put("plainContent", plainContent);
        values.put("messgeid", messageId);
        values.put("messagetime", time);
        values.put("sendout", outgoing ? 1 : 0);
        values.put("seen", read ? 0 : 1);
        return insert(context.getContentResolver(), DatabaseManager.MessageColumns.CONTENT_URI, values);
    }

    /**
     * The conversation of the account whose user is the user part of localUri with remoteUri, or
     * null; none is made.
     */
    public static ConversationRecord findConversation(Context context, String localUri, String remoteUri) {
        Cursor cursor = CursorUtils.query(context.getContentResolver(), DatabaseManager.ViewSessionColumns.CONTENT_URI, null,
                "remote_uri=? AND name=?", new String[]{remoteUri, SipUriParser.getUriUser(localUri)}, null);
        ConversationRecord conversation = CursorUtils.moveToFirst(cursor) ? ConversationRecord.fromCursor(cursor) : null;
        CursorUtils.close(cursor);
        return conversation;
    }

    /**
     * The newest message still held in the conversation findConversation gives, or null. Deleting
     * messages leaves each conversation's last one as a removed row (messge_delete); it is passed
     * over.
     */
    public static MessageRecord getLastMessage(Context context, String remoteUri, String localUri) {
        ConversationRecord conversation = findConversation(context, localUri, remoteUri);
        if (conversation == null) {
            return null;
        }
        return findMessage(context, "session_id=? AND removed=0", new String[]{"" + conversation.getRecordId()});
    }

    /**
     * The message msgId (the PBX's id) of conversation sessionId, or null.
     */
    public static MessageRecord findMessage(Context context, long sessionId, String msgId) {
        return findMessage(context, "session_id=? AND messgeid=?", new String[]{"" + sessionId, msgId});
    }

    static MessageRecord findMessage(Context context, String selection, String[] selectionArgs) {
        Cursor cursor = CursorUtils.query(context.getContentResolver(), DatabaseManager.MessageColumns.CONTENT_URI, null,
                selection, selectionArgs, "messagetime DESC, _id DESC");
        MessageRecord record = CursorUtils.moveToFirst(cursor) ? MessageRecord.fromCursor(cursor) : null;
        CursorUtils.close(cursor);
        return record;
    }

    /**
     * Sets the send state, the content and the length (a media file's duration in seconds) of the
     * message msgId of conversation sessionId.
     */
    public static void updateMessage(Context context, long sessionId, String msgId, int duration,
                                     MessageRecord.SendState state, byte[] content) {
        ContentValues values = new ContentValues();
        values.put("mStatus", state.ordinal());
        values.put("content", content);
        values.put("messagelen", duration);
        context.getContentResolver().update(DatabaseManager.MessageColumns.CONTENT_URI, values,
                "session_id=? AND messgeid=?", new String[]{"" + sessionId, msgId});
    }

    /**
     * The message row id no longer counts as unread.
     */
    public static void markRecordRead(Context context, long id) {
        ContentValues values = new ContentValues();
        values.put("seen", 0);
        context.getContentResolver().update(ContentUris.withAppendedId(DatabaseManager.MessageColumns.CONTENT_URI, id),
                values, null, null);
    }

    /**
     * The time (ISO UTC) up to which conversation sessionId holds the PBX's messages.
     */
    public static void updateLastSyncTime(Context context, long sessionId, String time) {
        ContentValues values = new ContentValues();
        values.put("last_time_syn", time);
        context.getContentResolver().update(ContentUris.withAppendedId(DatabaseManager.SessionColumns.CONTENT_URI, sessionId),
                values, null, null);
    }

    /**
     * Replaces the PBX phone book stored for account accId with groups: a row for each group, one
     * for each contact in each of its groups, and one for each number of each contact.
     */
    public static void saveContactGroups(Context context, LinkedHashMap<String, ContactGroup> groups, int accId) {
        ContentResolver resolver = context.getContentResolver();
        String[] account = {"" + accId};
        resolver.delete(DatabaseManager.PbxPhoneColumns.CONTENT_URI, "accid=?", account);
        resolver.delete(DatabaseManager.PbxContactColumns.CONTENT_URI, "accid=?", account);
        resolver.delete(DatabaseManager.PbxGroupColumns.CONTENT_URI, "accid=?", account);
        Set<String> withPhones = new HashSet<>();
        for (ContactGroup group : groups.values()) {
            ContentValues values = new ContentValues();
            values.put("groupid", group.getId());
            values.put("groupname", group.getName());
            values.put("accid", accId);
            resolver.insert(DatabaseManager.PbxGroupColumns.CONTENT_URI, values);
            for (Contact contact : group.getContacts()) {
                values = new ContentValues();
                values.put("contactid", contact.getId());
                values.put("contactgroupid", group.getId());
                values.put("contactname", contact.getDisplayName());
                values.put("contactJcontent", contact.getJson() == null ? null : contact.getJson().toString());
                values.put("accid", accId);
                resolver.insert(DatabaseManager.PbxContactColumns.CONTENT_URI, values);
                if (withPhones.add(contact.getId())) {
                    for (Contact.ContactEntry entry : contact.getEntries()) {
                        values = new ContentValues();
                        values.put("phonecontactid", contact.getId());
                        values.put("phonetype", entry.getType());
                        values.put("phonetypename", entry.getTypeName());
                        values.put("phonenumber", entry.getValue());
                        values.put("accid", accId);
                        values.put("displayname", contact.getDisplayName());
                        resolver.insert(DatabaseManager.PbxPhoneColumns.CONTENT_URI, values);
                    }
                }
            }
        }
    }

    /**
     * The PBX phone book's contact contactId of account accId with its numbers, or null.
     */
    public static Contact getNetworkContact(Context context, String contactId, int accId) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = CursorUtils.query(resolver, DatabaseManager.PbxContactColumns.CONTENT_URI, new String[]{"contactname"},
                "contactid=? AND accid=?", new String[]{contactId, "" + accId}, null);
        Contact contact = CursorUtils.moveToFirst(cursor) ? new Contact(contactId, cursor.getString(0)) : null;
        CursorUtils.close(cursor);
        if (contact == null) {
            return null;
        }
        contact.setType(ContactType.CONTACT_TYPE_NETWORK);
        cursor = CursorUtils.query(resolver, DatabaseManager.PbxPhoneColumns.CONTENT_URI,
                new String[]{"phonetype", "phonetypename", "phonenumber"}, "phonecontactid=? AND accid=?",
                new String[]{contactId, "" + accId}, null);
        while (CursorUtils.moveToNext(cursor)) {
            contact.getEntries().add(new Contact.ContactEntry(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
        }
        CursorUtils.close(cursor);
        return contact;
    }

    /**
     * The PBX phone book's contact of account accId that has number (exact), or a number ending
     * with it, or null.
     */
    public static Contact findNetworkContact(Context context, String number, boolean exact, int accId) {
        Cursor cursor = CursorUtils.query(context.getContentResolver(), DatabaseManager.PbxPhoneColumns.CONTENT_URI,
                new String[]{"phonecontactid"}, (exact ? "phonenumber=?" : "phonenumber LIKE ?") + " AND accid=?",
                new String[]{exact ? number : "%" + number, "" + accId}, null);
        String contactId = CursorUtils.moveToFirst(cursor) ? cursor.getString(0) : null;
        CursorUtils.close(cursor);
        return contactId == null ? null : getNetworkContact(context, contactId, accId);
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

    /**
     * The subType addition stored for the contact number of contactType under subId, or null.
     */
    public static ContactSubExtension getSubExtension(Context context, String number, ContactType contactType, int subId,
                                                      ContactSubExtension.ExTensionType subType) {
        Cursor cursor = CursorUtils.query(context.getContentResolver(), DatabaseManager.CExtensionColumns.CONTENT_URI,
                new String[]{"content"}, "contactType=? AND contactId=? AND extensionSubId=? AND extensionSubType=? AND removed=0",
                new String[]{"" + contactType.ordinal(), number, "" + subId, "" + subType.ordinal()}, null);
        String content = CursorUtils.moveToFirst(cursor) ? cursor.getString(0) : null;
        CursorUtils.close(cursor);
        return content == null ? null : new JsonMapper().fromJson(content, ContactExtensionGuard.class);
    }
}
