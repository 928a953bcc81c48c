/*
 * Builds a ring group record from a JSON object, exposing its id, name and extension number, while
 * ring time and strategy stay internal. As a Checkable it holds no state, and isChecked reports
 * false.
 */
package app.phone.model;

import android.widget.Checkable;

import app.net.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

public class RingGroup extends BaseModel implements Checkable {

    String id;
    String name;
    String extensionNumber;
    int ringTime;
    String ringStrategy;

    public static RingGroup fromJson(JSONObject json) {
        RingGroup ringGroup = new RingGroup();
        try {
            ringGroup.extensionNumber = json.getString("extension_number");
            ringGroup.name = json.getString("name");
            ringGroup.id = json.getString("id");
            // getInt accepts a number or a numeric string such as "30". Any other value, like
            // "abc", throws and makes the whole method return null.
            ringGroup.ringTime = json.getInt("ring_time");
            ringGroup.ringStrategy = json.getString("ring_strategy");
        } catch (JSONException e) {
            e.printStackTrace();
            ringGroup = null;
        }
        return ringGroup;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getExtensionNumber() {
        return extensionNumber;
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
