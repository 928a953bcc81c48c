/*
 * Copies the PBX login out of one tpaccount row into a plain value object whose getters return
 * only what was copied.
 */
package app.phone.model;

import android.database.Cursor;

/**
 * The PBX web login of the tpaccount table: host, user name and password.
 */
public class DeviceInfo {

    String host;
    String username;
    String password;

    /**
     * The cursor must already be on a row that has the userdomain, username and userpwd columns.
     */
    public static DeviceInfo fromCursor(Cursor c) {
        DeviceInfo info = new DeviceInfo();
        info.host = c.getString(CursorUtils.getColumnIndex(c, "userdomain"));
        info.username = c.getString(CursorUtils.getColumnIndex(c, "username"));
        info.password = c.getString(CursorUtils.getColumnIndex(c, "userpwd"));
        return info;
    }

    public String getHost() {
        return host;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
