/*
 * Lists the audio routes a call can switch to as single text rows, and labels the in-call speaker
 * button. getDevices turns the set of routes on hand into the fixed ORDER, and its result is meant
 * for the constructor. nameOf gives the string resource that both the rows and the button's
 * description use.
 */
package app.list;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ellazo.R;
import com.portsip.PortSipEnumDefine;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The audio routes a call can take, one text row each.
 */
public class AudioDeviceAdapter extends BaseAdapter {

    /**
     * The order the routes are listed in.
     */
    static final PortSipEnumDefine.AudioDevice[] ORDER = {PortSipEnumDefine.AudioDevice.EARPIECE,
            PortSipEnumDefine.AudioDevice.SPEAKER_PHONE, PortSipEnumDefine.AudioDevice.WIRED_HEADSET,
            PortSipEnumDefine.AudioDevice.BLUETOOTH};

    /**
     * Used only to get a LayoutInflater for new rows.
     */
    final Activity activity;
    /**
     * Held as given, so the rows follow this list's order and any change made to it.
     */
    final List<PortSipEnumDefine.AudioDevice> devices;

    public AudioDeviceAdapter(Activity activity, List<PortSipEnumDefine.AudioDevice> devices) {
        this.activity = activity;
        this.devices = devices;
    }

    /**
     * The routes of the set in list order.
     */
    public static List<PortSipEnumDefine.AudioDevice> getDevices(Set<PortSipEnumDefine.AudioDevice> available) {
        // Walking ORDER instead of the set fixes the order: {BLUETOOTH, EARPIECE} gives [EARPIECE,
        // BLUETOOTH]. Routes outside ORDER are dropped, and an empty set gives an empty list.
        List<PortSipEnumDefine.AudioDevice> list = new ArrayList<>();
        for (PortSipEnumDefine.AudioDevice device : ORDER) {
            if (available.contains(device)) {
                list.add(device);
            }
        }
        return list;
    }

    /**
     * The speaker button shows the current route; it is lit while the sound is not on the earpiece.
     */
    public static void bindSpeakerButton(ImageButton button, PortSipEnumDefine.AudioDevice device, boolean enabled) {
        button.setEnabled(enabled);
        // Speaker, wired headset and Bluetooth all light the button, so it marks any route away
        // from the earpiece.
        button.setSelected(device != PortSipEnumDefine.AudioDevice.EARPIECE);
        button.setContentDescription(button.getContext().getString(nameOf(device)));
    }

    /**
     * EARPIECE and any constant not listed fall to the default label; a null device throws, as a
     * switch on a null enum does.
     */
    static int nameOf(PortSipEnumDefine.AudioDevice device) {
        switch (device) {
            case SPEAKER_PHONE:
                return R.string.audio_speaker;
            case WIRED_HEADSET:
                return R.string.audio_headset;
            case BLUETOOTH:
                return R.string.audio_bluetooth;
            default:
                return R.string.audio_earpiece;
        }
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public PortSipEnumDefine.AudioDevice getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id follows the row's place, not the route it shows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // simple_list_item_1's root is a TextView, so the cast holds for new and recycled rows
        // alike.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, parent, false));
        view.setText(nameOf(getItem(position)));
        return view;
    }
}
