package app.item;

import app.phone.model.ContactType;

/**
 * The contact a list row stands for; pickers return it.
 */
public class ContactInfo {
    public final String id;
    public final String name;
    public final ContactType type;
    public final String number;

    public ContactInfo(String id, String name, ContactType type, String number) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.number = number;
    }
}
