package com.ellazo.javabean;

/**
 * An addition stored for a contact in the cextension table (its content is the bean's JSON);
 * ExTensionType names the kind by ordinal.
 */
public class ContactSubExtension {

    public enum ExTensionType {
        GUARD
    }
}
