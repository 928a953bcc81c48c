package com.ellazo.ui;

import android.app.Dialog;
import android.content.Context;

/**
 * Asks how to transfer the call: blind (ACTION_ONE) or attended (ACTION_TWO).
 */
public class TransferDialog extends Dialog {

    public enum Action {
        ACTION_ONE,
        ACTION_TWO,
        ACTION_CANCEL
    }

    public interface Listener {
        void onAction(Action action);
    }

    int subtitle;
    int description;
    Listener listener;

    public TransferDialog(Context context) {
        super(context);
    }

    public void setSubtitle(int subtitle) {
        this.subtitle = subtitle;
    }

    public void setDescription(int description) {
        this.description = description;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void close() {
        dismiss();
    }
}
