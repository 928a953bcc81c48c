/*
 * Keeps the signed-in account's avatar in step with the server in both directions. load() fetches
 * the user record, downloads the avatar file it names into the avatar directory and saves the
 * decoded image for the default account; an empty avatar id clears the stored avatar instead.
 * uploadProfilePicture() writes the current avatar to a file and starts an upload that moves
 * through an init reply, a completion request and a user-record update. Every request passes this
 * object as its listener, so all replies arrive in onSuccess or onFailure and are told apart by
 * the operation tag. The context saved by either entry point is shared with those callbacks, so
 * one of the entry points has to run first.
 */
package app.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.ellazo.PortApplication;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;

import java.io.File;
import java.util.HashMap;

import okhttp3.Headers;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself as the listener on every request it sends, so the multi-step flows go on from
 * inside the callbacks and not from the methods that start them.
 */
public class AvatarUploader extends BaseController implements HttpManager.ResultListener {
    /**
     * Overwritten by each call to load or uploadProfilePicture and read later by the async
     * callbacks; a reply handled before either call would see null here.
     */
    private Context context;
    int taskId = -1;

    boolean isRunning = false;

    /**
     * volatile is needed for the double-checked locking in getInstance, so another thread can't
     * see a reference to an object that is not fully built.
     */
    private volatile static AvatarUploader instance;

    /**
     * The outer null check avoids taking the lock once the instance exists; the inner check stops
     * two threads that both passed the outer check from each creating an instance.
     */
    public static AvatarUploader getInstance() {
        if (instance == null) {
            synchronized (AvatarUploader.class) {
                if (instance == null) {
                    instance = new AvatarUploader();

                }
            }
        }
        return instance;
    }

    @Override
    public void load(Context context, String path){
        this.context =context;
        // Plain GET of the user record with empty header and parameter maps; the reply is handled
        // in the PBX_USER_GET branch of onSuccess.
        String url = ApiUrls.buildGatewayUrl("/api/user");
        HttpManager.getInstance().requestAsync(new HttpManager.RequestInfo(ApiUrls.ApiOperation.PBX_USER_GET), url, 0, new HashMap<>(), new HashMap<>(), this);
    }

    @Override
    public void onProgress(final HttpManager.RequestInfo info, final String filepath, final long total, final long current) {
    }

