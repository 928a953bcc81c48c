/*
 * Fetches the gateway's feature access codes asynchronously and handles the reply in this object's
 * own callbacks. execute keeps the account and context in fields that the callbacks read later, so
 * it has to run before any response arrives, and a second execute replaces them for replies still
 * pending. With the inherited listener set, the raw body or failure message goes to it; otherwise
 * the success body is parsed and an ACCESSING_VOICEMAIL code is saved as the account's voicemail
 * number.
 */
package app.net;

import android.content.Context;

import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;

import java.util.HashMap;

import okhttp3.Headers;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureCodeSync extends ContactCommand implements HttpManager.ResultListener {
    Account account;
    Context context;


    @Override
    public void execute(Account account, Context context, HashMap<String, String> params) {
        this.account = account;
        this.context = context;
        String apiUrl = ApiUrls.buildGatewayUrl("/api/feature_access_codes");
        // The PBX_FEATURE tag on the request info is what routes the reply into the matching case
        // of onSuccess and onFailure.
        HttpManager.getInstance().requestAsync(new HttpManager.RequestInfo(ApiUrls.ApiOperation.PBX_FEATURE), apiUrl, 0, null, params, this);
    }

    @Override
    public void onSuccess(HttpManager.RequestInfo requestInfo, Request request, int httpStatus, Headers headers, String result) {
        switch (requestInfo.getOperation()) {
            case PBX_FEATURE:
                // A listener takes over completely: it gets the raw body and nothing is written to
                // the account here.
                if (listener != null) {
                    listener.onFeatureCodeResult(account, result);
                } else {
                    if (StringUtils.isNotEmpty(result)) {
                        try {
                            JSONObject jObj = new JSONObject(result);
                            JSONArray items = jObj.getJSONArray("items");
                            for (int i = 0; i < items.length(); i++) {

                                JSONObject jsonObject = (JSONObject) items.get(i);
                                String feature = jsonObject.getString("feature");
                                // store the voicemail access code on the account
                                if ("ACCESSING_VOICEMAIL".equalsIgnoreCase(feature)) {
                                    // Each matching item overwrites the voicemail number and saves
                                    // the account again, so with several matches the last one is
                                    // kept.
                                    String code = jsonObject.getString("code");
                                    if (context != null && account != null) {
                                        account.setVoicemailNumber(code);
                                        AccountManager.updateAccount(context, account, false);
                                    }
                                }

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(HttpManager.RequestInfo requestInfo, Request request, String msg) {
        switch (requestInfo.getOperation()) {
            case PBX_FEATURE:
                // Without a listener a failure has no effect.
                if (listener != null) {
                    listener.onFeatureCodeResult(account, msg);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgress(HttpManager.RequestInfo requestInfo, String filepath, long total, long current) {

    }
}
