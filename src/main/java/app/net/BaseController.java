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

    public abstract void attach(Context context, String self);
    public abstract void detach(Context context, String self);
    public abstract void enable(Context context, String userId);
    public abstract void disable(Context context, String userId);
    public abstract void stop();
}
