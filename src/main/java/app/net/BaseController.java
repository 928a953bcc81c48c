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
    public void attach(Context context, String self) {
    }
    public void detach(Context context, String self) {
    }
    public void enable(Context context, String userId) {
    }
    public void disable(Context context, String userId) {
    }
    public void stop() {
    }
}
