package app.phone.model;

import android.text.TextUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of the PBX's phone book with the contacts fetched into it so far. count is the number of
 * contacts it holds; the sync pages the members from it.
 */
public class ContactGroup {
    /** Id of the group that takes the contacts of no group. */
    public static final String ROOT_ID = "#";

    final String id;
    final String name;
    final String description;
    int count;
    final List<Contact> contacts = new ArrayList<>();

    public ContactGroup(String id, String name, int count, String description) {
        this.id = id;
        this.name = name;
        this.count = count;
        this.description = description;
    }

    /**
     * A group as the PBX lists it: id, name, description and count; null without an id.
     */
    public static ContactGroup fromJson(JSONObject json) {
        String id = json.optString("id");
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        return new ContactGroup(id, json.optString("name"), json.optInt("count"), json.optString("description"));
    }

    public void addContact(Contact contact) {
        contacts.add(contact);
        count = contacts.size();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public List<Contact> getContacts() {
        return contacts;
    }
}
