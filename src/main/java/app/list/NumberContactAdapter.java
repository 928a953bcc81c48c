/*
 * Binds cursor rows, each read as a UserProfile, into ListView rows that show the contact's number
 * under its name, along with presence and avatar. newView inflates the number-row layout and
 * stores a NumberHolder as its tag; bindView reads that holder, notifies the ContactClickListener
 * and fills the row through bindItem, which calls bindStatus and bindAvatar. Each number text view
 * also carries a ContactInfo tag describing the contact as an extension.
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
import app.phone.model.ContactType;
import app.phone.model.UserProfile;

import holder.ContactInfo;
import holder.NumberHolder;

public class NumberContactAdapter extends CursorAdapter
{
    ContactClickListener listener;
    RequestManager glide;
    private final LayoutInflater inflater;
    private final Context context;
    int  avatarTextSize = 16;
    private String  domain;

    public NumberContactAdapter(Context context, Cursor c, int  flags,String domain,ContactClickListener l) {
        super(context, c, flags);
        this.context = context;
        inflater = LayoutInflater.from(context);
        listener = l;
        avatarTextSize = context.getResources().getInteger(R.integer.contact_avatar_textsize);
        this.glide = Glide.with(context);
        this.domain = domain;
    }

    private void bindStatus(NumberHolder holder,UserProfile profile) {
        int strId;
        // Presence is found by the number normalized with the domain; with no match the row shows
        // the offline icon and string.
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
        holder.presenceText.setText(context.getString(strId));
    }

    private void bindAvatar(NumberHolder viewHolder,UserProfile profile) {
        String avatarId = profile.getAvatarId();
        viewHolder.avatarText.setText(profile.getAvatarText());
        AvatarPlaceholder placeHolder ;

        // Without an avatar id only the initials show; with one, the initials are blanked and
        // Glide loads the image over an initials placeholder sized by contact_useravatar_size,
        // caching the source data on disk.
        if(StringUtils.isEmpty(profile.getAvatarId()))
        {
            viewHolder.avatarText.setVisibility(View.VISIBLE);
            viewHolder.avatarImage.setVisibility(View.GONE);
        }
        else
        {
            viewHolder.avatarText.setVisibility(View.VISIBLE);
            viewHolder.avatarText.setText("");
            viewHolder.avatarImage.setVisibility(View.VISIBLE);

            String url = ApiUrls.avatarUrl(avatarId);
            RequestBuilder<Drawable> imageRequest = glide.load(url);
            if(imageRequest != null) {
                viewHolder.avatarImage.setImageDrawable(null);
                placeHolder = ContactLookup.createPlaceholder(context, R.dimen.contact_detail_namesize, R.dimen.contact_useravatar_size, profile.getAvatarText());
                imageRequest
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA))
                        .apply(new RequestOptions().placeholder(placeHolder))
                        .into(viewHolder.avatarImage);
            }
        }
    }

    private void bindItem(NumberHolder viewHolder, UserProfile profile) {
        String cName = profile.getDisplayName();
        String voipUri = profile.getUri();

        // Built fresh on each bind from the URI, name and number, typed as an extension contact,
        // and attached to the number view.
        ContactInfo info = new ContactInfo(
                voipUri,
                cName,
                ContactType.CONTACT_TYPE_EXTENSION,
                profile.getNumber());

        viewHolder.displayNameText.setText(cName);
        viewHolder.numberText.setText(profile.getNumber());
        viewHolder.numberText.setTag(info);
        viewHolder.radioBox.setVisibility(View.GONE);
        // Clears any bitmap left by a recycled row; bindAvatar then either hides the image or
        // starts a new load.
        viewHolder.avatarImage.setImageBitmap(null);

        bindStatus(viewHolder,profile);
        bindAvatar(viewHolder,profile);
    }

    @Override
    public void bindView(View convertView, Context context, Cursor cursor) {
        final NumberHolder viewHolder;
        // Expects a view made by newView, since the holder comes only from its tag and nothing
        // here inflates a row.
        viewHolder = (NumberHolder) convertView.getTag();

        UserProfile c = UserProfile.fromCursor(cursor);
        if(listener!= null){
            listener.onItemBound(c);
        }
        bindItem(viewHolder, c);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        NumberHolder viewHolder = new NumberHolder();
        // Uses a different layout from the contact adapters, one that adds a number text view.
        View convertView = inflater.inflate(R.layout.activity_friend_numberlvitem, null);
        viewHolder.radioBox = convertView.findViewById(R.id.friend_item_radiobox);
        viewHolder.displayNameText = convertView.findViewById(R.id.friend_item_textView_displayname);
        viewHolder.numberText = convertView.findViewById(R.id.friend_item_textView_number);
        viewHolder.avatarText = convertView.findViewById(R.id.user_avatar_text);
        viewHolder.avatarImage = convertView.findViewById(R.id.user_avatar_image);
        viewHolder.avatarText.setTextSize(TypedValue.COMPLEX_UNIT_SP, avatarTextSize);

        viewHolder.presenceText = convertView.findViewById(R.id.friend_item_textView_presence);

        convertView.setTag(viewHolder);
        return convertView;
    }
}
