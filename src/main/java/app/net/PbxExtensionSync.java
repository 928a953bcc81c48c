/*
 * Fetches PBX extensions from the HTTP API in pages of 100, stores them in the message database
 * under the default account's domain and reports the refresh state to the listener. load works out
 * the next page from how many rows are already stored for the current filter. When a page holds
 * fewer than 100 entries, onSuccess sets lastPage, and load then reports success without making a
 * request until the filter changes, stop runs or reload clears the table. dispatch looks up a
 * single number for a given domain and either saves the matches or removes that stored extension.
 * One shared instance holds the filter and lastPage across calls.
 */
package app.net;

import android.content.Context;
import android.text.TextUtils;

import com.ellazo.PortApplication;
import com.ellazo.database.MessageDatabase;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;

import java.util.HashMap;
import java.util.Objects;

import okhttp3.Headers;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PbxExtensionSync extends AbstractSender implements HttpManager.ResultListener{
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile PbxExtensionSync instance;
    /**
     * Becomes true after a page under the current filter came back with fewer than 100 entries.
     */
    boolean lastPage = false;
    /**
     * The query load used last; it is null before the first load and "" for an empty match.
     */
    private String filter;

    public static PbxExtensionSync getInstance() {
        if (instance == null) {
            synchronized (PbxExtensionSync.class) {
                if (instance == null) {
                    instance = new PbxExtensionSync();
                }
            }
        }

        return instance;
    }

    @Override
    public void stop() {
        // Clearing lastPage makes the next load call fetch again instead of reporting success
        // without a request.
        this.lastPage = false;
    }

    /**
     * synchronized makes responses arriving on different threads update lastPage and the database
     * one at a time.
     */
    @Override
    public synchronized void onSuccess(HttpManager.RequestInfo task, Request request, int code, Headers headers, String response) {
        ApiUrls.ApiOperation operation = task.getOperation();
        switch (operation){
            case PBX_EXTENSIONS:{
                do {
                    Context context = PortApplication.getAppContext();
                    // An empty response skips parsing but still reports success below.
                    if (!TextUtils.isEmpty(response)){
                        PortApplication.getLogger().log("PbxExtension12", "success");
                        try {
                            JSONObject json = new JSONObject(response);
                            JSONArray extensions = json.getJSONArray("extensions");
                            // a page with fewer than 100 entries is the last one
                            if (extensions.length() < 100){
                                // Stays true until the filter changes or stop runs; meanwhile
                                // load requests nothing.
                                this.lastPage = true;
                            }else{
                                this.lastPage = false;
                            }
                            // Without an account or context the page is dropped, but lastPage has
                            // already been updated from it.
                            Account account = AccountManager.getDefaultAccount(context);
                            if (account != null && context != null){
                                MessageDatabase.saveExtensions(context, extensions, account.getDomain(), 12);
                            }
                        } catch (JSONException e) {
                            // A parse failure, such as a missing "extensions" key, leaves lastPage
                            // unchanged, and success is still reported below.
                            e.printStackTrace();
                        }
                    }
                    if (listener != null){
                        listener.onRefreshState(ApiUrls.ApiOperation.PBX_EXTENSIONS, RefreshListener.RefreshState.REFRESH_SUCCESS);
                    }
                } while (false);
            }
                break;
            case MATCH_PBX_EXTENSION:{
                // The do-while(false) lets each break below leave the block early and skip the
                // database write.
                do {
                    Context context = PortApplication.getAppContext();
                    if (!TextUtils.isEmpty(response)){
                        PortApplication.getLogger().log("PbxExtension12", "success");
                        try {
                            JSONObject json = new JSONObject(response);
                            JSONArray extensions = json.getJSONArray("extensions");
                            // number and domain come from the params that dispatch put into the
                            // task.
                            String number = (String) task.getParams().get("number");
                            String domain = (String) task.getParams().get("domain");
                            if (StringUtils.isEmpty(domain)){
                                break;
                            }
                            if (context == null){
                                break;
                            }
                            // An empty result removes the stored number for that domain, so an
                            // extension the server no longer returns is also dropped locally.
                            if (extensions.length() > 0){
                                MessageDatabase.saveExtensions(context, extensions, domain, 12);
                            }else{
                                MessageDatabase.removeExtension(context, number, domain);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } while (false);
            }
                break;
        }
    }

    @Override
    public void onProgress(HttpManager.RequestInfo task, String filepath, long total, long current) {
        ApiUrls.ApiOperation operation = task.getOperation();
        switch (operation){
            case PBX_EXTENSIONS:
                break;
        }
    }

    @Override
    public void reload(Context context, String match) {
        stop();
        // Deleting first leaves no stored rows for the domain, so load counts 0 and starts
        // again at page 1.
        Account account = AccountManager.getDefaultAccount(context);
        if (account != null){
            MessageDatabase.clearExtensions(context, account.getDomain());
        }
        load(context, match);
    }

    @Override
    public void load(Context context, String match) {
        // page is set only on the fetch path; count stays 0 when the filter changed, which makes
        // that fetch page 1.
        int page;
        int count = 0;
        Account account = null;
        // A null or empty match becomes "", so it compares equal to an empty filter.
        String query = TextUtils.isEmpty(match) ? "" : match;
        if (TextUtils.isEmpty(filter)){
            filter = "";
        }
        if (!Objects.equals(filter, query)){
            filter = query;
            lastPage = false;
        }else {
            // With an unchanged filter, the stored row count picks the page: 250 rows gives 250 /
            // 100 + 1 = 3.
            account = AccountManager.getDefaultAccount(context);
            if (account != null){
                count = MessageDatabase.countExtensions(context, account.getDomain(), filter);
            }
        }
        if (lastPage){
            if (listener != null){
                listener.onRefreshState(ApiUrls.ApiOperation.PBX_EXTENSIONS, RefreshListener.RefreshState.REFRESH_SUCCESS);
            }
        }else {
            // next page to fetch, 100 entries per page
            page = (count / 100) + 1;
            PortApplication.getLogger().log("pbxExtensionListv16", "index" + page + " filter" +  query);
            // The page and page size go to the API as strings, and the response is handled in
            // onSuccess under PBX_EXTENSIONS.
            ApiUrls.getExtensions(new HttpManager.RequestInfo(ApiUrls.ApiOperation.PBX_EXTENSIONS), page + "", "100", query, this);
        }
    }

    @Override
    public void dispatch(String name, String domain){
        HashMap<String, Object> params = new HashMap<>();
        params.put("number", name);
        params.put("domain", domain);
        HttpManager.RequestInfo task = new HttpManager.RequestInfo(ApiUrls.ApiOperation.MATCH_PBX_EXTENSION, params);
        // Always asks for page 1 with up to 100 results, using name as the query; the
        // MATCH_PBX_EXTENSION branch of onSuccess then handles the response.
        ApiUrls.getExtensions(task, "1", "100", name, this);
    }

    @Override
    public void onFailure(HttpManager.RequestInfo task, Request request, String reason) {
        // Only list fetches report failure; a failed match lookup is ignored, and lastPage is left
        // as it was, so the next load asks for the same page again.
        ApiUrls.ApiOperation operation = task.getOperation();
        switch (operation){
            case PBX_EXTENSIONS:{
                do {
                    PortApplication.getLogger().log("PBXExtension", "onReqFailed 12" + reason);
                    if (listener != null){
                        listener.onRefreshState(ApiUrls.ApiOperation.PBX_EXTENSIONS, RefreshListener.RefreshState.REFRESH_FAILED);
                    }
                } while (false);
            }break;
        }
    }
}
