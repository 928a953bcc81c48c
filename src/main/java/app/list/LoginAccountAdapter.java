/*
 * Shows saved accounts from a cursor as user@domain rows, each with a delete button. newView sets
 * the listeners once per row view. bindView re-tags the delete button with the Account built from
 * the current cursor row, so a reused view acts on the account it now shows.
 */
package app.list;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.ellazo.R;
import com.ellazo.manager.Account;

/**
 * The saved accounts under the login screen's user name. A row click picks the account, its
 * delete button removes it; the delete button carries the Account as its tag.
 */
public class LoginAccountAdapter extends CursorAdapter {

    final View.OnClickListener rowListener;
    final View.OnClickListener deleteListener;

    public LoginAccountAdapter(Context context, Cursor c, int flags, View.OnClickListener rowListener,
                               View.OnClickListener deleteListener) {
        super(context, c, flags);
        this.rowListener = rowListener;
        this.deleteListener = deleteListener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.activity_login_item, parent, false);
        // One listener serves every row, so it must tell rows apart by the view it receives.
        view.setOnClickListener(rowListener);
        view.findViewById(R.id.activity_login_item_user_del).setOnClickListener(deleteListener);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Account account = Account.fromCursor(cursor);
        ((TextView) view.findViewById(R.id.activity_login_item_user_name)).setText(account.getUsername() + "@" + account.getDomain());
        view.findViewById(R.id.activity_login_item_user_del).setTag(account);
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return Account.fromCursor(cursor).getUsername();
    }
}
