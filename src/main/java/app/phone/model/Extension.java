/*
 * Builds a phone extension record from a JSON object, exposing its id, name and extension number,
 * while status is parsed but has no getter. As a Checkable it holds no state, and isChecked
 * reports false.
 */
package app.phone.model;

import android.widget.Checkable;

import app.net.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

public class Extension extends BaseModel implements Checkable {

    String id;
    String name;
    String status;
    String extensionNumber;

    /**
     * All four keys must be present: one missing key throws inside the try, so null is returned
     * instead of a half-filled object.
     */
    public static Extension fromJson(JSONObject json) {
        Extension extension = new Extension();
        try {
            extension.extensionNumber = json.getString("extension_number");
            extension.name = json.getString("name");
            extension.id = json.getString("id");
            extension.status = json.getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
            extension = null;
        }
        return extension;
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
