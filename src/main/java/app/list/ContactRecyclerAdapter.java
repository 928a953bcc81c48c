/*
 * Binds cursor rows of contacts into a RecyclerView, showing a group header above the first
 * contact of each group. onBindViewHolder reads the current row and peeks at the previous one;
 * when their groups differ it looks up the group's ContactStatus and member count through
 * MessageDatabase and shows a header such as "Sales( 3 )". Each ContactViewHolder forwards taps to
 * an OnContactClickListener and records a long-pressed value in selectedId, which
 * onCreateContextMenu passes on as the menu info's id. checkedMap is keyed by item id, and
 * allChecked compares it against every position.
 */
package app.list;

import android.content.Context;
import android.database.Cursor;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.ellazo.R;
import com.ellazo.database.MessageDatabase;
import com.ellazo.view.RoundedImageView;

import app.net.StringUtils;
import app.phone.model.Contact;
import app.phone.model.ContactLookup;
import app.phone.model.ContactStatus;
import app.phone.model.CursorUtils;

import recycler.BaseRecyclerAdapter;

import java.util.HashMap;

public class ContactRecyclerAdapter extends BaseRecyclerAdapter<ContactRecyclerAdapter.ContactViewHolder> implements View.OnCreateContextMenuListener {
    Context context;
    OnContactClickListener clickListener;
    View.OnCreateContextMenuListener contextMenuListener;
    /**
     * Stays -1 until a long press sets it; used as the id in the context menu info.
     */
    long selectedId = -1;
    RequestManager glide;

    /**
     * Only the presence of a key counts in allChecked; the Boolean value is never read.
     */
    HashMap<Long, Boolean> checkedMap = new HashMap<>();
    private LayoutInflater inflater;
    /**
     * Used with each group name to look up the header's status and member count.
     */
    int accountId ;

    public ContactRecyclerAdapter(Context context, Cursor c, @Deprecated int flags, int accountId) {
        super(context, c, flags);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.glide = Glide.with(this.context);
        this.accountId = accountId;
    }

    /**
     * Shows initials only, hiding the image view so a recycled holder never keeps an earlier
     * contact's picture.
     */
    private void bindTitle(ContactViewHolder holder, Contact contact) {
        holder.avatarText.setText(contact.getAvatarText());
        holder.avatarText.setVisibility(View.VISIBLE);
        holder.avatarImage.setVisibility(View.GONE);
    }

    private void bindContact(ContactViewHolder holder, Contact c) {
        String cName = c.getDisplayName();

        // The checkbox carries the Contact as its tag but is always hidden here.
        holder.radioBox.setTag(c);
        holder.displayNameText.setText(cName);
        holder.radioBox.setVisibility(View.GONE);

        // Contacts with an avatar id are handed to ContactLookup.loadAvatar with both avatar
        // views; the rest fall back to initials.
        if (!StringUtils.isEmpty(c.getAvatarId())) {
            ContactLookup.loadAvatar(this.context, holder.avatarImage ,holder.avatarText,c,c.getDisplayName());
        } else {
            bindTitle(holder,c);
        }
    }

    public boolean allChecked() {
        // True when every position's id is in checkedMap, and also true for an empty list because
        // the loop never runs.
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            long id = getItemId(i);
            if (!checkedMap.containsKey(id))
                return false;
        }
        return true;
    }

    @Override
    protected void onContentChanged() {

    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, Cursor cursor) {
        Contact c = MessageDatabase.readContact(cursor);

        // Peek at the previous row to decide whether a new group header starts here
        Contact titleContact = null;
        // After reading the previous row the cursor is moved forward again, so it is left on this
        // row; the first row has no previous row and always goes through the header check.
        if (!CursorUtils.isFirst(cursor) && CursorUtils.moveToPrevious(cursor)) {
            titleContact = MessageDatabase.readContact(cursor);
            CursorUtils.moveToNext(cursor);
        }
        String previousGroup = null;
        if (titleContact != null)
            previousGroup = titleContact.getGroup();

        // A row that reads as null binds nothing, leaving the holder's views as they were.
        if (c != null) {
            String group = c.getGroup();

            // An empty or missing previous group never hides the header, so consecutive contacts
            // without a group each go through the status lookup.
            if (!StringUtils.isEmpty(previousGroup) && StringUtils.equals(group, previousGroup, true)) {
                holder.groupView.setVisibility(View.GONE);
            } else {
                ContactStatus status = MessageDatabase.getContactStatus(context,accountId,group);
                int  memberCount = MessageDatabase.countContacts(context,group,accountId);
                // With no status there is no header to show, so a recycled holder's old one is hidden.
                if (status != null) {

                    holder.groupView.setVisibility(View.VISIBLE);

                    // For example, name "Sales" and count 3 give "Sales( 3 )". The span runs from
                    // the last "(" through the last ")", the count even when the name holds
                    // brackets, and shrinks that part to 70%.
                    String title = status.getName()+"( "+memberCount+" )";
                    SpannableString styledTitle=  new SpannableString(title);
                    styledTitle.setSpan(new RelativeSizeSpan(0.7f), title.lastIndexOf("("), title.lastIndexOf(")")+1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    holder.headerTitle.setText(styledTitle);
                } else {
                    holder.groupView.setVisibility(View.GONE);
                }
            }

            // Stored so onClick can report which contact was tapped.
            holder.contact = c;
            bindContact(holder,c);
        }
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.pbxcontact_recycle_item, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // A single view type: the header is part of each item's layout and is toggled by
        // visibility rather than being a separate row.
        return 0;
    }

    @Override
    public void t(ContactViewHolder holder) {
        super.t(holder);
    }

    public void setOnItemClickListener(OnContactClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener
    {
        View groupView;
        View contactView;
        public TextView headerTitle;
        public CheckBox radioBox;
        public TextView displayNameText;
        public TextView avatarText;
        public RoundedImageView avatarImage;
        Contact  contact;

        ContactViewHolder(View view) {
            super(view);

            // The header and contact areas are sub-views of the same item layout, and later
            // lookups search inside each area.
            groupView = view.findViewById(R.id.pbxcontact_group_view);

            contactView = view.findViewById(R.id.pbxcontact_contact_view);
            // Only the contact area takes clicks and long clicks, not the group header.
            contactView.setOnClickListener(this::onClick);
            contactView.setOnLongClickListener(this::onLongClick);

            headerTitle = (TextView) groupView.findViewById(R.id.view_list_header_title);
            radioBox = (CheckBox) contactView.findViewById(R.id.contacts_item_radiobox);
            displayNameText = (TextView) contactView.findViewById(R.id.contacts_item_textView_displayname);
            avatarText = (TextView) contactView.findViewById(R.id.user_avatar_text);
            avatarImage = (RoundedImageView) contactView.findViewById(R.id.user_avatar_image);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                clickListener.onContactClick(contact);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            selectedId = m();
            // Returning false leaves the long click unconsumed, so the view's other long-click
            // handling, such as showing a context menu, can still run.
            return false;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Forwards only when a listener is set, wrapping selectedId in an AdapterContextMenuInfo
        // whose position is always 0.
        if (contextMenuListener != null) {
            AdapterView.AdapterContextMenuInfo amenuInfo = new AdapterView.AdapterContextMenuInfo(v, 0, selectedId);
            contextMenuListener.onCreateContextMenu(menu, v, amenuInfo);
        }
    }

    public interface OnContactClickListener {
        void onContactClick(Contact item);
    }
}
