/*
 * Builds a call group record from a JSON object; only the id, name and extension number are
 * readable afterwards. The Checkable methods keep no state, so isChecked reports false.
 */
package app.phone.model;

import android.widget.Checkable;

import app.net.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

public class CallGroup extends BaseModel implements Checkable {

    String id;
    String name;
    String status;
    String extensionNumber;
    String pollingStrategy;

    /**
     * Any one missing key makes getString throw, so the whole result is null rather than partly
     * filled. Non-string values such as numbers come back coerced to strings.
     */
    public static CallGroup fromJson(JSONObject json) {
        CallGroup callGroup = new CallGroup();
        try {
            callGroup.pollingStrategy = json.getString("polling_strategy");
            callGroup.extensionNumber = json.getString("extension_number");
            callGroup.name = json.getString("name");
            callGroup.id = json.getString("id");
            callGroup.status = json.getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
            callGroup = null;
        }
        return callGroup;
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
