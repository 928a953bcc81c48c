package app.phone.model;

import android.content.Context;

import app.net.ExtensionInfo;
import app.net.SipUriParser;

import com.ellazo.PortApplication;
import com.ellazo.javabean.Status;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The presence of the extensions the presence server reports. Entries are keyed by extension
 * number, so "101" and "sip:101@domain" find the same one; an extension without an entry is
 * offline.
 */
public class ContactLookup {

    static final ContactLookup instance = new ContactLookup();

    final Map<String, ExtensionInfo> statuses = new ConcurrentHashMap<>();

    public static ContactLookup getInstance() {
        return instance;
    }

    /**
     * An offline extension loses its entry; otherwise its presence note names its state.
     */
    public void updateStatus(Context context, String uri, Status status) {
        if ("offline".equals(status.getStatus())) {
            clearStatus(uri, context);
        } else {
            statuses.put(SipUriParser.getUriUser(uri), new ExtensionInfo.Builder().setName(status.getPresence_note()).build(context));
        }
    }

    public void clearStatus(String uri, Context context) {
        statuses.remove(SipUriParser.getUriUser(uri));
    }

    public ExtensionInfo getExtension(String uri) {
        return statuses.get(SipUriParser.getUriUser(uri));
    }

    /**
     * The account's own presence; only the default account, the one that registers, has one.
     */
    public ExtensionInfo find(int accountId) {
        Account account = AccountManager.getDefaultAccount(PortApplication.getAppContext());
        return account != null && account.getId() == accountId ? getExtension(account.getUsername()) : null;
    }
}
