/*
 * Binds cursor rows, each read as a UserProfile, into ListView rows showing name, presence and
 * avatar, with the checkbox always hidden. newView inflates the row and stores a ContactHolder as
 * its tag; bindView reuses that holder, tells the ContactClickListener about the profile and fills
 * the row through bindItem, bindStatus and bindAvatar. Presence comes from the extension looked up
 * by the contact's number normalized with the adapter's domain, and avatars are loaded with Glide
 * from the avatar id.
 */
package app.list;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ellazo.R;
import com.ellazo.view.AvatarPlaceholder;

import net.ApiUrls;
import app.net.ExtensionInfo;
import app.net.SipUriParser;
import app.net.StringUtils;
import app.phone.model.ContactLookup;
import app.phone.model.UserProfile;

import holder.ContactHolder;

public class CursorContactAdapter extends CursorAdapter
{
    ContactClickListener listener;
    RequestManager glide;
    private final LayoutInflater inflater;
    private final Context context;
    int  avatarTextSize = 16;
    private String  domain;

    public CursorContactAdapter(Context context, Cursor c,@Deprecated int flags,String domain,ContactClickListener l) {
        super(context, c, flags);
        this.context = context;
        inflater = LayoutInflater.from(context);
        listener = l;
        // Replaces the default initials size with the integer resource before any row is inflated.
        avatarTextSize = context.getResources().getInteger(R.integer.contact_avatar_textsize);
        this.glide = Glide.with(context);
        this.domain = domain;
    }

    private void bindStatus(ContactHolder holder,UserProfile profile) {
        int strId;
        // When no extension info matches, the offline icon is drawn at the end of the presence
        // text along with the offline string.
        String sipUri = SipUriParser.normalizeUri(profile.getNumber(), this.domain);
        ExtensionInfo sip = ContactLookup.getInstance().getExtension(sipUri);
        if (sip != null) {
            strId = sip.getTextRes();
            sip.applyIcon(context, holder.presenceText);
        }
        else
        {
            holder.presenceText.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.mid_content_status_offline_ico), null);
            strId = R.string.status_offline;
        }
        holder.presenceText.setText(context.getResources().getString(strId));
    }

    private void bindAvatar(ContactHolder viewHolder,UserProfile profile) {
        String avatarId = profile.getAvatarId();
        viewHolder.avatarText.setText(profile.getAvatarText());
        AvatarPlaceholder placeHolder ;
        // With no avatar id only the initials show, and the image is hidden so a reused row drops
        // a previous picture.
        if(StringUtils.isEmpty(profile.getAvatarId()))
        {
            viewHolder.avatarText.setVisibility(View.VISIBLE);
            viewHolder.avatarImage.setVisibility(View.GONE);
        }
        else
        {
            // With an avatar id the initials text is blanked, so only the image and its initials
            // placeholder show while loading; the source data is cached on disk.
            viewHolder.avatarText.setVisibility(View.VISIBLE);
            viewHolder.avatarText.setText("");
            viewHolder.avatarImage.setVisibility(View.VISIBLE);

            String url = ApiUrls.avatarUrl(avatarId);
            RequestBuilder<Drawable> imageRequest = glide.load(url);
            if(imageRequest != null) {
                placeHolder = ContactLookup.createPlaceholder(context, R.dimen.contact_detail_namesize, R.dimen.message_avatar_size, profile.getAvatarText());
                imageRequest
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA))
                        .apply(new RequestOptions().placeholder(placeHolder))
                        .into(viewHolder.avatarImage);
            }
        }
    }

    private void bindItem(ContactHolder viewHolder, UserProfile contact) {
        String cName = contact.getDisplayName();
        String voipUri = contact.getUri();

        viewHolder.radioBox.setTag(voipUri);
        viewHolder.displayNameText.setText(cName);
        // Rows never show a selection checkbox in this adapter.
        viewHolder.radioBox.setVisibility(View.GONE);

        bindStatus(viewHolder,contact);
        bindAvatar(viewHolder,contact);

    }

    @Override
    public void bindView(View convertView, Context context, Cursor cursor) {
        ContactHolder viewHolder;
        // CursorAdapter passes a view made by newView, so the recycled branch normally runs and
        // clears the old bitmap; the first branch builds the same holder newView would.
        if (convertView == null) {
            viewHolder = new ContactHolder();
            convertView = inflater.inflate(R.layout.activity_friend_lvitem, null);
            viewHolder.radioBox = convertView.findViewById(R.id.friend_item_radiobox);
            viewHolder.displayNameText = convertView.findViewById(R.id.friend_item_textView_displayname);
            viewHolder.avatarText = convertView.findViewById(R.id.user_avatar_text);
            viewHolder.avatarImage = convertView.findViewById(R.id.user_avatar_image);
            viewHolder.avatarText.setTextSize(TypedValue.COMPLEX_UNIT_SP, avatarTextSize);

            viewHolder.presenceText = convertView.findViewById(R.id.friend_item_textView_presence);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ContactHolder) convertView.getTag();
            viewHolder.avatarImage.setImageBitmap(null);
        }

        // The listener sees each profile before it is bound.
        UserProfile c = UserProfile.fromCursor(cursor);
        if(listener!= null){
            listener.onItemBound(c);
        }
        bindItem(viewHolder, c);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        ContactHolder viewHolder = new ContactHolder();
        // Inflated without a parent; the holder's views are looked up once here and reused on
        // every bind of this row.
        View convertView = inflater.inflate(R.layout.activity_friend_lvitem, null);
        viewHolder.radioBox = convertView.findViewById(R.id.friend_item_radiobox);
        viewHolder.displayNameText = convertView.findViewById(R.id.friend_item_textView_displayname);
        viewHolder.avatarText = convertView.findViewById(R.id.user_avatar_text);
        viewHolder.avatarImage = convertView.findViewById(R.id.user_avatar_image);
        viewHolder.avatarText.setTextSize(TypedValue.COMPLEX_UNIT_SP, avatarTextSize);

        viewHolder.presenceText = convertView.findViewById(R.id.friend_item_textView_presence);

        convertView.setTag(viewHolder);

        return convertView;
    }
}
