/*
 * Resolves the contact behind a stored call record off the main thread and writes the resolved
 * display name and contact type back into that record. doInBackground loads the record and hands
 * it to findByCallRecord, which walks three kinds of source in an order picked by a preference:
 * local sources through findInAllSources, network contacts through findInDatabase, and stored
 * extension profiles. Each search returns a Contact or null, and the first non-null result ends
 * the walk. The preferences that set this order and how network numbers are matched are read
 * through PreferenceStore on every call.
 */
package app.net;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;

import app.phone.model.Contact;
import app.phone.model.ContactLookup;
import app.phone.model.ContactType;
import app.phone.model.CursorUtils;
import app.phone.model.PermissionUtils;
import app.phone.model.PreferenceStore;
import app.phone.model.UserProfile;

import com.ellazo.PortApplication;
import com.ellazo.R;
import com.ellazo.androidcontacts.ContactsProvider;
import com.ellazo.database.CallRecord;
import com.ellazo.database.MessageDatabase;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;

import java.util.Iterator;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Looks up the contact of a call record in the background and stores its display name and type.
 */
public class ContactLookupTask extends AsyncTask {

    /** The invalid id. */
    static int invalidId = -14321;

    /**
     * Maps the priority preference to a search order; values 0 to 5 give the six orderings of the
     * three types, for example 3 gives network, extension, local. Any other value keeps the
     * initial array, which equals case 0.
     */
    static ContactType[] typeOrder(int pref) {
        ContactType[] types = {ContactType.CONTACT_TYPE_EXTENSION, ContactType.CONTACT_TYPE_LOCAL, ContactType.CONTACT_TYPE_NETWORK};
        switch (pref) {
            case 0:
                types = new ContactType[]{ContactType.CONTACT_TYPE_EXTENSION,
                        ContactType.CONTACT_TYPE_LOCAL, ContactType.CONTACT_TYPE_NETWORK};
                break;
            case 1:
                types = new ContactType[]{ContactType.CONTACT_TYPE_EXTENSION, ContactType.CONTACT_TYPE_NETWORK, ContactType.CONTACT_TYPE_LOCAL};
                break;
            case 2:
                types = new ContactType[]{ContactType.CONTACT_TYPE_NETWORK, ContactType.CONTACT_TYPE_LOCAL, ContactType.CONTACT_TYPE_EXTENSION};
                break;
            case 3:
                types = new ContactType[]{ContactType.CONTACT_TYPE_NETWORK, ContactType.CONTACT_TYPE_EXTENSION, ContactType.CONTACT_TYPE_LOCAL};
                break;
            case 4:
                types = new ContactType[]{ContactType.CONTACT_TYPE_LOCAL, ContactType.CONTACT_TYPE_NETWORK, ContactType.CONTACT_TYPE_EXTENSION};
                break;
            case 5:
                types = new ContactType[]{ContactType.CONTACT_TYPE_LOCAL, ContactType.CONTACT_TYPE_EXTENSION, ContactType.CONTACT_TYPE_NETWORK};
                break;
        }
        return types;
    }