    @Override
    public void onSuccess(HttpManager.RequestInfo info, Request request, int code, final Headers headers, final String result) {

        // The operation tag is set when each RequestInfo is built, so the same callback can route
        // init, complete, update, fetch and download replies.
        switch (info.getOperation()) {
            case PBX_USER_GET:
                // An empty body skips parsing, yet the listener below is still told the refresh
                // succeeded.
                if (!TextUtils.isEmpty(result)) {
                    PortApplication.getInstance().log("PBX_USER_GET", "result");
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // getString throws if the "avatar" key is absent; the catch below then
                        // skips both the download and the clearing, and success is still reported.
                        String id = jsonObject.getString("avatar");
                        Account account = AccountManager.getDefaultAccount(context);
                        // A non-empty id is fetched as a file into the avatar dir, and the
                        // FILE_DOWNLOAD branch turns it into the account's bitmap. An empty id
                        // means the server has no avatar, so the local one is set to null.
                        if (StringUtils.isNotEmpty(id)) {
                            String avatarDir = FileUtils.getAvatarDir(context);
                            if (!TextUtils.isEmpty(avatarDir)) {
                                String url = ApiUrls.buildFileDownloadUrl(id);
                                ApiUrls.downloadFile(url, 0, "", id, avatarDir, this);
                            }
                        } else {
                            if (account != null) {
                                AccountManager.setAvatar(context, account.getId(), null);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (listener != null)
                    listener.onRefreshState(ApiUrls.ApiOperation.PBX_USER_GET, RefreshListener.RefreshState.REFRESH_SUCCESS);
                break;

            case FILE_UPLOAD_INIT:
                final String filePath = info.getMsgId();
                final Long messageId = info.getSessionId();
                PortApplication.getInstance().log("FILE_UPLOAD_INIT", "code"+ code+"result:" + result);
                // Only 202 moves the upload on; any other code ends the flow here with nothing
                // reported to the listener.
                if (code == 202) {
                    try {
                        // The token and upload id from the init reply's headers are what tie the
                        // completion request to this upload.
                        String uploadToken = headers.get("Portsip-Upload-Token");
                        String uploadId = headers.get("PortSIP-Upload-ID");
                        String url = ApiUrls.buildFileUrl("/api/files/uploads");
                        String completeUrl = url + "/" + uploadId + "/complete";
                        String mimeType = info.getFilename();

                        HashMap<String, String> headerMap = new HashMap<>();
                        HashMap<String, String> paramsMap = new HashMap<>();

                        // The upload token goes back as a request header on the completion call;
                        // the params map stays empty.
                        headerMap.put("Portsip-Upload-Token", uploadToken);
                        HttpManager.getInstance().uploadWithDigest(context, new HttpManager.RequestInfo(ApiUrls.ApiOperation.FILE_UPLOAD_COMPLETE, messageId, filePath, mimeType), completeUrl, headerMap, paramsMap, filePath, this);
                    } catch (Exception e) {
                    }
                }

                break;
            case FILE_UPLOAD_COMPLETE:
                PortApplication.getInstance().log("FILE_UPLOAD_COMPLETE", "result:" + result);
                // Stays null if the body is missing or not valid JSON, which skips the user update
                // below.
                String id = null;

                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        id = jsonObject.getString("id");
                    } catch (JSONException e) {}
                    if (StringUtils.isNotEmpty(id)) {
                        String url = ApiUrls.buildGatewayUrl("/api/user");
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("avatar", id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Sends {"avatar": id} to the user record so the server points at the new
                        // file. Only failure of this call is reported (onFailure); a success reply
                        // falls through to the default case.
                        HttpManager.getInstance().postJsonAsync(new HttpManager.RequestInfo(ApiUrls.ApiOperation.PBX_USER_UPDATE), url, null, jsonObject, this);

                    }
                }
                break;
            case FILE_DOWNLOAD:
                // result is passed to the decoder as the downloaded file to read, scaled to about
                // 128 by 128 before being saved for the default account; without an account the
                // image is dropped.
                Account account = AccountManager.getDefaultAccount(context);
                if (!TextUtils.isEmpty(result) && account!=null) {
                    Bitmap bitmap = BitmapDecoder.decodeSampledBitmap(result, 128, 128);
                    AccountManager.setAvatar(context, account.getId(), bitmap);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(HttpManager.RequestInfo info, Request request, String msg) {
        // Failures are reported only for the fetch, the user update and the download; init and
        // completion failures reach the default case and end silently.
        switch (info.getOperation()) {
            case PBX_USER_GET:
                if (listener != null)
                    listener.onRefreshState(ApiUrls.ApiOperation.PBX_USER_GET, RefreshListener.RefreshState.REFRESH_FAILED);
                break;
            case PBX_USER_UPDATE:
                if (listener != null)
                    listener.onRefreshState(ApiUrls.ApiOperation.PBX_USER_UPDATE, RefreshListener.RefreshState.REFRESH_FAILED);
                break;
            case FILE_DOWNLOAD:
                if (listener != null)
                    listener.onRefreshState(ApiUrls.ApiOperation.FILE_DOWNLOAD, RefreshListener.RefreshState.REFRESH_FAILED);
                break;
            default:
                break;
        }
    }

    /**
     * Re-encodes the current avatar as a JPEG under the avatar dir and starts the upload. The old
     * file is deleted first, so the path holds only this save's output, and nothing is uploaded if
     * saving fails.
     */
    public void uploadProfilePicture(Context context){
        // Stored here because the upload callbacks need it long after this method returns.
        this.context = context;
        Account account = AccountManager.getDefaultAccount(context);
        if (account != null) {
            // Reads the avatar already saved for the account; this method re-uploads it and does
            // not pick a new image.
            Bitmap bitmap = AccountManager.getAvatar(context, account.getId());

            String url = ApiUrls.buildFileUrl("/api/files/uploads");

            // A fixed name under the avatar dir, so every upload reuses and overwrites the same
            // file.
            String path = FileUtils.getAvatarDir(context) + "/" + "profile_pic.png";
            File file = new File(path);
            if (file.exists()) file.delete();

            if (AvatarStorage.saveBitmap(context, bitmap, path) != null) {
                // Passes this object as the listener, so the init reply comes back through
                // onSuccess or onFailure; the MIME type given here is later read back from the
                // request info's filename field.
                ApiUrls.initFileUpload(context, 0, "", "image/jpeg", path, false, this);
            }
        }
    }
}
