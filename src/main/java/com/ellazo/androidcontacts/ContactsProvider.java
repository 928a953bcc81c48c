package com.ellazo.androidcontacts;

import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Where the local contacts are looked up. The local contacts are the phone's own (those
 * ContactLookup reads by raw contact), so these are the Android contacts provider's URIs: a lookup
 * by number or SIP address (the address appended as a path segment) and the data rows.
 */
public class ContactsProvider {

    public static final class LookupUris {
        public static final Uri CONTENT_URI = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
    }

    public static final class DataUris {
        public static final Uri CONTENT_URI = ContactsContract.Data.CONTENT_URI;
    }
}
