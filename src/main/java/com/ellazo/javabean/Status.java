package com.ellazo.javabean;

/**
 * One extension's entry in an extension_status event: its state ("online", "push_online",
 * "offline"), presence note and call status.
 */
public class Status {

    String extension;
    String status;
    String presence_note;
    String call_status;

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getStatus() {
        return status;
    }

    public String getPresence_note() {
        return presence_note;
    }

    public void setPresence_note(String presence_note) {
        this.presence_note = presence_note;
    }

    public void setCall_status(String call_status) {
        this.call_status = call_status;
    }
}
