package app.net;

import android.content.Context;

import com.ellazo.PortApplication;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The PBX web token (mode 12, and the base of mode 16's ExtensionTokenManager). When a request goes
 * out without a valid token, the default account first logs in at /api/login with its extension
 * number, password and domain; every request then carries "Authorization: Bearer <token>". Without
 * an account, or when the login fails, the request goes out as it is.
 */
public class TokenManager extends TokenInterceptor {
    private static TokenManager instance;

    TokenManager(Context context) {
        this.context = context;
    }

    public static synchronized TokenManager getInstance(Context context) {
        if (instance == null) {
            instance = new TokenManager(context);
        }
        instance.context = context;
        return instance;
    }

    @Override
    public String getToken() {
        return token;
    }

    /**
     * The login goes down the same chain as the request it was made for.
     */
    synchronized void login(Chain chain) {
        if (isValid()) {
            return;
        }
        Account account = AccountManager.getDefaultAccount(context);
        String url = ApiUrls.buildGatewayUrl("/api/login");
        if (account == null || url == null) {
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("username", account.getUsername());
            body.put("password", account.getPassword());
            body.put("domain", account.getDomain());
            Request request = HttpManager.newRequestBuilder(null).url(url)
                    .post(RequestBody.create(HttpManager.JSON, body.toString())).build();
            try (Response response = chain.proceed(request)) {
                if (response.isSuccessful()) {
                    JSONObject json = new JSONObject(response.body().string());
                    token = json.getString("access_token");
                    expiresAt = System.currentTimeMillis() + json.optLong("expires_in", 3600) * 1000;
                    accountId = String.valueOf(account.getId());
                } else {
                    PortApplication.getLogger().log("TokenManager", "login failed " + response.code());
                }
            }
        } catch (IOException | JSONException e) {
            PortApplication.getLogger().log("TokenManager", "login failed " + e);
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        login(chain);
        Request request = chain.request();
        if (isValid()) {
            request = request.newBuilder().header("Authorization", "Bearer " + token).build();
        }
        return chain.proceed(request);
    }
}
