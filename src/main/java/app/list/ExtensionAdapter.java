/*
 * Binds rows of a cursor of synced PBX extensions into the shared contact row layout. newView
 * inflates a row and keeps its views in a NumberHolder tag. bindView, which CursorAdapter runs
 * after newView and again on every reuse, reads the extname and extnumber columns and builds the
 * number@domain URI. It asks for presence only when a row changes extension, then shows the state
 * ContactLookup holds for that URI.
 */
package app.list;

import android.content.Context;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.ellazo.R;
import com.ellazo.manager.SipCallManager;
import com.ellazo.view.RoundedImageView;

import app.net.ExtensionInfo;
import app.net.SipUriParser;
import app.net.StringUtils;

import app.phone.model.ContactLookup;
import app.phone.model.ContactType;
import app.phone.model.CursorUtils;

import app.item.ContactInfo;
import app.item.NumberHolder;

/**
 * Binds pbxExtension rows, the extensions synced for the account's domain: name, number, initials
 * and presence (offline without an entry in ContactLookup). The number view's tag is a
 * ContactInfo of type extension whose id is number@domain.
 */
public class ExtensionAdapter extends CursorAdapter {
    /**
     * Text size in sp for the initials; the constructor replaces the 16 with the resource value
     * before any row is made.
     */
    int avatarTextSize = 16;
    private final LayoutInflater inflater;
    /**
     * SipUriParser.normalizeUri joins this to each number to give the URI used for presence and as
     * the tag's id.
     */
    private final String domain;

    public ExtensionAdapter(Context context, Cursor c, int flags, String domain) {
        super(context, c, flags);
        this.inflater = LayoutInflater.from(context);
        this.domain = domain;
        avatarTextSize = context.getResources().getInteger(R.integer.contact_avatar_textsize);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        NumberHolder holder = (NumberHolder) view.getTag();
        String name = cursor.getString(CursorUtils.getColumnIndex(cursor, "extname"));
        String number = cursor.getString(CursorUtils.getColumnIndex(cursor, "extnumber"));
        String uri = SipUriParser.normalizeUri(number, domain);
        // The old tag must be read before the new one replaces it below, since comparing the two
        // is how a rebind of the same extension is told apart from a recycled row.
        ContactInfo shown = (ContactInfo) holder.numberView.getTag();
        // A row that comes to show an extension has it watched; a row bound again for a presence
        // change does not subscribe again. PresenceManager's eviction keeps the set bounded.
        if (shown == null || !uri.equals(shown.id)) {
            SipCallManager.getInstance().subscribePresence(uri, null);
        }
        holder.numberView.setTag(new ContactInfo(uri, name, ContactType.CONTACT_TYPE_EXTENSION, number));
        holder.displayNameView.setText(name);
        holder.numberView.setText(number);
        // Extension rows can't be selected and have no photo, so the check box and image are
        // hidden and the initials from the name show instead.
        holder.checkBox.setVisibility(View.GONE);
        holder.avatarTextView.setText(StringUtils.getAvatarText(name));
        holder.avatarImage.setVisibility(View.GONE);
        ExtensionInfo status = ContactLookup.getInstance().getExtension(uri);
        // With no ExtensionInfo for the URI yet, as before any presence reply, the row shows the
        // offline text and icon.
        holder.presenceView.setText(status != null ? status.getTextRes() : R.string.status_offline);
        holder.presenceView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                status != null ? status.getIconRes() : R.drawable.status_offline, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        NumberHolder holder = new NumberHolder();
        // Inflated without a parent, so the root's layout parameters from the XML are not applied.
        View view = inflater.inflate(R.layout.activity_friend_numberlvitem, null);
        holder.checkBox = (CheckBox) view.findViewById(R.id.friend_item_radiobox);
        holder.displayNameView = (TextView) view.findViewById(R.id.friend_item_textView_displayname);
        holder.numberView = (TextView) view.findViewById(R.id.friend_item_textView_number);
        holder.avatarTextView = (TextView) view.findViewById(R.id.user_avatar_text);
        holder.avatarImage = (RoundedImageView) view.findViewById(R.id.user_avatar_image);
        holder.avatarTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, avatarTextSize);
        holder.presenceView = (TextView) view.findViewById(R.id.friend_item_textView_presence);
        // bindView finds the views through this tag instead of looking them up on each bind.
        view.setTag(holder);
        return view;
    }
}
