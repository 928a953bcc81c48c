package app.net;

import android.content.Context;

import com.ellazo.PortApplication;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;

import app.phone.model.PreferenceStore;

import java.util.HashMap;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Addresses of the PBX web API and the requests built on them. The base address is the setting
 * under WEB_URL_KEY (for example "http://127.0.0.1:8899"), else https:// and the default account's
 * domain. Every builder returns null when neither is there, and the request is then not sent.
 */
public class ApiUrls {

    /**
     * What a request was for; it travels in HttpManager.RequestInfo to the listener.
     */
    public enum ApiOperation {
        PBX_MESSAGE_SESSIONS, PBX_SESSION_MESSAGE,
        OFFLINE_LIST_LATEST, OFFLINE_LIST_BEFORE_PAGE, OFFLINE_LIST_BEFORE_ALL, OFFLINE_LIST_BETWEEN,
        OFFLINE_LIST_AFTER_PAGE, OFFLINE_LIST_AFTER_ALL, OFFLINE_UPDATE,
        FILE_DOWNLOAD, FILE_UPLOAD_INIT, FILE_UPLOAD_COMPLETE,
        PBX_USER_GET, PBX_USER_UPDATE,
        PBX_EXTENSIONS, PBX_FORCE_EXTENSIONS, MATCH_PBX_EXTENSION,
        PBX_CONTACT_GROUPS, PBX_GROUP_CONTACTS,
        PBX_FEATURE, PBX_EXTENSION_PARAMS,
        PBX_RING_GROUPS, PBX_VIRTUAL_RECEPTIONISTS, PBX_CALL_QUEUES
    }

    /** Setting with the PBX web address (scheme, host and port). */
    public static final String WEB_URL_KEY = "pbx_web_url";

