package app.phone.model;

import android.content.Context;

import java.util.UUID;

/**
 * The id this installation sends as X-Instance-Id; the caller keeps it in the settings.
 */
public class InstanceIdHelper {

    public static String generate(Context context) {
        return UUID.randomUUID().toString();
    }
}
