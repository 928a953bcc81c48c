package com.ellazo.javabean;

/**
 * The extension_presence event: an extension's new presence note.
 */
public class ExtensionPrecense {

    String extension;
    String presence_note;

    public String getExtension() {
        return extension;
    }

    public String getPresence_note() {
        return presence_note;
    }
}
