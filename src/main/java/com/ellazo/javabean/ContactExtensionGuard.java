package com.ellazo.javabean;

/**
 * A door guard extension's passwords: the door password opens the door on a call to it, the
 * visitor password on a call from it.
 */
public class ContactExtensionGuard extends ContactSubExtension {

    String door_pwd;
    String visitor_pwd;

    public String getDoorPwd() {
        return door_pwd;
    }

    public String getVisitorPwd() {
        return visitor_pwd;
    }
}