    /**
     * Checks the contact the record is already linked to: it is loaded by its stored id and
     * returned only if one of its entries matches the remote user. Null comes back when the id
     * does not parse to a positive number, when the type is neither system nor local, when loading
     * is not complete, or when no entry matches.
     */
    private Contact findLocalMatch(Context context, String user, String contact_id, ContactType type) {

        Contact contact;
        boolean found = false;
        long longId = StringUtils.toLong(contact_id, -1);
        if (longId > 0
                && (type == ContactType.CONTACT_TYPE_SYSTEM
                || type == ContactType.CONTACT_TYPE_LOCAL)) {

            String newUser = "";
            user = SipUriParser.getUriUser(user);
            if (user.startsWith("+")) {
                String foundCountryPrefix = CountryCodeHelper.findCountryCode(context, user.substring(1));
                if (foundCountryPrefix != null) {
                    // Skips the "+" and the prefix: with user "+4930123" and a found prefix "49",
                    // localNumber is "30123" and newUser becomes ((\+49)|(49))?30123.
                    String localNumber = user.substring(foundCountryPrefix.length() + 1);
                    newUser = "((\\+" + foundCountryPrefix + ")|(" + foundCountryPrefix + "))?";
                    newUser += localNumber;
                }
            }

            contact = new Contact(contact_id);
            boolean complete = false;
            // System contacts are only read with WRITE_CONTACTS granted; without it the method
            // returns null before any entry is compared.
            if (type == ContactType.CONTACT_TYPE_SYSTEM) {
                if (PermissionUtils.isGranted(context, "android.permission.WRITE_CONTACTS")) {
                    complete = ContactLookup.loadSystemContact(context, contact);
                } else {
                    return null;
                }
            } else if (type == ContactType.CONTACT_TYPE_LOCAL) {
                complete = ContactLookup.loadLocalContact(context, contact);
            }

            if (complete) {
                // An entry matches when its value contains the user text, or when the entry value,
                // compiled as a regular expression, fully matches newUser; the first match stops
                // the scan.
                Iterator<?> iterator = contact.getEntries().iterator();
                while (iterator.hasNext()) {
                    Object entryObject = iterator.next();
                    if (entryObject != null
                            && entryObject instanceof Contact.ContactEntry) {
                        Contact.ContactEntry entry = (Contact.ContactEntry) entryObject;
                        if (!TextUtils.isEmpty(entry.getValue())) {
                            Pattern p = null;
                            try {
                                p = Pattern.compile(entry.getValue());
                            } catch (PatternSyntaxException e) {
                                // an entry that is no valid pattern is only compared as text
                            }
                            if (entry.getValue().contains(user)
                                    || (p != null && p.matcher(newUser).matches())) {
                                found = true;
                                break;
                            }
                        }
                    }
                }
            }
            return found ? contact : null;
        }
        return null;
    }


    /**
     * Confirms the network contact stored under contact_id for the given account by comparing its
     * entries with the remote user. Match type 1 needs an entry equal to the user ignoring case;
     * type 2 needs an entry ending with the user's last matchLen characters. Null comes back for
     * any type other than network, for an empty user part, or when the stored contact is missing
     * or no entry matches.
     */
    private Contact findNetworkMatch(Context context, String user, String contact_id, ContactType type, int accountId) {

        Contact contact;
        boolean found = false;
        int matchType = PreferenceStore.getInstance().getInt(context, "9348qnjkdfs", context.getResources().getInteger(R.integer.prefrence_displayname_matchlen_default));
        user = SipUriParser.getUriUser(user);
        // Match type 0 turns this check off and returns null before any database access.
        if (type == ContactType.CONTACT_TYPE_NETWORK
                && matchType != 0 && !TextUtils.isEmpty(user)) {

            int matchLen = PreferenceStore.getInstance().getInt(context, "213498ewrih", context.getResources().getInteger(R.integer.prefrence_displayname_matchlen_default));

            // Type 2 trims the user to its tail: with matchLen 7, "00491701234567" becomes
            // "1234567", which then matches an entry "+491701234567" through endsWith. A user no
            // longer than matchLen is compared whole.
            if (matchType == 2 && matchLen > 0) {
                if (user.length() > matchLen) {
                    user = user.substring(user.length() - matchLen);
                }
            }

            // The contact is fetched by its stored id, not searched by number; the entry loop only
            // confirms it.
            contact = MessageDatabase.getNetworkContact(context, contact_id, accountId);

            if (contact != null) {
                Iterator<?> iterator = contact.getEntries().iterator();
                while (iterator.hasNext()) {
                    Object entryObject = iterator.next();
                    if (entryObject != null
                            && entryObject instanceof Contact.ContactEntry) {
                        Contact.ContactEntry entry = (Contact.ContactEntry) entryObject;
                        if (!TextUtils.isEmpty(entry.getValue())) {
                            if ((matchType == 1 && entry.getValue().equalsIgnoreCase(user))
                                    || (matchType == 2 && entry.getValue().endsWith(user))) {
                                found = true;
                                break;
                            }
                        }
                    }
                }
            }
            return found ? contact : null;
        }
        return null;
    }


