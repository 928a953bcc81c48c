package app.net;

import android.content.Context;
import android.widget.TextView;

import com.ellazo.R;

/**
 * One presence state: the name SIP presence and the presence server carry (for example "Away"),
 * the code the account's presence column stores, and its text and icon. The code follows from
 * the name, ignoring case; a name that is none of these counts as Available, the column's default
 * code 5.
 */
public class ExtensionInfo {

    static final String[] NAMES = {"Offline", "Away", "Business Trip", "Lunch", "Do Not Disturb", "Available"};
    static final int[] TEXTS = {R.string.status_offline, R.string.status_away, R.string.status_business_trip,
        R.string.status_lunch, R.string.status_no_disturb, R.string.status_available};
    static final int[] ICONS = {R.drawable.status_offline, R.drawable.status_away, R.drawable.status_business_trip,
        R.drawable.status_lunch, R.drawable.status_dnd, R.drawable.status_available};
    static final int AVAILABLE = 5;

    final int code;
    final String name;
    final String description;

    ExtensionInfo(int code, String name, String description) {
        this.code = code;
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    /**
     * 4 is Do Not Disturb.
     */
    public int getCode() {
        return code;
    }

    public int getTextRes() {
        return TEXTS[code];
    }

    public int getIconRes() {
        return ICONS[code];
    }

    public String getDescription() {
        return description;
    }

    /**
     * The icon goes in the right-hand compound drawable slot.
     */
    public void applyIcon(Context context, TextView view) {
        view.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(getIconRes()), null);
    }

    public static class Builder {

        String name;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public ExtensionInfo build(Context context) {
            int code = AVAILABLE;
            for (int i = 0; i < NAMES.length; i++) {
                if (NAMES[i].equalsIgnoreCase(name)) {
                    code = i;
                }
            }
            return new ExtensionInfo(code, name, context.getString(TEXTS[code]));
        }
    }
}
