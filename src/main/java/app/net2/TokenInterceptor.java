/*
 * Adds a bearer token to every request that passes through it, logging in first when the held
 * token fails validation. intercept calls refreshToken, which under the instance lock checks the
 * token with TokenValidator. If the token is rejected, refreshToken posts the device's stored
 * username and password as JSON to the login URL and keeps the token from the reply. The single
 * shared instance holds accessToken for all callers, and resetExpiry blanks it.
 */
package app.net2;

import android.content.Context;

import app.phone.model.DeviceInfo;

import app.net.HttpManager;

import auth.TokenValidator;

import com.ellazo.PortApplication;

import com.ellazo.manager.AccountManager;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class TokenInterceptor extends app.net.TokenInterceptor {
    private static volatile TokenInterceptor instance = null;
    public final String tag = TokenInterceptor.class.getSimpleName();
    private String appKey = "zagc-dbfs-ict";
    private String accessToken = null;
    private final String usernameKey = "username";
    private final String passwordKey = "password";

    private TokenInterceptor() {
    }

    /**
     * Double-checked locking; the volatile field makes sure a thread that sees instance as
     * non-null also sees it fully built.
     */
    public static TokenInterceptor getInstance() {
        if (instance == null) {
            synchronized (TokenInterceptor.class) {
                if (instance == null) {
                    instance = new TokenInterceptor();
                }
            }
        }
        return instance;
    }

    @Override
    public void resetExpiry() {
        accessToken="";
    }

    @Override
    public boolean isValid() {
        try {
            TokenValidator validator=new TokenValidator(accessToken);
            validator.check();
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    public boolean refreshToken() {
        // Locking on the instance makes threads that arrive together with an invalid token wait
        // here. Those after the first then see the token the first one stored and can skip the
        // login.
        synchronized (this) {
            if (!isValid()) {
                Context context = PortApplication.getAppContext();
                DeviceInfo info = AccountManager.getDeviceInfo(context);

                URL url = null;
                if (info != null) {
                    String host = info.getHost();
                    url = ApiClient.getInstance().getLoginUrl(host);
                }
                // With no device info or no usable host the login is skipped, and the method
                // returns the current isValid result.
                if (url != null && context != null) {
                    // This separate client has no interceptor, so the login request does not
                    // re-enter intercept and start another refresh.
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    OkHttpClient client = builder.connectTimeout(5, TimeUnit.SECONDS).
                            sslSocketFactory(HttpManager.createSslSocketFactory(), ApiClient.createTrustManager()).
                            hostnameVerifier(HttpManager.defaultHostnameVerifier()).build();
                    String responseStr;
                    try {
                        JSONObject obj = new JSONObject();
                        if (info != null) {
                            String username = info.getUsername();
                            String password = info.getPassword();
                            obj.put(usernameKey, username);
                            obj.put(passwordKey, password);
                        }
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Content-Type", "application/json");
                        RequestBody body = RequestBody.create(HttpManager.JSON, obj.toString());
                        Request.Builder requestBuilder = HttpManager.newRequestBuilder(headers).url(url).post(body);

                        requestBuilder.addHeader("Connection", "close");
                        Request request = requestBuilder.build();
                        Response httpResp = client.newCall(request).execute();
                        if (httpResp.isSuccessful()) {
                            responseStr = httpResp.body().string();
                            // The body carries the access token, so it is not written to the log
                            PortApplication.getLogger().info("ServerGetter", "login response received");
                            try {
                                JSONObject json = new JSONObject(responseStr);
                                // The reply must hold code as an integer, though its value is not
                                // compared. A missing code, data or token throws, and the inner
                                // catch keeps the old token.
                                json.getInt("code");
                                JSONObject data = json.getJSONObject("data");
                                accessToken=data.getString("token");
                            } catch (Exception ex) {
                                // A malformed reply leaves the token unchanged
                            }
                        }
                    } catch (Exception ex) {
                        PortApplication.getLogger().log(tag, ex.toString());
                    }
                }
            } else {
                PortApplication.getLogger().log(tag, "refreshToken available");
            }
        }
        // Checked again outside the lock, so the result reflects the token after any login
        // attempt.
        return isValid();
    }

    @Override
    public String getToken() {
        return null;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // The result is not checked, so the request goes on with whatever token is held after the
        // attempt.
        refreshToken();
        Request originRequest = chain.request();

        Request.Builder requestBuilder = originRequest.newBuilder();
        // Removes any header of that name from the caller's request before the Authorization
        // header is added.
        requestBuilder.removeHeader("532xcjfhsasf");
        requestBuilder.addHeader("Authorization", "Bearer " + accessToken);
        Request newRequest = requestBuilder.build();

        return chain.proceed(newRequest);
    }
}
