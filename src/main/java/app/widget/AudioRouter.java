package app.widget;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;

import app.list.AudioDeviceAdapter;

/**
 * Runs a speaker button: a press asks the listener, which switches between two routes itself
 * (false) or wants the routes listed (true); the list then opens under the button, and the route
 * picked goes to the listener.
 */
public class AudioRouter {

    public interface Listener {
        boolean onSpeakerClick(View view, View parent, int position);

        void onDeviceSelected(View view, int id, int position);
    }

    final Activity activity;
    ListPopupWindow popup;

    public AudioRouter(Activity activity) {
        this.activity = activity;
    }

    public void bind(final ImageButton button, final AudioDeviceAdapter adapter, final Listener listener) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener.onSpeakerClick(v, (View) v.getParent(), -1)) {
                    show(button, adapter, listener);
                }
            }
        });
    }

    void show(View anchor, AudioDeviceAdapter adapter, final Listener listener) {
        stop();
        popup = new ListPopupWindow(activity);
        popup.setAnchorView(anchor);
        popup.setAdapter(adapter);
        popup.setModal(true);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onDeviceSelected(view, (int) id, position);
                stop();
            }
        });
        popup.show();
    }

    /**
     * Closes the list if it is open.
     */
    public void stop() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        popup = null;
    }
}
