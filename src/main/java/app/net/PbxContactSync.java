/*
 * Keeps PBX contact groups and their member contacts in the local database by syncing on a Timer
 * from a shared singleton. scheduleSync starts a repeating task that, holding the groupCache lock,
 * compares the server contact version with the one stored per account and, when they differ or
 * force is set, pages through all groups, then all contacts, then each group's members with
 * blocking requests. Contacts left over after members are removed go into a catch-all group; the
 * version is stored and the groups saved only when every step succeeds, and the cache is cleared
 * after each run. startSync and refresh feed a one-shot force flag into scheduleSync, and onUpdate
 * cancels the timer. The ResultListener callbacks separately fill groupCache from asynchronous
 * group and group-contact responses and report refresh state to the listener.
 */
package app.net;

import android.content.Context;
import android.text.TextUtils;

import com.ellazo.PortApplication;
import com.ellazo.R;
import com.ellazo.database.MessageDatabase;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;

import app.phone.model.Contact;
import app.phone.model.ContactGroup;
import app.phone.model.PreferenceStore;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Headers;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PbxContactSync extends FlaggedBase implements HttpManager.ResultListener {
    int contactTotal = 0;
    int pageCount = 0;
    boolean initialSync = true;
    /**
     * The timer run holds this map's monitor for the whole sync, and getGroups, stop and startSync
     * lock it too, so none of them interleaves with a sync.
     */
    final IndexedMap<String, ContactGroup> groupCache = new IndexedMap<>(false);

    /**
     * volatile so the double-checked creation in getInstance publishes a fully built instance.
     */
    private static volatile PbxContactSync instance;

    private Timer timer;
    private TimerTask idleTask = new TimerTask() {
        @Override
        public void run() {
        }
    };
    /**
     * True while a timer run is in progress; scheduleSync leaves the existing timer alone while it
     * is set.
     */
    private boolean syncing = false;

    /**
     * Every contact from the last contact load, keyed by contact key; group loading removes
     * members, so it ends up holding the contacts that are in no group. It is emptied only when a
     * new sync gets its first group page.
     */
    HashMap<String, Contact> contacts = new HashMap<>();


    public static PbxContactSync getInstance() {
        if (instance == null) {
            synchronized (PbxContactSync.class) {
                if (instance == null) {
                    instance = new PbxContactSync();
                }
            }
        }
        return instance;
    }


    public List<Contact> getContactList() {
        return null;
    }

    /**
     * Pages through all contacts from offset. A repeated key overwrites the earlier contact.
     * Returns false on an empty body or bad JSON of any page, and true without any request when
     * there is no gateway URL.
     */
    private boolean loadContacts(int offset, int page) {
        String apiUrl = ApiUrls.buildGatewayUrl("/api/contacts");
        if (apiUrl != null) {
            HashMap<String, String> headers = new HashMap<>();
            HashMap<String, String> params = new HashMap<>();
            params.put("skip", offset + "");
            params.put("top", page + "");
            // requestSync blocks; this runs on the timer thread while it holds the groupCache
            // lock, so the whole sync holds the lock across network waits.
            final String result = HttpManager.getInstance().requestSync(apiUrl, 0, headers, params);
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray items = jsonObject.getJSONArray("items");
                    // A page shorter than page ends the paging, and an empty items array counts as
                    // short too. Example: 250 contacts with page 100 take requests at skip 0, 100
                    // and 200, the last returning 50.
                    int count = items.length();
                    for (int j = 0; j < items.length(); j++) {
                        JSONObject jObject = items.getJSONObject(j);
                        Contact item = Contact.fromJson(jObject);
                        if (item != null) {
                            contacts.put(item.getKey(), item);
                        }
                    }
                    boolean synResult = true;
                    // a full page means there may be more
                    if (count == page) {
                        PortApplication.getTracker().trackEvent("pbxAllContactsListSyn", "skip" + offset + "contactsCount" +count);
                        // The next offset counts the records received, repeated keys included.
                        // With page 100, a first page of 100 makes the next request skip 100. A
                        // later page that fails fails the whole load.
                        synResult = loadContacts(offset + count, page);
                    }
                    // For a full page this event is tracked twice, once before and once after the
                    // deeper pages load.
                    PortApplication.getTracker().trackEvent("pbxAllContactsListSyn", "skip" + offset + "contactsCount" +count);
                    return synResult;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }else{
            return true;
        }

    }

    // Loads all group pages, then all contacts and the members of each group.
    private boolean loadContactGroups(int offset, int page) {
        String apiUrl = ApiUrls.buildGatewayUrl("/api/contact_groups");
        // Without a gateway URL nothing is requested and true comes back, which scheduleSync
        // counts as success.
        if (apiUrl != null) {
            HashMap<String, String> headers = new HashMap<>();
            HashMap<String, String> params = new HashMap<>();
            params.put("top", page + "");
            params.put("skip", offset + "");
            PortApplication.getTracker().trackEvent("pbxContactGroupsListsyn", "skip =" + offset);

            final String result = HttpManager.getInstance().requestSync(apiUrl, 0, headers, params);
            if (!TextUtils.isEmpty(result)) {
                try {
                    // only the first page starts from empty; later pages add to it
                    if (offset == 0) {
                        // Clearing waits for a non-empty body, so an empty first response keeps
                        // the previous contents and returns false.
                        groupCache.clear();
                        contacts.clear();
                    }

                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray items = jsonObject.getJSONArray("items");
                    int count = items.length();
                    for (int j = 0; j < items.length(); j++) {
                        JSONObject jObject = items.getJSONObject(j);
                        // getString throws when id, name or description is missing, so one
                        // incomplete group fails the whole sync through the catch below.
                        String groupId = jObject.getString("id");
                        String groupName = jObject.getString("name");
                        String groupdesc = jObject.getString("description");
                        ContactGroup item = new ContactGroup(groupId, groupName, 0, groupdesc);
                        // A repeated id replaces the earlier group.
                        groupCache.put(groupId, item);
                    }
                    PortApplication.getTracker().trackEvent("pbxContactGroupsListsyn", "size =" + count);
                    boolean synResult = true;
                    if (count == page) {
                        // The next offset counts the groups received, e.g. 100 after one full
                        // page. The deepest call's result is passed back up unchanged.
                        synResult = loadContactGroups(offset + count, page);
                        PortApplication.getTracker().trackEvent("pbxContactGroupsListsyn", "skip =" + offset + "synResult" + synResult);

                    } else {
                        // Only the call that gets the last, short page reaches this branch, so
                        // contacts and members load once, after every group is cached.
                        // loadContacts fills contacts with all contacts before
                        // loadAllGroupContacts removes the members.
                        synResult = loadContacts(0, 100);
                        if (synResult) {
                            synResult = loadAllGroupContacts();
                        }
                        PortApplication.getTracker().trackEvent("pbxContactGroupsListsyn all", "skip =" + offset + "synResult" + synResult);

                    }
                    return synResult;

                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;

                }
            } else {
                PortApplication.getTracker().trackEvent("pbxContactGroupsListsyn ", "empty");

            }
            return false;
        } else {
            return true;
        }
    }


    private boolean loadGroupContacts(ContactGroup group, int offset, int pageSize) {
        String apiUrl = ApiUrls.buildGatewayUrl("/api/contact_groups");
        // A missing URL or a null group counts as success without a request.
        if (apiUrl != null && group != null) {
            HashMap<String, String> headers = new HashMap<>();
            HashMap<String, String> params = new HashMap<>();
            params.put("skip", offset + "");
            params.put("top", pageSize + "");
            // Members come from a per-group path under the groups endpoint, built from the group's
            // id.
            String url = apiUrl + "/" + group.getId() + "/contacts";
            PortApplication.getTracker().trackEvent("pbxGroupContactsListSyn",  "group" +group.getName()+  "skip =" + offset);

            final String result = HttpManager.getInstance().requestSync(url, 0, headers, params);
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject rootObj = new JSONObject(result);

                    JSONArray items = rootObj.getJSONArray("items");
                    int count = items.length();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject itemObj = items.getJSONObject(i);
                        Contact item = Contact.fromJson(itemObj);
                        if (item != null) {
                            // what is left in contacts afterwards belongs to no group
                            contacts.remove(item.getKey());
                            group.addContact(item);
                        }
                    }
                    if (count == pageSize) {
                        // The next offset comes from the group itself, which loadContactGroups
                        // created with a count of 0. A later page that fails fails the group.
                        return loadGroupContacts(group, group.getCount(), pageSize);
                    }
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            // An empty body fails this group, and loadAllGroupContacts then stops.
            return false;
        }
        return true;
    }

    private boolean loadAllGroupContacts() {
        // Groups are read by position up to this size; the loop below stops at the first group
        // that fails, leaving later groups without members, and returns false.
        int size = groupCache.size();
        PortApplication.getTracker().trackEvent("pullPbxGroupContacts", "getgroupsize =" + size);
        boolean synSuccess = true;


        for (int j = 0; j < size && synSuccess; j++) {
            ContactGroup contactGroup = groupCache.valueAt(j);
            if (contactGroup != null) {
                // Each group's members load from offset 0 in pages of 100.
                synSuccess = loadGroupContacts(contactGroup, 0, 100);
                PortApplication.getTracker().trackEvent("pullPbxGroupContacts", "group =" + contactGroup.getName() + synSuccess);

            }

        }
        return synSuccess;

    }

    /**
     * Only the group cache is cleared here, under its lock, so a running sync ends first. The
     * timer keeps running.
     */
    @Override
    public void stop() {
        synchronized (groupCache) {
            groupCache.clear();
        }
    }

    @Override
    public void onSuccess(HttpManager.RequestInfo requestInfo, Request request, int httpStatus, Headers headers, String result) {
        switch (requestInfo.getOperation()) {
            case PBX_CONTACT_GROUPS: {
                if (!TextUtils.isEmpty(result)) {
                    // The page index is read from the outgoing request's pagination header; a
                    // missing or non-numeric value leaves -1 and the body is skipped.
                    String strPage = request.header("pagination");
                    int pageIdx = -1;
                    try {
                        pageIdx = Integer.parseInt(strPage);
                    } catch (Exception e) {
                    }
                    if (pageIdx >= 0) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // count is the number of groups in this response; exactly 100 is taken
                            // as a full page and the next page index is requested with this object
                            // as listener, e.g. page 0 leads to page 1.
                            int count = jsonObject.getInt("count");
                            if (count > 0) {
                                JSONArray innerObj = jsonObject.getJSONArray("contactGroups");
                                for (int i = 0; i < innerObj.length(); i++) {
                                    JSONObject jObject = innerObj.getJSONObject(i);
                                    ContactGroup group = ContactGroup.fromJson(jObject);
                                    if (group != null) {
                                        groupCache.put(group.getId(), group);
                                    }
                                }
                            }
                            if (count == 100) {
                                ApiUrls.getContactGroups((pageIdx + 1) + "", "100", this);
                            } else {
                                getContactList();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // REFRESH_SUCCESS is reported even when the body was empty, could not be parsed or
                // had a bad page index.
                if (listener != null) {
                    listener.onRefreshState(ApiUrls.ApiOperation.PBX_CONTACT_GROUPS, RefreshListener.RefreshState.REFRESH_SUCCESS);
                }
                break;
            }
            case PBX_GROUP_CONTACTS:
                if (!TextUtils.isEmpty(result)) {
                    PortApplication.getTracker().trackEvent("PBX_GROUP_CONTACTS", "result:" + result);
                    try {
                        // The group comes from the contact_grpid query parameter of the request;
                        // contacts for a group not in groupCache are dropped.
                        String grpid = request.url().queryParameter("contact_grpid");
                        JSONObject rootObj = new JSONObject(result);
                        int count = rootObj.getInt("count");
                        if (count > 0) {
                            ContactGroup group = groupCache.get(grpid);
                            if (group != null) {
                                JSONArray innerObj = rootObj.getJSONArray("contacts");
                                for (int i = 0; i < innerObj.length(); i++) {
                                    JSONObject jObject = innerObj.getJSONObject(i);
                                    Contact contact = Contact.fromJson(jObject);
                                    if (contact != null) {
                                        group.addContact(contact);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // As above, success is reported whatever the body held.
                if (listener != null) {
                    listener.onRefreshState(ApiUrls.ApiOperation.PBX_GROUP_CONTACTS, RefreshListener.RefreshState.REFRESH_SUCCESS);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgress(HttpManager.RequestInfo requestInfo, String filepath, long total, long current) {

        switch (requestInfo.getOperation()) {
            case PBX_CONTACT_GROUPS:
                break;
            default:
                break;
        }
    }

    @Override
    public void startSync(Context context, String filter) {
        // Set before refresh so the first scheduleSync ignores the stored version and always syncs.
        flagged = true;
        synchronized (groupCache) {
            groupCache.clear();
        }
        refresh(context, filter);
    }

    @Override
    public void refresh(Context context, String filter) {

        // Only the first refresh after startSync passes true; clearing flagged here makes later
        // refreshes compare versions.
        scheduleSync(context, flagged);
        flagged = false;
    }

    @Override
    public void onUpdate() {
        // Timer.cancel lets a run already in progress finish and only stops future runs; the next
        // scheduleSync builds a new timer.
        if (timer != null) {
            timer.cancel();
        }
        timer = null;


    }

    @Override
    public void onFailure(HttpManager.RequestInfo requestInfo, Request request, String msg) {

        switch (requestInfo.getOperation()) {
            case PBX_CONTACT_GROUPS: {

                // Failures are only relayed to the listener; nothing is retried here.
                if (listener != null) {
                    listener.onRefreshState(ApiUrls.ApiOperation.PBX_CONTACT_GROUPS, RefreshListener.RefreshState.REFRESH_FAILED);
                }


                break;
            }
            case PBX_GROUP_CONTACTS:
                if (listener != null) {
                    listener.onRefreshState(ApiUrls.ApiOperation.PBX_GROUP_CONTACTS, RefreshListener.RefreshState.REFRESH_FAILED);
                }
                break;
            default:
                break;
        }
    }

    public LinkedHashMap<String, ContactGroup> getGroups() {
        // A snapshot copy in groupCache's order, so callers can iterate it while the cache is
        // later cleared; the ContactGroup objects themselves are shared. Called from inside the
        // timer run, it takes the same monitor again, which Java's reentrant locks allow.
        LinkedHashMap<String, ContactGroup> ret = new LinkedHashMap<>();
        synchronized (groupCache) {
            for (Map.Entry<String, ContactGroup> entry : groupCache.entries()) {
                ret.put(entry.getKey(), entry.getValue());
            }
            return ret;
        }
    }

    public boolean scheduleSync(Context context, boolean force) {
        // duration is in minutes: the resource default, replaced by the stored preference when one
        // is present.
        int duration = context.getResources().getInteger(R.integer.prefrence_displayname_syninterval_default);
        duration = PreferenceStore.getInstance().getInt(context, "lfkerhgm", duration);
        // While a run is in progress nothing is rescheduled and the old timer keeps its period,
        // yet true is still returned.
        if (!syncing) {
            if (timer != null){
                timer.cancel();
            }
            // Any previous timer is cancelled first, so the old schedule stops before the new one
            // starts.
            timer = new Timer();
            // The first run starts after 300 ms and then repeats every duration minutes, e.g. 30
            // gives 1,800,000 ms; Timer.schedule rejects a period of 0 or less with
            // IllegalArgumentException.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (groupCache) {
                        syncing = true;
                        // Without a default account the version key uses -1.
                        int accId = -1;
                        Account account = AccountManager.getDefaultAccount(context);
                        if (account != null) {
                            accId = account.getId();
                        }

                        final String apiVersion = ApiUrls.getContactVersion();
                        String localVersion = null;
                        // With force, localVersion stays null, and equalsIgnoreCase(null) is
                        // false, so the check below always syncs.
                        if (!force) {
                            localVersion = PreferenceStore.getInstance().getString(context, "3fnfo83k-" + accId, "");
                        }
                        PortApplication.getTracker().trackEvent("getPbxGroupsAndContacts", "forceUpdate =" + force + "pbxContactVersion" + apiVersion + "localContactVersion" + localVersion);

                        // only sync when the server version differs from the stored one
                        if (TextUtils.isEmpty(apiVersion) || !apiVersion.equalsIgnoreCase(localVersion)) {
                            // An empty server version also makes every run load, since there is
                            // nothing to compare.
                            boolean success = loadContactGroups(0, 100);
                            if (success) {
                                // contacts not in any group go into a catch-all group
                                if (contacts.size() > 0){
                                    // The catch-all group gets ROOT_ID and its initial count is
                                    // the number of leftover contacts.
                                    ContactGroup group = new ContactGroup(ContactGroup.ROOT_ID, "#", contacts.size(), "");
                                    for ( Contact contact: contacts.values()   ) {
                                        if (contact != null){
                                            group.addContact(contact);
                                        }
                                    }
                                    groupCache.put(group.getId(), group);
                                }
                                // The version is stored only after a full success, so a failed run
                                // tries again on the next tick.
                                PreferenceStore.getInstance().putString(context, "3fnfo83k-" + accId, apiVersion);
                                PortApplication.getTracker().trackEvent("getPbxGroupsAndContacts", "save 3fnfo83k-" + accId + "pbxContactVersion" + apiVersion);
                                MessageDatabase.saveContactGroups(context, getGroups(), accId);
                            } else {
                                PortApplication.getTracker().trackEvent("getPbxGroupsAndContacts", "failed");
                            }
                            // The cache is emptied after saving, so outside a run groupCache holds
                            // nothing from this path.
                            groupCache.clear();
                        } else {
                            PortApplication.getTracker().trackEvent("getPbxGroupsAndContacts", "not update");
                            groupCache.clear();
                        }


                        // The listener hears REFRESH_SUCCESS after every run, whether it loaded,
                        // failed or found nothing new.
                        syncing = false;
                        if (listener != null) {
                            listener.onRefreshState(ApiUrls.ApiOperation.PBX_CONTACT_GROUPS, RefreshListener.RefreshState.REFRESH_SUCCESS);
                        }
                    }
                }
            }, 300, duration * 60 * 1000);
        }
        return true;
    }

}
