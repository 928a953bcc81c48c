/*
 * Fills list rows of system contacts from a cursor. newView inflates the row layout and caches its
 * child views in a NumberHolder stored as the view's tag, applying an avatar text size read from
 * resources in the constructor. bindView reads the id, name and number from fixed cursor columns
 * and passes them to bindContact. bindContact puts a ContactInfo on the number view, sets the
 * texts and shows either the contact photo or initials.
 */
package app.list;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.ellazo.R;
import com.ellazo.view.RoundedImageView;

import app.net.StringUtils;

import app.phone.model.ContactLookup;
import app.phone.model.ContactType;

import app.item.NumberHolder;
import app.item.ContactInfo;

public class ContactCursorAdapter extends CursorAdapter {
    /**
     * The default of 16 is replaced in the constructor by the resource value.
     */
    int avatarTextSize=16;
    private final Context context;
    private final LayoutInflater inflater;

    public ContactCursorAdapter(final Context context, final Cursor c, final int flags) {
        super(context, c, flags);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        avatarTextSize = context.getResources().getInteger(R.integer.contact_avatar_textsize);
    }

    private void bindAvatar(final NumberHolder holder, final String displayName, final Bitmap contactPhoto) {
        holder.avatarTextView.setText(StringUtils.getAvatarText(displayName));
        // Clearing the image first keeps a recycled row from showing the previous contact's photo.
        holder.avatarImage.setImageBitmap(null);
        if (contactPhoto == null) {
            holder.avatarTextView.setVisibility(View.VISIBLE);
            holder.avatarImage.setVisibility(View.GONE);
        } else {
            holder.avatarTextView.setVisibility(View.VISIBLE);
            // When a photo exists, the initials are emptied so only the image shows.
            holder.avatarTextView.setText("");
            holder.avatarImage.setVisibility(View.VISIBLE);
            holder.avatarImage.setImageDrawable(new BitmapDrawable(contactPhoto));
        }
    }

    private void bindContact(NumberHolder holder, int contactId, String displayName, String number) {
        ContactInfo info = new ContactInfo(contactId+"",displayName, ContactType.CONTACT_TYPE_SYSTEM, number);
        // The number view's tag holds this row's ContactInfo and is replaced on each bind.
        holder.numberView.setTag(info);
        holder.displayNameView.setText(displayName);
        holder.numberView.setText(number);
        holder.checkBox.setVisibility(View.GONE);
        // The photo is looked up again on every bind, inside this call.
        bindAvatar(holder, displayName, ContactLookup.loadContactPhoto(context, contactId+""));
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        NumberHolder holder=(NumberHolder)view.getTag();
        // Columns 1, 2 and 5 are read by position, so the cursor's projection must put id, name
        // and number at those indexes.
        final int contactId=cursor.getInt(1);
        final String displayName= cursor.getString(2);
        final String number=cursor.getString(5);
        bindContact(holder, contactId, displayName, number);

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        NumberHolder  holder=new NumberHolder();
        final View view = inflater.inflate(
                R.layout.activity_friend_numberlvitem, null);
        holder.checkBox=(CheckBox)view.findViewById(R.id.friend_item_radiobox);
        holder.displayNameView=(TextView)view.findViewById(R.id.friend_item_textView_displayname);
        holder.numberView=(TextView)view.findViewById(R.id.friend_item_textView_number);
        holder.avatarTextView=(TextView)view.findViewById(R.id.user_avatar_text);
        holder.avatarImage=(RoundedImageView)view.findViewById(R.id.user_avatar_image);
        // The size is applied in scaled pixels, so it follows the user's font scale.
        holder.avatarTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, avatarTextSize);
        holder.presenceView=(TextView)view.findViewById(R.id.friend_item_textView_presence);
        // Keeping the holder as the tag lets bindView cast it back without repeating the
        // findViewById lookups.
        view.setTag(holder);
        return view;
    }
}
