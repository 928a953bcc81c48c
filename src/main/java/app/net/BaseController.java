package app.net;

import android.content.Context;

/**
 * Shared lifecycle for controllers. The listener stays null until setListener is called.
 */
public abstract class BaseController {
    RefreshListener listener;

    public void setListener(RefreshListener refreshListener) {
        this.listener = refreshListener;
    }

    // Each controller implements the steps it takes part in; the others do nothing.
    public void startSync(Context context, String filter) {
    }
    public void reload(Context context, String filter) {
    }
    public void refresh(Context context, String filter) {
    }
    public void load(Context context, String filter) {
    }
    public void stop() {
    }
}