    /**
     * Finds the contact of a call record, searching the contact sources in the order set in the preferences.
     *
     * @param context    the context
     * @param callRecord the call record
     * @return the contact, or null if none was found
     */
    private Contact findByCallRecord(Context context, CallRecord callRecord) {

        Contact contact = null;

        if (callRecord != null) {
            // Read on every lookup, so a changed priority applies to the next record looked up.
            int synPriorityId = PreferenceStore.getInstance().getInt(context, "94kfy7nds", context.getResources().getInteger(R.integer.prefrence_displayname_synpriority_default));
            String displayName = callRecord.getDisplayName();
            String user = callRecord.getRemoteUri();
            String number = SipUriParser.getUriUser(user);
            String domain = SipUriParser.getUriDomain(user);
            String contactId = callRecord.getContactId();
            // The record's stored type is passed on, so the link kept in the record is tried first
            // inside the local and network searches.
            ContactType contactType = callRecord.getContactType();

            // Prioritised Order from preference
            ContactType[] types = typeOrder(synPriorityId);
            // The loop stops at the first non-null contact; with order extension, local, network,
            // a stored profile for the number means the local and network sources are never
            // queried.
            for (ContactType type : types) {
                if ( type == ContactType.CONTACT_TYPE_LOCAL) {
                    // The remote URI is passed both as user and as display name, so a phone lookup
                    // or SIP lookup row without a name labels the contact with the URI.
                    contact = findInAllSources(context, user, user, contactId, contactType);
                }
                else if ( type == ContactType.CONTACT_TYPE_NETWORK) {
                    contact = findInDatabase(context, user, contactId, contactType);
                }
                else if ( type == ContactType.CONTACT_TYPE_EXTENSION) {
                    // Extension profiles are stored per number and domain. A stored profile
                    // becomes the result at once even when it is old; a refresh is only handed to
                    // the sender, and nothing from that dispatch is read back by this method.
                    boolean doQuery = false;
                    UserProfile profile = MessageDatabase.getUserProfile(context, number, domain);
                    if ( profile != null ) {
                        contact = Contact.fromUserProfile(profile, displayName);
                        // query again when the stored profile is older than five minutes
                        doQuery = System.currentTimeMillis() - profile.getOrder() > 300000L;
                    }
                    else {
                        doQuery = true;
                    }
                    // Numbers starting with "*" are never sent for a refresh, and nothing is sent
                    // when getExtensionSync returns null.
                    if (doQuery && !number.startsWith("*")) {
                        AbstractSender s = ComponentRegistry.getExtensionSync();
                        if ( s != null) {
                            s.dispatch(number, domain);
                        }
                    }
                }

                // found a match, stop searching
                if ( contact != null)
                    break;
            }
        }
        return contact;
    }


    /**
     * Looks the user up through the app provider's lookup URI, with the user appended as a path
     * and sip=true. Only the first row counts: its contact id and, when not empty, its display
     * name, which otherwise falls back to name. The contact is typed local and filled by
     * loadLocalContact.
     */
    private Contact findBySipUri(Context context, String user, String name) {

        Contact contact = null;
        String contactId;
        ContentResolver contentResolver = context.getContentResolver();
        Uri lookupUri = ContactsProvider.LookupUris.CONTENT_URI.buildUpon()
                .appendPath(user)
                .appendQueryParameter("sip", "true").build();

        Cursor cursor = CursorUtils.query(contentResolver, lookupUri, null, null, null, null);
        if (CursorUtils.moveToNext(cursor)) {
            contactId = cursor.getString(CursorUtils
                    .getColumnIndex(cursor, "contact_id"));
            String foundName = cursor.getString(CursorUtils.getColumnIndex(cursor, "display_name"));
            if (!TextUtils.isEmpty(foundName)) {
                name = foundName;
            }

            contact = new Contact(contactId, name);
            contact.setType(ContactType.CONTACT_TYPE_LOCAL);
            ContactLookup.loadLocalContact(context, contact);
        }
        CursorUtils.close(cursor);
        return contact;
    }

