package app.phone.model;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A person the app found for a number (system, local, network contact or extension). id is the
 * contact's id in its own store, when it has one.
 */
public class Contact {
    String id;
    String displayName;
    ContactType type = ContactType.NONE;
    /** The PBX's entry of a network contact, null for the others. */
    JSONObject json;
    final List<ContactEntry> entries = new ArrayList<>();

    public Contact(String id) {
        this.id = id;
    }

    public Contact(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    /**
     * A contact of the PBX's phone book: id, display_name (else first_name and last_name) and
     * phones [{type, type_name, number}]; null without an id.
     */
    public static Contact fromJson(JSONObject json) {
        String id = json.optString("id");
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        String name = json.optString("display_name");
        if (TextUtils.isEmpty(name)) {
            name = (json.optString("first_name") + " " + json.optString("last_name")).trim();
        }
        Contact contact = new Contact(id, name);
        contact.type = ContactType.CONTACT_TYPE_NETWORK;
        contact.json = json;
        JSONArray phones = json.optJSONArray("phones");
        for (int i = 0; phones != null && i < phones.length(); i++) {
            JSONObject phone = phones.optJSONObject(i);
            if (phone != null) {
                contact.entries.add(new ContactEntry(phone.optInt("type"), phone.optString("type_name"), phone.optString("number")));
            }
        }
        return contact;
    }

    /**
     * An extension's contact from its stored profile; displayName stands in when the profile has
     * no name.
     */
    public static Contact fromUserProfile(UserProfile profile, String displayName) {
        Contact contact = new Contact(profile.getId());
        contact.displayName = TextUtils.isEmpty(profile.getDisplayName()) ? displayName : profile.getDisplayName();
        contact.type = ContactType.CONTACT_TYPE_EXTENSION;
        return contact;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The key of a PBX phone book entry: its id.
     */
    public String getKey() {
        return id;
    }

    public ContactType getType() {
        return type;
    }

    public void setType(ContactType type) {
        this.type = type;
    }

    public JSONObject getJson() {
        return json;
    }

    /**
     * The contact's numbers and addresses.
     */
    public List<ContactEntry> getEntries() {
        return entries;
    }

    /**
     * One number or address of a contact, with its type as its store gives it.
     */
    public static class ContactEntry {
        final int type;
        final String typeName;
        final String value;

        public ContactEntry(int type, String typeName, String value) {
            this.type = type;
            this.typeName = typeName;
            this.value = value;
        }

        public int getType() {
            return type;
        }

        public String getTypeName() {
            return typeName;
        }

        public String getValue() {
            return value;
        }
    }
}
