/*
 * Rebuilds a user profile from JSON text stored in a database row and derives the name and
 * initials shown for it. fromCursor hands the row's JSON and version to parseJson, which picks the
 * v12 or v16 reader, and getInitials relies on getDisplayName. order is set only through setOrder.
 */
package app.phone.model;

import android.database.Cursor;
import android.text.TextUtils;
import android.widget.Checkable;

import app.net.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile extends BaseModel implements Checkable {
    String email;
    String extensionNumber;
    String name;
    String lastName;
    String id;
    String status;
    String userAgent;
    String displayName;
    String avatar;
    long order;

    /**
     * Takes the JSON text from the extJContent column and the version from the version column of
     * the cursor's current row.
     */
    public static UserProfile fromCursor(Cursor cursor) {
        String rawJSonString = cursor.getString(CursorUtils.getColumnIndex(cursor, "extJContent"));
        int clientVersion = cursor.getInt(CursorUtils.getColumnIndex(cursor, "version"));
        return parseJson(rawJSonString, clientVersion);
    }

    /**
     * Returns null for malformed JSON, for any version other than 12 or 16, and when the chosen
     * reader finds a key missing.
     */
    public static UserProfile parseJson(String rawJSonString, int clientVersion) {
        JSONObject json = null;
        UserProfile userProfile = null;
        try {
            json = new JSONObject(rawJSonString);
            if (clientVersion == 12) {
                userProfile = fromJsonV12(json);
            } else if (clientVersion == 16) {
                userProfile = fromJsonV16(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userProfile;
    }

    /**
     * Version 12 rows carry separate first and last names plus status and user agent, but no
     * display name or avatar, so those stay null.
     */
    public static UserProfile fromJsonV12(JSONObject json) {
        UserProfile userProfile = new UserProfile();
        try {
            userProfile.email = json.getString("email");
            userProfile.extensionNumber = json.getString("extension_number");
            userProfile.name = json.getString("first_name");
            userProfile.lastName = json.getString("last_name");
            userProfile.id = json.getString("id");
            userProfile.status = json.getString("status");
            userProfile.userAgent = json.getString("user_agent");
        } catch (JSONException e) {
            e.printStackTrace();
            userProfile = null;
        }
        return userProfile;
    }

    /**
     * Version 16 rows carry a single name with a display name and avatar; lastName stays null, so
     * the name fallback uses only name.
     */
    public static UserProfile fromJsonV16(JSONObject json) {
        UserProfile userProfile = new UserProfile();
        try {
            userProfile.email = json.getString("email");
            userProfile.extensionNumber = json.getString("extension_number");
            userProfile.id = json.getString("id");
            userProfile.name = json.getString("name");
            userProfile.displayName = json.getString("display_name");
            userProfile.avatar = json.getString("avatar");
        } catch (JSONException e) {
            e.printStackTrace();
            userProfile = null;
        }
        return userProfile;
    }

    public String getAvatar() {
        return avatar;
    }

    /**
     * Example: AnnLee gives "an"; "Émile" gives "Ém", which is three bytes in UTF-8, so only "é"
     * remains. A null or empty display name yields an empty string.
     */
    public String getInitials() {
        String initials = getDisplayName();
        if (initials == null) {
            initials = "";
        }

        if (initials.length() > 1) {
            initials = initials.substring(0, 2);

            // Keep a single character when the first two take more than two bytes
            if (initials.getBytes().length > 2) {
                initials = initials.substring(0, 1);
            }
        }

        return initials.toLowerCase();
    }

    /**
     * Falls back from the stored display name to first and last name joined without a space, so
     * Ann and Lee give AnnLee, and then to the extension number, which may be null.
     */
    public String getDisplayName() {
        String displayName = this.displayName;
        if (TextUtils.isEmpty(displayName)) {
            String name = this.name == null ? "" : this.name;
            String lastName = this.lastName == null ? "" : this.lastName;
            displayName = name + lastName;
            if (TextUtils.isEmpty(displayName)) {
                displayName = extensionNumber;
            }
        }
        return displayName;
    }

    public String getId() {
        return id;
    }

    public String getExtensionNumber() {
        return extensionNumber;
    }

    public long getOrder() {
        return order;
    }

    public void setOrder(long order) {
        this.order = order;
    }

    @Override
    public boolean isChecked() {
        return false;
    }

    @Override
    public void setChecked(boolean b) {

    }

    @Override
    public void toggle() {

    }
}