    static String getBaseUrl() {
        Context context = PortApplication.getAppContext();
        String base = PreferenceStore.getInstance().getString(context, WEB_URL_KEY, null);
        if (StringUtils.isEmpty(base)) {
            Account account = AccountManager.getDefaultAccount(context);
            if (account == null || StringUtils.isEmpty(account.getDomain())) {
                return null;
            }
            base = "https://" + account.getDomain();
        }
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    public static String buildUrl(String path) {
        String base = getBaseUrl();
        return base == null ? null : base + path;
    }

    public static String buildGatewayUrl(String path) {
        return buildUrl(path);
    }

    public static String buildFileUrl(String path) {
        return buildUrl(path);
    }

    public static String buildFileDownloadUrl(String id) {
        return buildFileUrl("/api/files/" + id);
    }

    /**
     * v12 extension list: page counts from 1, size entries a page; query filters by name or
     * number when not empty.
     */
    public static void getExtensions(HttpManager.RequestInfo info, String page, String size, String query,
                                     HttpManager.ResultListener listener) {
        String url = buildGatewayUrl("/api/extensions");
        if (url == null) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("page", page);
        params.put("size", size);
        if (StringUtils.isNotEmpty(query)) {
            params.put("filter", query);
        }
        HttpManager.getInstance().requestAsync(info, url, 0, null, params, listener);
    }

    /**
     * v16 user list: top entries from skip on, with the total count; filter as in getExtensions.
     */
    public static void getUsers(HttpManager.RequestInfo info, int skip, int top, String filter,
                                HttpManager.ResultListener listener) {
        String url = buildGatewayUrl("/api/users");
        if (url == null) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("skip", String.valueOf(skip));
        params.put("top", String.valueOf(top));
        params.put("count", "true");
        if (StringUtils.isNotEmpty(filter)) {
            params.put("filter", filter);
        }
        HttpManager.getInstance().requestAsync(info, url, 0, null, params, listener);
    }

    /**
     * The extension's PBX settings: profile, voicemail, options and office hours.
     */
    public static void getExtensionParams(String extension, HttpManager.ResultListener listener) {
        String url = buildGatewayUrl("/api/extensions/" + extension + "/params");
        if (url == null) {
            return;
        }
        HttpManager.getInstance().requestAsync(new HttpManager.RequestInfo(ApiOperation.PBX_EXTENSION_PARAMS),
                url, 0, null, null, listener);
    }

    /**
     * A forwarding target list, {"count", "items"}: PBX_RING_GROUPS, PBX_VIRTUAL_RECEPTIONISTS or
     * PBX_CALL_QUEUES.
     */
    public static void getForwardTargets(ApiOperation operation, HttpManager.ResultListener listener) {
        String url = buildGatewayUrl(operation == ApiOperation.PBX_RING_GROUPS ? "/api/ring_groups"
                : operation == ApiOperation.PBX_CALL_QUEUES ? "/api/call_queues" : "/api/virtual_receptionists");
        if (url == null) {
            return;
        }
        HttpManager.getInstance().requestAsync(new HttpManager.RequestInfo(operation), url, 0, null, null, listener);
    }

    /**
     * Contact groups by page (from 0), the page number in the "pagination" header.
     */
    public static void getContactGroups(String page, String size, HttpManager.ResultListener listener) {
        String url = buildGatewayUrl("/api/contact_groups");
        if (url == null) {
            return;
        }
        HashMap<String, String> headers = new HashMap<>();
        headers.put("pagination", page);
        HashMap<String, String> params = new HashMap<>();
        params.put("size", size);
        HttpManager.getInstance().requestAsync(new HttpManager.RequestInfo(ApiOperation.PBX_CONTACT_GROUPS),
                url, 0, headers, params, listener);
    }

    /**
     * The server's contact version, asked synchronously; null when it can't be had.
     */
    public static String getContactVersion() {
        String url = buildGatewayUrl("/api/contacts/version");
        if (url == null) {
            return null;
        }
        String body = HttpManager.getInstance().requestSync(url, 0, null, null);
        try {
            return body == null ? null : new JSONObject(body).getString("version");
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Downloads url into dir under filename; the listener's success body is the file's path.
     */
    public static String downloadFile(String url, long sessionId, String msgId, String filename, String dir,
                                      HttpManager.ResultListener listener) {
        HttpManager.RequestInfo info = new HttpManager.RequestInfo(ApiOperation.FILE_DOWNLOAD, sessionId, msgId, filename);
        return HttpManager.getInstance().download(info, url, dir, listener);
    }

    /**
     * Opens an upload of the file at path. The server answers 202 with the upload's id and token
     * in headers; the info carries the path (as msg id) and the MIME type (as file name) on to the
     * complete step.
     */
    public static void initFileUpload(Context context, long sessionId, String msgId, String mimeType, String path,
                                      boolean notify, HttpManager.ResultListener listener) {
        String url = buildFileUrl("/api/files/uploads");
        if (url == null) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("mime_type", mimeType);
        } catch (JSONException e) {
        }
        HttpManager.getInstance().postJsonAsync(new HttpManager.RequestInfo(ApiOperation.FILE_UPLOAD_INIT,
                sessionId, path, mimeType), url, null, body, listener);
    }

    /**
     * The account configuration file a QR code points to.
     */
    public static void getConfigFile(String url, HttpManager.ResultListener listener) {
        HttpManager.getInstance().requestAsync(new HttpManager.RequestInfo(null), url, 0, null, null, listener);
    }

    /**
     * On log out: pending requests are dropped, the syncs stop and the token is given up.
     */
    public static void clearSessions(Context context) {
        HttpManager.getInstance().cancelAll();
        ComponentRegistry.shutdownAll(context);
    }

    public static int getIntParam(Request request, String name, int defValue) {
        return StringUtils.parseInt(request.url().queryParameter(name), defValue);
    }

    public static boolean getBooleanParam(Request request, String name, boolean defValue) {
        String value = request.url().queryParameter(name);
        return StringUtils.isEmpty(value) ? defValue : Boolean.parseBoolean(value);
    }
}
