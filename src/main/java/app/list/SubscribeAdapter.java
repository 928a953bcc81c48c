/*
 * Shows subscription requests, held in a map keyed by id, as list rows with accept and reject
 * buttons. Row order is the map's iteration order, and getItem walks the entries up to the
 * position on every call. getView reuses a recycled row's holder, or inflates and caches a new
 * one, then fills it through bindRow. bindRow sets the texts, the avatar initials, the checkbox
 * and the button state from the message's accepted and rejected flags. The adapter is the click
 * listener for both buttons: onClick maps the button id to an action and hands the id stored in
 * the button's tag to the listener.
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

import app.phone.model.SubscribeMessage;

import com.ellazo.R;

import app.net.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.item.SubscribeViewHolder;

public class SubscribeAdapter extends BaseAdapter implements  View.OnClickListener{
    private Context context;
    /**
     * The caller's map is held without copying, so its later changes appear after
     * notifyDataSetChanged.
     */
    HashMap<Long, SubscribeMessage> items;
    private LayoutInflater inflater;
    OnSubscribeActionListener listener;
    public SubscribeAdapter(Context context, HashMap<Long, SubscribeMessage> items, OnSubscribeActionListener listener){
        this.items=items;
        this.context=context;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
    }

    private void bindRow(SubscribeViewHolder holder, SubscribeMessage msg, ListView parent) {
        String remoteName=msg.getRemoteName();
        msg.reset();
        String text=msg.getContent();
        holder.remoteNameView.setText(remoteName);
        // Empty content falls back to the default name text.
        holder.contentView.setText(StringUtils.isEmpty(text)?StringUtils.getDefaultName():text);
        holder.avatarImageView.setVisibility(View.GONE);
        holder.avatarTextView.setVisibility(View.VISIBLE);
        holder.avatarTextView.setText(StringUtils.getAvatarText(remoteName));
        // Both buttons carry the message id so onClick can tell which row was tapped.
        holder.acceptView.setTag(msg.getId());
        holder.rejectView.setTag(msg.getId());
        holder.acceptView.setOnClickListener(this);
        holder.rejectView.setOnClickListener(this);
        // The checkbox appears only in multiple-choice mode, showing the message's checked flag.
        if (parent.getChoiceMode()==ListView.CHOICE_MODE_MULTIPLE) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(msg.isChecked());
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
        // A decided request disables both buttons, hides reject and shows the outcome on the
        // accept button. Only an undecided request shows both enabled buttons.
        if(msg.isAccepted()) {
            holder.acceptView.setEnabled(false);
            holder.rejectView.setEnabled(false);
            holder.acceptView.setVisibility(View.VISIBLE);
            holder.rejectView.setVisibility(View.GONE);
            holder.acceptView.setText(R.string.string_accepted);
        } else if(msg.isRejected()) {
            holder.acceptView.setEnabled(false);
            holder.rejectView.setEnabled(false);
            holder.acceptView.setVisibility(View.VISIBLE);
            holder.rejectView.setVisibility(View.GONE);
            holder.acceptView.setText(R.string.string_rejected);
        } else {
            holder.acceptView.setEnabled(true);
            holder.rejectView.setEnabled(true);
            holder.acceptView.setVisibility(View.VISIBLE);
            holder.rejectView.setVisibility(View.VISIBLE);
            holder.rejectView.setText(R.string.string_reject);
            holder.acceptView.setText(R.string.string_accept);
        }
    }

    @Override
    public int getCount() {
        // A null map counts as zero rows.
        return items==null?0:items.size();
    }

    public  Object getItem(int position){
        // The counter matches the entry index: for position 2, i goes 0, 1, 2 and the loop stops
        // at the third entry. A position past the end leaves the last entry.
        int i = 0;
        Map.Entry<Long, SubscribeMessage> entry = null;
        Iterator<Map.Entry<Long, SubscribeMessage>> iter = items.entrySet().iterator();
        while(iter.hasNext()){
            entry = iter.next();
            if(position == i){
                break;
            }
            i++;
        }
        return entry.getValue();
    }
    @Override
    public long getItemId(int position) {
        // The row id is the message's own id, not its position.
        return ((SubscribeMessage)getItem(position)).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent){
        // This holder is used only when a new view is inflated; a recycled view supplies its own.
        SubscribeViewHolder holder = new SubscribeViewHolder();
        if(view==null){
            view=inflater.inflate(R.layout.activity_subscribe_item,null);
            holder.remoteNameView =(TextView)view.findViewById(R.id.subscribe_item_textView_remote);
            holder.dateView=(TextView)view.findViewById(R.id.subscribe_item_textView_date);
            holder.contentView=(TextView)view.findViewById(R.id.subscribe_item_textView_content);
            holder.avatarTextView=(TextView)view.findViewById(R.id.user_avatar_text);
            holder.avatarImageView=(ImageView)view.findViewById(R.id.user_avatar_image);
            holder.checkBox=(CheckBox)view.findViewById(R.id.subscribe_item_radiobox);
            holder.acceptView=(TextView)view.findViewById(R.id.subscribe_item_accept);
            holder.rejectView=(TextView)view.findViewById(R.id.subscribe_item_reject);
            view.setTag(holder);
        } else {
            holder =(SubscribeViewHolder)view.getTag();
            // Clearing the image keeps a recycled row from showing the previous picture.
            holder.avatarImageView.setImageBitmap(null);
        }
        // The parent is cast to ListView, so the adapter must be attached to one.
        bindRow(holder, (SubscribeMessage)getItem(position), (ListView)parent);
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        SubscribeAction action;
        int mid;
        // Clicks on any other view return without notifying the listener.
        switch (v.getId()){
            case R.id.subscribe_item_accept:
                action = SubscribeAction.ACCEPT;
                mid =(int)v.getTag();
                break;
            case R.id.subscribe_item_reject:
                action = SubscribeAction.REJECT;
                mid =(int)v.getTag();
                break;
            default:
                return;
        }
        // With no listener, clicks are ignored.
        if(listener != null){
            listener.onSubscribeAction(mid, action);
        }
    }


    public static enum SubscribeAction{
        ACCEPT,
        REJECT,
    }

    /**
     * Receives the message id from the clicked button together with the chosen action.
     */
    public interface OnSubscribeActionListener{
        public void onSubscribeAction(long mid, SubscribeAction action);
    }
}
