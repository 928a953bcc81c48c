/*
 * Lists ExtensionInfo statuses as rows with icon and description, showing a ticked checkbox only
 * on the row the ListView reports as checked. The background color reflects the flag set through
 * setSelectable.
 */
package app.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellazo.R;

import app.net.ExtensionInfo;

import java.util.List;

public class StatusAdapter extends BaseAdapter {

    private final Context context;
    private final List<ExtensionInfo> items;
    private final LayoutInflater  inflater;
    boolean selectable;

    public StatusAdapter(Context ctx, List<ExtensionInfo> items) {
        this.context = ctx;
        this.inflater = LayoutInflater.from(ctx);
        this.items = items;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call and convertView is not reused, so each row's views
        // are looked up again.
        convertView = inflater.inflate(R.layout.view_status_item, null);

        ImageView iconView = convertView.findViewById(R.id.status_icon);

        TextView descriptionView = convertView.findViewById(R.id.status_description);

        CheckBox checkbox = convertView.findViewById(R.id.status_checkbox);

        final ListView listView = (ListView) parent;

        // The checkbox comes from the ListView's choice state for this position, not from the
        // ExtensionInfo.
        if (listView.isItemChecked(position)) {

            checkbox.setVisibility(View.VISIBLE);
            checkbox.setChecked(true);

        } else {

            checkbox.setVisibility(View.GONE);

        }

        ExtensionInfo status = (ExtensionInfo) getItem(position);

        iconView.setImageResource(status.getIconRes());
        descriptionView.setText(status.getDescription());

        // White when selectable, light gray otherwise; here the flag changes only the background.
        if (selectable) {
            convertView.setBackgroundResource(R.color.ellazo_color_white);
        } else {
            convertView.setBackgroundResource(R.color.ellazo_color_lightgray);
        }

        return convertView;
    }

}
