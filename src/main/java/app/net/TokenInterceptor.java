/*
 * Keeps a bearer token with its account id and expiry time for an OkHttp interceptor, leaving
 * subclasses to supply getToken and the intercept logic.
 */
package app.net;

import android.content.Context;
import android.text.TextUtils;

import okhttp3.Interceptor;

public abstract class TokenInterceptor implements Interceptor {
    Context context;
    String token;
    String accountId;
    /**
     * Epoch milliseconds; 0 means no expiry is known.
     */
    long expiresAt;
    public abstract String getToken();
    public TokenInterceptor() {
        token = null;
        accountId = null;
        expiresAt = 0;
    }
    public void resetExpiry() {
        this.expiresAt = 0;
    }
    public void clear() {
        resetExpiry();
        token = null;
        accountId = null;
        context = null;
    }
    public boolean isValid() {
        // Valid only while an expiry is set, that moment has not passed, and the token is
        // non-empty.
        return expiresAt != 0 && expiresAt >= System.currentTimeMillis() && !TextUtils.isEmpty(token);
    }
}
