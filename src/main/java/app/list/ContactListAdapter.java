/*
 * Shows a List of UserProfile rows in a ListView, each with a display name, presence text and
 * icon, avatar initials or a remotely loaded avatar, and a checkbox in multiple-choice mode.
 * getView builds or reuses a ContactHolder, tells the ContactClickListener about each bound
 * profile, then bindItem fills the row through bindStatus and bindAvatar. Checked state lives in
 * checkedItems keyed by each profile's URI, so it follows the contact rather than the row
 * position; setChecked changes it and redraws the list.
 */
package app.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ellazo.R;
import com.ellazo.view.AvatarPlaceholder;
import com.ellazo.view.RoundedImageView;

import net.ApiUrls;
import app.net.ExtensionInfo;
import app.net.SipUriParser;
import app.net.StringUtils;
import app.phone.model.ContactLookup;
import app.phone.model.UserProfile;

import holder.ContactHolder;

import java.util.HashMap;
import java.util.List;

public class ContactListAdapter extends BaseAdapter {
    /**
     * Told about every profile as its row is bound; when null, getView skips the callback.
     */
    ContactClickListener listener;
    RequestManager glide;
    private final LayoutInflater inflater;
    private final Context context;
    private List<UserProfile> contacts;
    /**
     * Holds only checked URIs: setChecked stores true or removes the key, so a missing key means
     * unchecked.
     */
    HashMap<String, Boolean> checkedItems = new HashMap<>();

    /**
     * Default size for avatar initials, replaced in the constructor by the integer resource and
     * applied in sp when a row is first inflated.
     */
    int  avatarTextSize = 16;
    private String  domain;

    public ContactListAdapter(Context context, List<UserProfile> contacts,String domain, ContactClickListener l) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        listener = l;
        this.contacts = contacts;
        avatarTextSize = context.getResources().getInteger(R.integer.contact_avatar_textsize);
        this.glide = Glide.with(context);
        this.domain = domain;
    }

    private void bindStatus(ContactHolder holder,UserProfile profile) {
        int strId;
        // The contact number is combined with the adapter's domain to form the presence lookup
        // key; with no extension info found, the row falls back to the offline icon and string.
        String sipUri = SipUriParser.normalizeUri(profile.getNumber(), this.domain);
        ExtensionInfo sip = ContactLookup.getInstance().getExtension(sipUri);
        if (sip != null) {
            strId = sip.getTextRes();
            sip.applyIcon(context, holder.presenceText);
        } else {
            holder.presenceText.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.mid_content_status_offline_ico), null);
            strId = R.string.status_offline;
        }
        holder.presenceText.setText(context.getString(strId));
    }

    private void bindAvatar(ContactHolder viewHolder,UserProfile profile) {

        String avatarId = profile.getAvatarId();
        viewHolder.avatarText.setText(profile.getAvatarText());
        AvatarPlaceholder placeHolder ;

        // Initials are set on every bind; with no avatar id the image view is hidden so a recycled
        // row doesn't show a previous contact's picture.
        if(StringUtils.isEmpty(profile.getAvatarId()))
        {
            viewHolder.avatarText.setVisibility(View.VISIBLE);
            viewHolder.avatarImage.setVisibility(View.GONE);
        }
        else
        {
            // With an avatar id both views are visible; the image is cleared, an initials
            // placeholder shows until Glide finishes, and the downloaded source data is cached on
            // disk.
            viewHolder.avatarText.setVisibility(View.VISIBLE);
            viewHolder.avatarImage.setVisibility(View.VISIBLE);

            String url = ApiUrls.avatarUrl(avatarId);
            RequestBuilder<Drawable> imageRequest = glide.load(url);
            if(imageRequest != null) {

                viewHolder.avatarImage.setImageDrawable(null);
                placeHolder = ContactLookup.createPlaceholder(context, R.dimen.contact_detail_namesize, R.dimen.message_avatar_size, profile.getAvatarText());
                imageRequest
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA))
                        .apply(new RequestOptions().placeholder(placeHolder))
                        .into(viewHolder.avatarImage);
            }
        }
    }

    private void bindItem(ContactHolder viewHolder, UserProfile contact, ListView listView) {
        String cName = contact.getDisplayName();
        String voipUri = contact.getUri();

        viewHolder.radioBox.setTag(voipUri);
        viewHolder.displayNameText.setText(cName);
        // Outside multiple-choice mode the checkbox is hidden and all checked state is dropped, so
        // returning to multiple choice starts with nothing checked.
        if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            viewHolder.radioBox.setVisibility(View.VISIBLE);
            boolean checked = isChecked(voipUri);
            viewHolder.radioBox.setChecked(checked);
        } else {
            viewHolder.radioBox.setVisibility(View.GONE);
            checkedItems.clear();
        }

        bindStatus(viewHolder,contact);
        bindAvatar(viewHolder,contact);
    }

    public void clearChecked() {
        checkedItems.clear();
    }
    /**
     * An absent key makes get return null, and the NullPointerException from unboxing it is caught
     * to give false.
     */
    public boolean  isChecked(String key)
    {
        boolean  flag = false;
        try
        {
            flag  = (checkedItems.get(key)).booleanValue();
        }
        catch(NullPointerException ex)
        {
            flag  = false;
        }
        return flag;
    }
    public void setChecked(String key, boolean checked) {
        if (checked)
            checkedItems.put(key,true);
        else
            checkedItems.remove(key);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a position at or past the end instead of throwing.
        if (contacts.size() > position)
            return contacts.get(position);
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the URI's hashCode, so contacts with equal URIs get equal ids;
        // hasStableIds reports false.
        return contacts.get(position).getUri().hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup listView) {
        ContactHolder viewHolder;
        // A new row has its views looked up once and stored as the view's tag; a recycled row has
        // its avatar bitmap cleared before rebinding.
        if (convertView == null) {
            viewHolder = new ContactHolder();
            convertView = inflater.inflate(R.layout.activity_friend_lvitem, null);
            viewHolder.radioBox = (CheckBox) convertView.findViewById(R.id.friend_item_radiobox);
            viewHolder.displayNameText = (TextView) convertView.findViewById(R.id.friend_item_textView_displayname);
            viewHolder.avatarText = (TextView) convertView.findViewById(R.id.user_avatar_text);
            viewHolder.avatarImage = (RoundedImageView) convertView.findViewById(R.id.user_avatar_image);
            viewHolder.avatarText.setTextSize(TypedValue.COMPLEX_UNIT_SP, avatarTextSize);

            viewHolder.presenceText = (TextView) convertView.findViewById(R.id.friend_item_textView_presence);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ContactHolder) convertView.getTag();
            viewHolder.avatarImage.setImageBitmap(null);
        }

        UserProfile c = (UserProfile) getItem(position);
        if(listener!= null){
            listener.onItemBound(c);
        }
        // The parent is cast to ListView because bindItem reads its choice mode, so this adapter
        // must be attached to a ListView.
        bindItem(viewHolder, (UserProfile) getItem(position), (ListView)listView);
        return convertView;
    }
}
