/*
 * Shows a three-button choice and reports the tapped button to one Listener as an Action. A caller
 * sets the two label resource ids and the listener, then shows the dialog. onCreate reads the
 * labels only when the dialog is first created, so setting them afterwards does not change the
 * buttons.
 */
package com.ellazo.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ellazo.R;

/**
 * Asks how to transfer the call: blind (ACTION_ONE, labelled with the subtitle) or attended
 * (ACTION_TWO, labelled with the description). Cancel closes the dialog before the listener hears
 * it; the other two leave closing to the listener.
 */
public class TransferDialog extends Dialog implements View.OnClickListener {

    public enum Action {
        ACTION_ONE,
        ACTION_TWO,
        ACTION_CANCEL
    }

    public interface Listener {
        void onAction(Action action);
    }

    /**
     * String resource id for the first button. setText(int) looks it up in onCreate, so it must be
     * set before the dialog is first shown.
     */
    int subtitle;
    int description;
    /**
     * Called on every tap without a null check, so it has to be set before any button can be
     * tapped.
     */
    Listener listener;

    public TransferDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_transfer);
        Button one = (Button) findViewById(R.id.transfer_action_one);
        one.setText(subtitle);
        one.setOnClickListener(this);
        Button two = (Button) findViewById(R.id.transfer_action_two);
        two.setText(description);
        two.setOnClickListener(this);
        findViewById(R.id.transfer_action_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.transfer_action_one) {
            listener.onAction(Action.ACTION_ONE);
        } else if (id == R.id.transfer_action_two) {
            listener.onAction(Action.ACTION_TWO);
        } else {
            close();
            listener.onAction(Action.ACTION_CANCEL);
        }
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
