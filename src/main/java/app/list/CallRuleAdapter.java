package app.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellazo.R;

import app.net.CallRule;

import java.util.ArrayList;

/**
 * The dial rules of an account, in the order they are tried. A row's id is its rule's id; its
 * delete button carries the rule id (Integer) as tag and goes to the given listener.
 */
public class CallRuleAdapter extends DragListAdapter {

    private final Context context;
    private final ArrayList<CallRule> rules;
    private final View.OnClickListener deleteListener;
    private final LayoutInflater inflater;

    public CallRuleAdapter(Context context, ArrayList<CallRule> rules, View.OnClickListener deleteListener) {
        this.context = context;
        this.rules = rules;
        this.deleteListener = deleteListener;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Moves the rule at from to to; the rules between shift by one.
     */
    @Override
    public void swap(int from, int to) {
        rules.add(to, rules.remove(from));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rules.size();
    }

    @Override
    public Object getItem(int position) {
        return rules.get(position);
    }

    @Override
    public long getItemId(int position) {
        return rules.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_callrule_item, parent, false);
        }
        CallRule rule = rules.get(position);
        ((TextView) convertView.findViewById(R.id.callrule_item_name)).setText(rule.getName());
        ((TextView) convertView.findViewById(R.id.callrule_item_detail)).setText(context.getString(
                R.string.callrule_detail, nonNull(rule.getPrefix()), nonNull(rule.getDelPrefix()), nonNull(rule.getAddPrefix())));
        View delete = convertView.findViewById(R.id.callrule_item_del);
        delete.setTag(rule.getId());
        delete.setOnClickListener(deleteListener);
        return convertView;
    }

    static String nonNull(String text) {
        return text == null ? "" : text;
    }
}