    /**
     * Searches the app provider's data rows for a SIP address or phone number like the user, then
     * scores each row against regular expressions that need more or fewer URI parts. The SQL LIKE
     * pattern only narrows the rows; the regular expressions decide. The winning raw contact id is
     * mapped to a local contact, loaded and typed local. Null comes back for an empty user, for
     * user text that does not compile as a regular expression, or when no row matches.
     */
    private Contact findByNumberPattern(Context context, String user, String name) {

        Contact contact = null;
        String contactId = null;
        String uri, scheme, number, domain, port, phoneNumber;
        ContentResolver contentResolver = context.getContentResolver();

        if (TextUtils.isEmpty(user)) {
            return null;
        }

        // A SIP URI is split into scheme, user, domain and port; anything else is treated as a
        // bare number with no other parts.
        if (SipUriParser.isSipUri(user)) {
            scheme = SipUriParser.getUriScheme(user);
            number = SipUriParser.getUriUser(user);
            domain = SipUriParser.getUriDomain(user);
            port = SipUriParser.getUriPort(user);
        } else {
            scheme = null;
            number = user;
            domain = null;
            port = null;
        }

        // number becomes the LIKE pattern, phoneNumber the regular expression
        phoneNumber = number;
        // Numbers longer than two characters get a "%" between every pair of characters, so
        // "12345" becomes "1%2%3%4%5" and, wrapped in "%" below, also matches stored text such as
        // "1 23-45".
        if (number.length() > 2) {
            String regex = number.substring(0, 1);
            for (int count = 1; count < number.length(); count++) {
                regex += "%";
                regex += number.charAt(count);
            }
            number = regex;
        }

        // A leading "+" with a known country code replaces both forms: number becomes the local
        // part without wildcards, and phoneNumber accepts the prefix with or without "+". With
        // "+4930123" and prefix "49", the LIKE text is "%30123%".
        if (phoneNumber.startsWith("+")) {
            String foundCountryPrefix = CountryCodeHelper.findCountryCode(context, phoneNumber.substring(1));
            if (foundCountryPrefix != null) {
                number = phoneNumber.substring(foundCountryPrefix.length() + 1);
                phoneNumber = "((\\+" + foundCountryPrefix + ")|(" + foundCountryPrefix + "))?";
                phoneNumber += number;
            }
        }

        uri = "%" + number + "%";
        // For both mime types data1 holds the stored address or number.
        String mainSelection = "data1 like ? AND (mimetype=? OR mimetype=?)";

        String[] selectionArgs = {uri, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};

        int level;
        Pattern p, p2, p3, p4, p5 = null;
        try {
            // p accepts the number alone behind an optional scheme such as sip:, sips: or tel:; p2
            // adds the domain and p3 domain and port; p4 and p5 start with the record's own
            // scheme.
            p = Pattern.compile("(^((sip|tel)+(s)?+:))?" + phoneNumber + "$", Pattern.CASE_INSENSITIVE);
            p2 = Pattern.compile("(^((sip|tel)+(s)?+:))?" + phoneNumber + "@" + domain + "$", Pattern.CASE_INSENSITIVE);
            p3 = Pattern.compile("(^((sip|tel)+(s)?+:))?" + phoneNumber + "@" + domain + ":" + port + "$", Pattern.CASE_INSENSITIVE);
            p4 = Pattern.compile("^" + scheme + phoneNumber + "@" + domain + "$", Pattern.CASE_INSENSITIVE);

            String matchPattern = "^";
            matchPattern += scheme;
            matchPattern += ":";
            matchPattern += phoneNumber;
            matchPattern += "@";
            matchPattern += domain;
            matchPattern += ":";
            matchPattern += port;
            matchPattern += "$";
            p5 = Pattern.compile(matchPattern, Pattern.CASE_INSENSITIVE);
            // level grows with each missing part: 1 for no scheme, 4 for no domain, 2 for no port.
            // A bare number scores 17, a URI with scheme, domain and port scores 10, and one with
            // scheme and domain but no port scores 12.
            level = 10 + (TextUtils.isEmpty(scheme) ? 1 : 0) + (TextUtils.isEmpty(domain) ? 4 : 0) + (TextUtils.isEmpty(port) ? 2 : 0);
        } catch (PatternSyntaxException e) {
            return null;
        }

        int bestLevel = 0;

        Cursor cursor = CursorUtils.query(contentResolver, ContactsProvider.DataUris.CONTENT_URI, null,
                mainSelection, selectionArgs, null);
        // Each row is checked from level 17 down. A match with the pattern that belongs to the
        // computed level ends the scan with that row; a match at a lower pattern only records that
        // level. A later row replaces the kept one only with a strictly higher level, so among
        // equal levels the first row wins.
        while (CursorUtils.moveToNext(cursor)) {

            boolean isPhoneNumber = false;
            int currentLevel = 0;
            String raw_contact_id = cursor.getString(CursorUtils.getColumnIndex(cursor, "raw_contact_id"));
            String address = cursor.getString(CursorUtils.getColumnIndex(cursor, "data1"));
            String mimeType = cursor.getString(CursorUtils.getColumnIndex(cursor, "mimetype"));
            String temp = address;
            // Phone rows are also tried with spaces and dashes removed, while temp keeps the
            // stored text; SIP rows use only the stored text.
            String tel = address.replace(" ", "").replace("-", "");
            if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                isPhoneNumber = true;
                address = tel;
            }

            if (level >= 17
                    && p5 != null
                    && (p5.matcher(temp).matches() || (isPhoneNumber && p5
                    .matcher(address).matches()))) {
                if (level == 17) {
                    contactId = raw_contact_id;
                    break;
                }
                currentLevel = 17;
            }
            if (level >= 16
                    && p3 != null
                    && (p3.matcher(temp).matches() || (isPhoneNumber && p3
                    .matcher(address).matches()))) {
                if (level == 16) {
                    contactId = raw_contact_id;
                    break;
                }
                currentLevel = 16;
            }
            // p4 is never null once compiled, so at level 15 and up the p2 and p branches are
            // skipped; level 14 uses only p2 and levels 10 to 13 only p. Levels 11 to 13 have no
            // break of their own, so a p match there is kept as level 10 and the scan goes on.
            if (level >= 15
                    && p4 != null) {
                if (p4.matcher(temp).matches() || (isPhoneNumber && p4
                        .matcher(address).matches())) {
                    if (level == 15) {
                        contactId = raw_contact_id;
                        break;
                    }
                    currentLevel = 15;
                }
            } else if (level >= 14
                    && p2 != null) {
                if (p2.matcher(temp).matches() || (isPhoneNumber && p2
                        .matcher(address).matches())) {
                    if (level == 14) {
                        contactId = raw_contact_id;
                        break;
                    }
                    currentLevel = 14;
                }
            } else if (level >= 10 && p != null
                    && (p.matcher(temp).matches() || (isPhoneNumber && p.matcher(address).matches()))) {
                if (level == 10) {
                    contactId = raw_contact_id;
                    break;
                }
                currentLevel = 10;

            }

            if (currentLevel > bestLevel) {
                bestLevel = currentLevel;
                contactId = raw_contact_id;
            }
        }
        CursorUtils.close(cursor);

