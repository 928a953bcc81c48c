/*
 * Keeps the default account's PBX extensions in MessageDatabase filled from the server through a
 * shared singleton. load compares the local extension count with the last server total and
 * requests users only when they differ; stop and reload turn the next load into a forced one whose
 * response first clears the domain's extensions. Responses are written in the synchronized
 * onSuccess, and dispatch checks a single number, saving the server's match or removing the local
 * entry when there is none.
 */
package app.net;

import android.content.Context;
import android.text.TextUtils;

import com.ellazo.PortApplication;
import com.ellazo.database.MessageDatabase;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;

import java.util.HashMap;

import okhttp3.Headers;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PbxExtensionSyncV16 extends AbstractSender implements HttpManager.ResultListener {
    /**
     * The filter of the last load; the response handler reads the filter back from the request URL
     * instead.
     */
    String filter;
    /**
     * Server total from the last counted response. -1 never equals a local count, so the first
     * load always sends a request.
     */
    int lastCount = -1;

    private static volatile PbxExtensionSyncV16 instance;

    /**
     * Set by stop. The next load sends a forced reload and clears the flag.
     */
    boolean forceFull = false;

    public static PbxExtensionSyncV16 getInstance() {
        if (instance == null) {
            synchronized (PbxExtensionSyncV16.class) {
                if (instance == null) {
                    instance = new PbxExtensionSyncV16();
                }
            }
        }
        return instance;
    }

    /**
     * Clears nothing when there is no app context or no default account.
     */
    private void clearExtensions() {
        Context context = PortApplication.getAppContext();
        if (context != null) {
            Account account = AccountManager.getDefaultAccount(context);
            if (account != null) {
                MessageDatabase.clearExtensions(context, account.getDomain());
            }
        }
    }

    @Override
    public void stop() {
        // Nothing is cancelled; only the next load changes.
        forceFull = true;
    }

    @Override
    public synchronized void onSuccess(HttpManager.RequestInfo requestInfo, Request request, int httpStatus, Headers headers, String result) {
        switch (requestInfo.getOperation()) {
            case PBX_FORCE_EXTENSIONS:
                // Clearing happens before the body is checked, so an empty forced response leaves
                // the domain with no extensions.
                clearExtensions();
                handleExtensionsResponse(request, result);
                break;

            case PBX_EXTENSIONS:
                handleExtensionsResponse(request, result);
                break;

            case MATCH_PBX_EXTENSION:
                if (!TextUtils.isEmpty(result)) {
                    PortApplication.getTracker().trackEvent("PbxExtension16", "success");

                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        JSONArray items = jsonObject.getJSONArray("items");


                        // number and domain are the values dispatch put into the request info.
                        String number = (String) requestInfo.getParams().get("number");
                        String domain = (String) requestInfo.getParams().get("domain");
                        Context context = PortApplication.getAppContext();
                        // An empty domain or missing context means nothing is written for this
                        // match.
                        if (StringUtils.isNotEmpty(domain) && context != null) {
                            if (items.length() > 0) {
                                MessageDatabase.saveExtensions(context,
                                        items,
                                        domain,
                                        16);
                            } else {
                                // no match on the server: drop the local entry
                                MessageDatabase.removeExtension(context, number, domain);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Match responses do not notify the listener.
                break;
            default:
                break;
        }

    }

    @Override
    public void onProgress(HttpManager.RequestInfo requestInfo, String filepath, long total, long current) {
    }


    @Override
    public void reload(Context context, String filter) {
        stop();
        // stop marks a forced reload, so the load call that follows refetches from offset 0.
        load(context, filter);
    }


    @Override
    public void load(Context context, String filter) {
        this.filter = filter;
        ApiUrls.ApiOperation operation = ApiUrls.ApiOperation.PBX_EXTENSIONS;
        // A forced load keeps localCount 0 and skips the database count.
        int localCount = 0;
        if (forceFull) {
            operation = ApiUrls.ApiOperation.PBX_FORCE_EXTENSIONS;
            forceFull = false;
        } else {
            // Without a default account localCount stays 0.
            Account account = AccountManager.getDefaultAccount(context);
            if (account != null) {
                localCount = MessageDatabase.countExtensions(context, account.getDomain(), this.filter);
            }
        }

        // nothing to fetch when the local count matches the last server count
        if (lastCount == localCount) {
            if (listener != null) {
                listener.onRefreshState(ApiUrls.ApiOperation.PBX_EXTENSIONS, RefreshListener.RefreshState.REFRESH_SUCCESS);
            }
        } else {
            PortApplication.getTracker().trackEvent("pbxExtensionListv16", "getsize" + localCount +" filter"+filter);
            // The request info carries the chosen operation, so onSuccess knows whether to clear
            // first; localCount, 100 and the filter go to getUsers.
            ApiUrls.getUsers(new HttpManager.RequestInfo(operation), localCount, 100, filter, this);


            PortApplication.getTracker().trackEvent("pbxExtensionListv16 2", "getsize" + localCount + " filter"+filter);

        }

    }

    @Override
    public void dispatch(String number, String domain) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("number", number);
        map.put("domain", domain);
        // The number doubles as the search filter, and the map lets onSuccess recover number and
        // domain.
        ApiUrls.getUsers(new HttpManager.RequestInfo(ApiUrls.ApiOperation.MATCH_PBX_EXTENSION, map), 0, 100, number, this);
    }

    @Override
    public void onFailure(HttpManager.RequestInfo requestInfo, Request request, String msg) {

        switch (requestInfo.getOperation()) {
            case PBX_FORCE_EXTENSIONS:
            case PBX_EXTENSIONS:
                PortApplication.getTracker().trackEvent("PBXExtension", "onReqFailed 16" + msg);
                if (listener != null) {
                    listener.onRefreshState(ApiUrls.ApiOperation.PBX_EXTENSIONS, RefreshListener.RefreshState.REFRESH_FAILED);
                }

                break;
            // A failed match request is ignored.
            default:
                break;
        }
    }

    private void handleExtensionsResponse(Request request, String result) {
        if (!TextUtils.isEmpty(result)) {
            PortApplication.getTracker().trackEvent("PbxExtension16", "success");

            try {
                JSONObject rootObj = new JSONObject(result);
                // The filter comes from the request URL, so it reflects the request this response
                // answers rather than the current field.
                String filter = request.url().queryParameter("filter");
                ApiUrls.getIntParam(request, "top", 0);
                boolean withCount = ApiUrls.getBooleanParam(request, "count", false);
                Context context = PortApplication.getAppContext();
                Account account = AccountManager.getDefaultAccount(context);
                if (account != null && context != null) {
                    if (withCount) {
                        // lastCount only updates when the request asked for a count; the next load
                        // compares it with the local count.
                        lastCount = rootObj.getInt("count");
                        // With the page size of 100 that load uses, a smaller total fits in one
                        // page, so with no filter the domain's extensions are cleared and replaced
                        // by this page. E.g. a total of 40 clears, then saves the returned items;
                        // a total of 250 keeps existing rows and adds this page.
                        if (lastCount < 100) {
                            if (TextUtils.isEmpty(filter)) {
                                MessageDatabase.clearExtensions(context, account.getDomain());
                            }
                        }
                    }
                    MessageDatabase.saveExtensions(context, rootObj.getJSONArray("items"), account.getDomain(), 16);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The listener gets REFRESH_SUCCESS even after an empty body or bad JSON, and also when
        // there is no account.
        if (listener != null) {
            listener.onRefreshState(ApiUrls.ApiOperation.PBX_EXTENSIONS, RefreshListener.RefreshState.REFRESH_SUCCESS);
        }

    }

}
