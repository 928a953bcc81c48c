package app.phone.model;

/**
 * Where a call or conversation partner was found. The ordinal is what remote.rcontact_type and the
 * number picker's contacttype extra store, so the order must stay.
 */
public enum ContactType {
    NONE,
    CONTACT_TYPE_SYSTEM,
    CONTACT_TYPE_LOCAL,
    CONTACT_TYPE_NETWORK,
    CONTACT_TYPE_EXTENSION;

    /**
     * NONE for a value that names no type.
     */
    public static ContactType fromValue(int value) {
        return value >= 0 && value < values().length ? values()[value] : NONE;
    }
}
