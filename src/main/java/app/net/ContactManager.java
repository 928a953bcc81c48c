/*
 * Downloads the PBX 12 phone book and stores it for the default account. startSync clears the
 * group map and asks for page 0 of groups. onSuccess asks for the next groups page while a reply's
 * count is 100, then sets pending to the number of groups and requests each group's contacts,
 * following their pages the same way. Each finished group lowers pending, and the last one
 * triggers save, which writes the groups and tells the listener. groups, pending and context are
 * shared across replies without locks and rely on the single callback thread.
 */
package app.net;

import android.content.Context;

import com.ellazo.PortApplication;
import com.ellazo.database.MessageDatabase;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;

import app.phone.model.Contact;
import app.phone.model.ContactGroup;

import java.util.HashMap;
import java.util.LinkedHashMap;

import okhttp3.Headers;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The PBX 12 phone book, the counterpart of PbxContactSync for PBX 16. startSync fetches the
 * contact groups page by page, then the contacts of each group, and stores them all for the
 * default account once the last group is in. Pages are 100 entries, their index (from 0) in the
 * "pagination" header. All replies come on HttpManager's one callback thread.
 */
public class ContactManager extends FlaggedBase implements HttpManager.ResultListener {

    /**
     * volatile lets the double-checked creation in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile ContactManager instance;

    /**
     * Maps group id to group; contact replies find their group here by the contact_grpid they were
     * requested with.
     */
    final IndexedMap<String, ContactGroup> groups = new IndexedMap<>(false);
    Context context;
    /** Groups whose contacts are still coming. */
    int pending;

    public static ContactManager getInstance() {
        if (instance == null) {
            synchronized (ContactManager.class) {
                // This second check inside the lock stops two threads that both saw null from
                // making two instances.
                if (instance == null) {
                    instance = new ContactManager();
                }
            }
        }
        return instance;
    }

    /**
     * The stored PBX phone book contact of the default account that has the user part of uri as
     * a number, or null.
     */
    public static Contact findContact(Context context, String uri) {
        Account account = AccountManager.getDefaultAccount(context);
        // Without a default account there is no stored phone book to search, so the answer is
        // null.
        return account == null ? null : MessageDatabase.findNetworkContact(context, SipUriParser.getUriUser(uri), true,
                account.getId());
    }

    @Override
    public void startSync(Context context, String filter) {
        // The application context is kept because this singleton outlives any activity that starts
        // a sync.
        this.context = context.getApplicationContext();
        // Starting over drops the groups of an earlier run before page 0 is requested.
        groups.clear();
        ApiUrls.getContactGroups("0", "100", this);
    }

    /**
     * Nothing here repeats, so there is nothing to stop.
     */
    @Override
    public void onUpdate() {
    }

    void loadContacts(ContactGroup group, int page) {
        String url = ApiUrls.buildGatewayUrl("/api/contacts");
        if (url == null) {
            return;
        }
        HashMap<String, String> headers = new HashMap<>();
        // The page index goes in a header, not the query; onSuccess reads it back from the sent
        // request to ask for the next page.
        headers.put("pagination", "" + page);
        HashMap<String, String> params = new HashMap<>();
        params.put("contact_grpid", group.getId());
        params.put("size", "100");
        HttpManager.getInstance().requestAsync(new HttpManager.RequestInfo(ApiUrls.ApiOperation.PBX_GROUP_CONTACTS), url,
                0, headers, params, this);
    }

    void save() {
        Account account = AccountManager.getDefaultAccount(context);
        if (account != null) {
            // The default account is looked up again here, so the result goes to whichever account
            // is default when the last group arrives.
            MessageDatabase.saveContactGroups(context, new LinkedHashMap<>(groups), account.getId());
        }
        // Success is reported even when there was no default account to save under.
        if (listener != null) {
            listener.onRefreshState(ApiUrls.ApiOperation.PBX_CONTACT_GROUPS, RefreshListener.RefreshState.REFRESH_SUCCESS);
        }
    }

    @Override
    public void onSuccess(HttpManager.RequestInfo requestInfo, Request request, int statusCode, Headers headers, String body) {
        try {
            // A request sent without the header counts as page 0.
            int page = StringUtils.parseInt(request.header("pagination"), 0);
            JSONObject json = new JSONObject(body);
            int count = json.getInt("count");
            switch (requestInfo.getOperation()) {
                case PBX_CONTACT_GROUPS: {
                    JSONArray items = json.getJSONArray("contactGroups");
                    for (int i = 0; i < items.length(); i++) {
                        ContactGroup group = ContactGroup.fromJson(items.getJSONObject(i));
                        if (group != null) {
                            groups.put(group.getId(), group);
                        }
                    }
                    // A count of exactly 100 is taken as a full page, so the next page is asked
                    // for; any other count ends the listing. Counts of 100 then 30 fetch pages 0
                    // and 1, and only then do contact requests start.
                    if (count == 100) {
                        ApiUrls.getContactGroups("" + (page + 1), "100", this);
                    } else if (groups.isEmpty()) {
                        // No groups at all still saves, storing the empty set and reporting
                        // success.
                        save();
                    } else {
                        // Set before any contact request goes out, so an early reply can't bring
                        // it to zero too soon.
                        pending = groups.size();
                        for (ContactGroup group : groups.values()) {
                            loadContacts(group, 0);
                        }
                    }
                    break;
                }
                case PBX_GROUP_CONTACTS: {
                    // The group comes from the contact_grpid parameter of the request this reply
                    // answers.
                    ContactGroup group = groups.get(request.url().queryParameter("contact_grpid"));
                    if (group == null) {
                        break;
                    }
                    JSONArray items = json.getJSONArray("contacts");
                    for (int i = 0; i < items.length(); i++) {
                        Contact contact = Contact.fromJson(items.getJSONObject(i));
                        if (contact != null) {
                            group.addContact(contact);
                        }
                    }
                    if (count == 100) {
                        // A full page keeps this group open, and only its last page lowers
                        // pending. With three groups, save runs after the last page of whichever
                        // group finishes last.
                        loadContacts(group, page + 1);
                    } else if (--pending == 0) {
                        save();
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (JSONException e) {
            // A malformed reply is only logged; nothing is reported to the listener.
            PortApplication.getInstance().log("ContactManager", e.toString());
        }
    }

    @Override
    public void onProgress(HttpManager.RequestInfo requestInfo, String filepath, long total, long current) {
    }

    /**
     * A failed page leaves the stored phone book as it was.
     */
    @Override
    public void onFailure(HttpManager.RequestInfo requestInfo, Request request, String msg) {
        if (listener != null) {
            // The operation that failed is passed on, so the listener can tell a groups page from
            // a contacts page.
            listener.onRefreshState(requestInfo.getOperation(), RefreshListener.RefreshState.REFRESH_FAILED);
        }
    }
}
