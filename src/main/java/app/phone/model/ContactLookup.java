package app.phone.model;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ellazo.database.DatabaseManager;
import com.ellazo.view.RoundedImageView;

import java.io.InputStream;

import app.net.ExtensionInfo;
import app.net.SipUriParser;

import com.ellazo.PortApplication;
import com.ellazo.androidcontacts.ContactsProvider;
import com.ellazo.javabean.Status;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The presence of the extensions the presence server reports. Entries are keyed by extension
 * number, so "101" and "sip:101@domain" find the same one; an extension without an entry is
 * offline.
 */
public class ContactLookup {

    static final ContactLookup instance = new ContactLookup();

    final Map<String, ExtensionInfo> statuses = new ConcurrentHashMap<>();

    public static ContactLookup getInstance() {
        return instance;
    }

    /**
     * An offline extension loses its entry; otherwise its presence note names its state.
     */
    public void updateStatus(Context context, String uri, Status status) {
        if ("offline".equals(status.getStatus())) {
            clearStatus(uri, context);
        } else {
            statuses.put(SipUriParser.getUriUser(uri), new ExtensionInfo.Builder().setName(status.getPresence_note()).build(context));
        }
    }

    public void clearStatus(String uri, Context context) {
        statuses.remove(SipUriParser.getUriUser(uri));
    }

    public ExtensionInfo getExtension(String uri) {
        return statuses.get(SipUriParser.getUriUser(uri));
    }

    /**
     * The account's own presence; only the default account, the one that registers, has one.
     */
    public ExtensionInfo find(int accountId) {
        Account account = AccountManager.getDefaultAccount(PortApplication.getAppContext());
        return account != null && account.getId() == accountId ? getExtension(account.getUsername()) : null;
    }

    /**
     * The phone's contact with this id, or null.
     */
    public static Contact findById(Context context, int id) {
        return findContact(context, ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts._ID + "=?", "" + id,
                ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME);
    }

    /**
     * One raw entry of the phone's contacts, by its own id, or null.
     */
    public static Contact findLocalById(Context context, int id) {
        return findContact(context, ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts._ID + "=?", "" + id,
                ContactsContract.RawContacts.CONTACT_ID, ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY);
    }

    /**
     * The contact of number in the store of type: the phone's contacts for the system and local
     * types, the PBX phone book for the network type; null elsewhere or when none has the number.
     */
    public static Contact findContact(Context context, ContactType type, String number) {
        if (type == ContactType.CONTACT_TYPE_SYSTEM || type == ContactType.CONTACT_TYPE_LOCAL) {
            return findContact(context, Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                    null, null, ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME);
        }
        if (type == ContactType.CONTACT_TYPE_NETWORK) {
            return findContact(context, DatabaseManager.PbxPhoneColumns.CONTENT_URI, "phonenumber=?", number,
                    "phonecontactid", "displayname");
        }
        return null;
    }

    static Contact findContact(Context context, Uri uri, String selection, String arg, String idColumn, String nameColumn) {
        Cursor cursor = CursorUtils.query(context.getContentResolver(), uri, new String[]{idColumn, nameColumn}, selection,
                arg == null ? null : new String[]{arg}, null);
        Contact contact = null;
        if (CursorUtils.moveToFirst(cursor)) {
            contact = new Contact(cursor.getString(0));
            contact.displayName = cursor.getString(1);
        }
        CursorUtils.close(cursor);
        return contact;
    }

    /**
     * Shows the contact's photo from the phone's contacts in image, hiding the initials in text;
     * null, and the initials stay, when it has none.
     */
    public static Bitmap loadAvatar(Context context, RoundedImageView image, TextView text, Contact contact, String displayName) {
        Bitmap bitmap = null;
        try {
            InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contact.getId())));
            if (in != null) {
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            }
        } catch (Exception e) {
            bitmap = null;
        }
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
            text.setVisibility(View.GONE);
        }
        return bitmap;
    }

    /**
     * Fills contact (by its id) from the phone's contacts: its name, when it has none, and its
     * numbers and SIP addresses. False when the phone has none of them.
     */
    public static boolean loadSystemContact(Context context, Contact contact) {
        return loadContact(context, ContactsContract.Data.CONTENT_URI, contact);
    }

    /**
     * As loadSystemContact, from the local contacts' data.
     */
    public static boolean loadLocalContact(Context context, Contact contact) {
        return loadContact(context, ContactsProvider.DataUris.CONTENT_URI, contact);
    }

    static boolean loadContact(Context context, Uri uri, Contact contact) {
        Cursor cursor = CursorUtils.query(context.getContentResolver(), uri,
                new String[]{ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.DATA1},
                ContactsContract.Data.CONTACT_ID + "=? AND (" + ContactsContract.Data.MIMETYPE + "=? OR "
                        + ContactsContract.Data.MIMETYPE + "=?)",
                new String[]{contact.getId(), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE}, null);
        boolean found = false;
        while (CursorUtils.moveToNext(cursor)) {
            found = true;
            if (TextUtils.isEmpty(contact.displayName)) {
                contact.displayName = cursor.getString(0);
            }
            contact.entries.add(new Contact.ContactEntry(0, null, cursor.getString(1)));
        }
        CursorUtils.close(cursor);
        return found;
    }

    /**
     * The photo of the phone's contact contactId, or null when it has none.
     */
    public static Bitmap loadContactPhoto(Context context, String contactId) {
        try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId)))) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The contact id of the phone's raw contact rawContactId, or -1.
     */
    public static long getSystemContactId(Context context, long rawContactId) {
        Cursor cursor = CursorUtils.query(context.getContentResolver(), ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts.CONTACT_ID}, ContactsContract.RawContacts._ID + "=?",
                new String[]{"" + rawContactId}, null);
        long id = CursorUtils.moveToFirst(cursor) ? cursor.getLong(0) : -1;
        CursorUtils.close(cursor);
        return id;
    }

    /**
     * The local contacts are the phone's, so this is getSystemContactId.
     */
    public static long getLocalContactId(Context context, long rawContactId) {
        return getSystemContactId(context, rawContactId);
    }
}
