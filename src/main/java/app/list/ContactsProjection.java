package app.list;

import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Columns of the system phone rows the contact lists read by position: 1 contact id, 2 name,
 * 5 number.
 */
public class ContactsProjection {
    public static final String[] PROJECTION = {
        Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.TYPE, Phone.LABEL, Phone.NUMBER, Phone.PHOTO_ID
    };
}