        // contactId holds a raw contact id from the cursor, which getLocalContactId maps to the id
        // the contact is loaded by. Only an id that parses to a positive number leads to a
        // contact.
        long contact_id = StringUtils.toLong(contactId, -1);
        if (contact_id > 0) {
            contactId = "" + ContactLookup.getLocalContactId(context, contact_id);
            contact = new Contact(contactId);
            contact.setType(ContactType.CONTACT_TYPE_LOCAL);
            ContactLookup.loadLocalContact(context, contact);
        }
        return contact;
    }

    /**
     * Tries the local sources in a fixed order and returns the first hit: the contact linked in
     * the record, the system phone lookup, the system data table, then the app provider by SIP
     * lookup and by number pattern. The phone lookup and data table steps need WRITE_CONTACTS and
     * give null without it.
     */
    private Contact findInAllSources(Context context, String user, String displayName, String contact_id, ContactType type) {

        Contact contact = findLocalMatch(context, user, contact_id, type);

        if ( contact == null) {
            contact = findInPhoneLookup(context, user, displayName);
        }
        if ( contact == null) {
            contact = findInDataTable(context, user, displayName);
        }
        if ( contact == null) {
            contact = findBySipUri(context, user, displayName);
            if (contact == null) {
                contact = findByNumberPattern(context, user, displayName);
            }
        }
        return contact;
    }

    /**
     * Finds a network contact for the default account; match type 0 disables it and a missing
     * default account gives null. A record already linked to a network contact is first confirmed
     * with findNetworkMatch; otherwise the number is searched, whole with the flag true for type
     * 1, or as its last matchLen characters with false for type 2.
     */
    private Contact findInDatabase(Context context, String user, String contact_id, ContactType type) {

        Contact contact = null;
        int matchLen = PreferenceStore.getInstance().getInt(context, "213498ewrih", context.getResources().getInteger(R.integer.prefrence_displayname_matchlen_default));
        int matchType = PreferenceStore.getInstance().getInt(context, "9348qnjkdfs", context.getResources().getInteger(R.integer.prefrence_displayname_matchtype_default));

        if ( matchType != 0) {
            String number = SipUriParser.getUriUser(user);
            Account account = AccountManager.getDefaultAccount(context);
            if (type == ContactType.CONTACT_TYPE_NETWORK && account != null) {
                contact = findNetworkMatch(context, user, contact_id, type,
                        account.getId());
            }

            if (contact == null && account != null) {
                switch (matchType) {
                    case 1:
                        contact = MessageDatabase.findNetworkContact(context, number, true,
                                account.getId());
                        break;

                    case 2:
                        // matchStartIndex stays 0 when the number is not longer than matchLen;
                        // with matchLen 6, "0123456789" is searched as "456789".
                        int matchStartIndex = 0;
                        if (number.length() > matchLen)
                            matchStartIndex = number.length() - matchLen;
                        contact = MessageDatabase.findNetworkContact(context,
                                number.substring(matchStartIndex), false,
                                account.getId());
                        break;
                    default:
                        break;
                }
            }
        }
        return contact;
    }

    /**
     * Asks the system PhoneLookup filter URI; sip=true marks the appended user as a SIP address,
     * and the enterprise variant also covers work profile contacts. Only the first row is used,
     * its display name replacing displayName when not empty, and the contact is typed system and
     * filled by loadSystemContact.
     */
    private Contact findInPhoneLookup(Context context, String user, String displayName) {

        Contact contact = null;
        String contactId;
        boolean hasContactsPermission = PermissionUtils.isGranted(context, "android.permission.WRITE_CONTACTS");
        if ( hasContactsPermission ) {
            ContentResolver contentResolver = context.getContentResolver();
            Uri lookupUri = ContactsContract.PhoneLookup.ENTERPRISE_CONTENT_FILTER_URI.buildUpon().
                    appendPath(user).appendQueryParameter("sip", "true").build();

            Cursor cursor = CursorUtils.query(contentResolver, lookupUri, null, null,
                    null, null);
            if (CursorUtils.moveToNext(cursor)) {
                contactId = cursor.getString(CursorUtils.getColumnIndex(cursor, "contact_id"));
                String foundName = cursor.getString(CursorUtils.getColumnIndex(cursor, "display_name"));
                if (!TextUtils.isEmpty(foundName)) {
                    displayName = foundName;
                }

                contact = new Contact(contactId, displayName);
                contact.setType(ContactType.CONTACT_TYPE_SYSTEM);
                ContactLookup.loadSystemContact(context, contact);
            }
            CursorUtils.close(cursor);
        }
        return contact;
    }

    /**
     * Runs the same search as findByNumberPattern, but on the system ContactsContract.Data table
     * and only with WRITE_CONTACTS granted; the winning raw contact id is mapped with
     * getSystemContactId and the contact is typed system.
     */
    private Contact findInDataTable(Context context, String user, String name) {

        Contact contact;
        if ( !PermissionUtils.isGranted(context, "android.permission.WRITE_CONTACTS"))
            return null;

        String contactId = null;

        String uri, scheme, number, domain, port, phoneNumber;
        ContentResolver contentResolver = context.getContentResolver();

        if (TextUtils.isEmpty(user)) {
            return null;
        }

        if (SipUriParser.isSipUri(user)) {
            scheme = SipUriParser.getUriScheme(user);
            number = SipUriParser.getUriUser(user);
            domain = SipUriParser.getUriDomain(user);
            port = SipUriParser.getUriPort(user);
        } else {
            scheme = null;
            number = user;
            domain = null;
            port = null;
        }

        // number becomes the LIKE pattern, phoneNumber the regular expression
        phoneNumber = number;
        // Same wildcard form: "987" becomes "9%8%7", while a number of one or two characters stays
        // as it is.
        if (number.length() > 2) {
            String regex = number.substring(0, 1);
            for (int count = 1; count < number.length(); count++) {
                regex += "%";
                regex += number.charAt(count);
            }
            number = regex;
        }

        if (phoneNumber.startsWith("+")) {
            String foundCountryPrefix = CountryCodeHelper.findCountryCode(context, phoneNumber.substring(1));
            if (foundCountryPrefix != null) {
                number = phoneNumber.substring(foundCountryPrefix.length() + 1);
                phoneNumber = "((\\+" + foundCountryPrefix + ")|(" + foundCountryPrefix + "))?";
                phoneNumber += number;
            }
        }

        uri = "%" + number + "%";
        String mainSelection = "data1 like ? AND (mimetype=? OR mimetype=?)";

        String[] selectionArgs = {uri, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};

        int level;
        Pattern p, p2, p3, p4, p5 = null;
        try {
            p = Pattern.compile("(^((sip|tel)+(s)?+:))?" + phoneNumber + "$", Pattern.CASE_INSENSITIVE);
            p2 = Pattern.compile("(^((sip|tel)+(s)?+:))?" + phoneNumber + "@" + domain + "$", Pattern.CASE_INSENSITIVE);
            p3 = Pattern.compile("(^((sip|tel)+(s)?+:))?" + phoneNumber + "@" + domain + ":" + port + "$", Pattern.CASE_INSENSITIVE);
            p4 = Pattern.compile("^" + scheme + phoneNumber + "@" + domain + "$", Pattern.CASE_INSENSITIVE);

            String matchPattern = "^";
            matchPattern += scheme;
            matchPattern += ":";
            matchPattern += phoneNumber;
            matchPattern += "@";
            matchPattern += domain;
            matchPattern += ":";
            matchPattern += port;
            matchPattern += "$";
            p5 = Pattern.compile(matchPattern, Pattern.CASE_INSENSITIVE);
            // Example: no scheme and no port but a domain scores 10 + 1 + 2 = 13, so only p is
            // tried; a match is kept as level 10 and the scan goes on.
            level = 10 + (TextUtils.isEmpty(scheme) ? 1 : 0) + (TextUtils.isEmpty(domain) ? 4 : 0) + (TextUtils.isEmpty(port) ? 2 : 0);
        } catch (PatternSyntaxException e) {
            return null;
        }

        int bestLevel = 0;
        Cursor cursor = CursorUtils.query(contentResolver, ContactsContract.Data.CONTENT_URI, null,
                mainSelection, selectionArgs, null);
        while (CursorUtils.moveToNext(cursor)) {

            boolean isPhoneNumber = false;
            int currentLevel = 0;
            String raw_contact_id = cursor.getString(CursorUtils.getColumnIndex(cursor, "raw_contact_id"));
            String address = cursor.getString(CursorUtils.getColumnIndex(cursor, "data1"));
            String mimeType = cursor.getString(CursorUtils.getColumnIndex(cursor, "mimetype"));
            String temp = address;
            String tel = address.replace(" ", "").replace("-", "");
            if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                isPhoneNumber = true;
                address = tel;
            }

            if (level >= 17
                    && p5 != null
                    && (p5.matcher(temp).matches() || (isPhoneNumber && p5
                    .matcher(address).matches()))) {
                if (level == 17) {
                    contactId = raw_contact_id;
                    break;
                }
                currentLevel = 17;
            }
            if (level >= 16
                    && p3 != null
                    && (p3.matcher(temp).matches() || (isPhoneNumber && p3
                    .matcher(address).matches()))) {
                if (level == 16) {
                    contactId = raw_contact_id;
                    break;
                }
                currentLevel = 16;
            }
            if (level >= 15
                    && p4 != null) {
                if (p4.matcher(temp).matches() || (isPhoneNumber && p4
                        .matcher(address).matches())) {
                    if (level == 15) {
                        contactId = raw_contact_id;
                        break;
                    }
                    currentLevel = 15;
                }
            } else if (level >= 14
                    && p2 != null) {
                if (p2.matcher(temp).matches() || (isPhoneNumber && p2
                        .matcher(address).matches())) {
                    if (level == 14) {
                        contactId = raw_contact_id;
                        break;
                    }
                    currentLevel = 14;
                }
            } else if (level >= 10 && p != null
                    && (p.matcher(temp).matches() || (isPhoneNumber && p.matcher(address).matches()))) {
                if (level == 10) {
                    contactId = raw_contact_id;
                    break;
                }
                currentLevel = 10;

            }

            if (currentLevel > bestLevel) {
                bestLevel = currentLevel;
                contactId = raw_contact_id;
            }
        }
        CursorUtils.close(cursor);

        long idNumber = StringUtils.toLong(contactId, -1);

        // Without a row whose id parses to a positive number, the method returns null.
        if (StringUtils.toLong(contactId, -1) > 0) {
            contactId = "" + ContactLookup.getSystemContactId(context, idNumber);
            contact = new Contact(contactId);
            contact.setType(ContactType.CONTACT_TYPE_SYSTEM);
            ContactLookup.loadSystemContact(context, contact);
        }
        else
            contact = null;
        return contact;
    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
     */
    @Override
    protected Object doInBackground(Object[] params) {

        // params must hold a Context, an Integer record id and a String user, in that order; a
        // missing or wrongly typed entry keeps its default, and then nothing is looked up. The
        // user string is only checked for null; the search reads the remote URI stored in the
        // record.
        Integer recordId = invalidId;
        Contact contact = null;
        Context context = null;
        String displayName = "";
        String user = null;
        ContactType contactType = ContactType.NONE;

        if (params != null && params.length >= 3) {
            Object param = params[0];
            context = param instanceof Context ? (Context) param : null;
            param = params[1];
            recordId = param instanceof Integer ? (Integer) param : invalidId;
            param = params[2];
            user = param instanceof String ? (String) param : null;
        }

        if (recordId == null) {
            PortApplication.getInstance().log("RemoteRecord", "RemoteRecord");
        }

        if (context != null && recordId != null && recordId != invalidId
                && user != null) {
            // When no record is loaded for the id, nothing is written.
            CallRecord callRecord = CallRecord.load(context.getContentResolver(), recordId);
            if (callRecord != null) {
                contact = findByCallRecord(context, callRecord);
                // A found contact supplies both name and type, so the record takes the type of
                // whichever source matched.
                if (contact != null) {
                    displayName = contact.getDisplayName();
                    contactType = contact.getType();
                } else {
                    displayName = callRecord.getDisplayName();
                    contactType = callRecord.getContactType();
                }

                // Every loaded record is written back, also when nothing was found. In that case
                // the record keeps its own name and type.
                CallRecord.updateContact(context.getContentResolver(), callRecord.getId(),
                        displayName, contactType);
            }
        }

        // The task's result is always null; the lookup result is kept in the call record instead.
        return null;
    }
}
