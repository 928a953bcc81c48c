/*
 * Sends HTTP requests asynchronously with OkHttp and delivers each result to a listener on one
 * dedicated background thread. request picks a sender by method code. Each sender builds a Request
 * with fixed device headers plus the caller's headers, enqueues it, and tracks the Call in
 * pendingCalls under a random UUID that is returned at once. OkHttp callbacks remove that entry
 * and pass the outcome to postResponse or postFailure, which post to the worker Handler so
 * listener methods run there rather than on OkHttp's threads. Every call on the shared client
 * passes through TokenInterceptor first, and the URL helpers build login and SIP addresses from a
 * host.
 */
package app.net2;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.ellazo.PortApplication;

import app.net.HttpManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ApiClient {
    /**
     * postEmptyAsync sends this as the content type of its empty body.
     */
    static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    private static final String tag = ApiClient.class.getSimpleName();
    private OkHttpClient client;

    /**
     * These paths carry no leading slash because buildUrl ends the host with one.
     */
    private String loginPath = "api2/user/login";
    private String sipAccountPath = "api2/common/sip/account";
    private String sipActivePath = "api2/config/address/sip/active";
    private HandlerThread workerThread;
    private Handler handler;
    /**
     * Maps each request id to its in-flight Call. An entry is added before enqueue and removed
     * first thing in either callback, so only calls still awaiting a result stay here. A
     * concurrent map is needed because callbacks run on OkHttp's dispatcher threads while request
     * runs on the caller's thread.
     */
    ConcurrentHashMap<String, Call> pendingCalls = new ConcurrentHashMap<String, Call>();

    private ApiClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // The 2-second connect and 1-second read timeouts apply to every call on this client. The
        // TokenInterceptor runs before each call and can hold it while a login request completes.
        builder.connectTimeout(2L, TimeUnit.SECONDS)
                .readTimeout(1L, TimeUnit.SECONDS)
                .addInterceptor(TokenInterceptor.getInstance())
                .sslSocketFactory(createSslSocketFactory(), createTrustManager())
                .hostnameVerifier(defaultHostnameVerifier());
        client = builder.build();
        // The thread is started once and its Looper is never quit, so all listener callbacks from
        // this client run one after another on this single thread.
        workerThread = new HandlerThread("zauc");
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
    }

    /**
     * Always sends platform, phoneModel, systemVersion and appVersion. Caller headers are appended
     * with addHeader, so a caller key equal to one of these adds a second value rather than
     * replacing it. A null or empty map adds nothing.
     */
    public static Request.Builder newRequestBuilder(HashMap<String, String> headers) {
        Request.Builder b = new Request.Builder().addHeader("Connection", "keep-alive");
        b.addHeader("platform", "2");
        b.addHeader("phoneModel", Build.MODEL);
        b.addHeader("systemVersion", Build.VERSION.RELEASE);
        b.addHeader("appVersion", "3.2.0");

        if (headers != null && !headers.isEmpty()) {
            for (String key : headers.keySet()) {
                b.addHeader(key, headers.get(key));
            }
        }
        return b;
    }

    /**
     * Posting to the worker handler moves the callback off OkHttp's thread; a null listener drops
     * the result without notice.
     */
    private void postFailure(final HttpManager.RequestInfo info, final Request request, final String errorText, final HttpManager.ResultListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailure(info, request, errorText);
                }
            }
        });
    }

    private URL buildUrl(String host, String path) {
        String base = host;
        if (!TextUtils.isEmpty(base)) {
            if (!base.startsWith("https://")) {
                base = "https://" + base;
            }
            if (!base.endsWith("/")) {
                base = base + "/";
            }
        }
        URL url = null;
        try {
            url = new URL(base + path);
        } catch (Exception e) {
        }
        return url;
    }

    /**
     * The platform's default verifier, so host names are checked as HttpManager checks them.
     */
    public static HostnameVerifier defaultHostnameVerifier() {
        return HttpManager.defaultHostnameVerifier();
    }

    /**
     * SingletonHolder is initialized on the first call, and JVM class initialization ensures the
     * instance is created once even with concurrent callers.
     */
    public static ApiClient getInstance() {
        return SingletonHolder.get();
    }

    /**
     * Initializes the SSLContext with no key managers, so no client certificate is offered, and
     * with the trust manager from createTrustManager for checking servers. Any setup failure is
     * rethrown unchecked and would surface from the ApiClient constructor.
     */
    public static SSLSocketFactory createSslSocketFactory() {
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, createTrustManagers(), new SecureRandom());
            return sc.getSocketFactory();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The platform's trust manager, see createTrustManager().
     */
    private static TrustManager[] createTrustManagers() {
        return new TrustManager[]{
                createTrustManager()
        };
    }

    /**
     * The platform's default X509 trust manager, as HttpManager uses it.
     */
    static X509TrustManager createTrustManager() {
        return HttpManager.defaultTrustManager();
    }

    /**
     * Joins entries as key=value separated by &, URL-encoding only the values as UTF-8, so {q: "a
     * b"} gives "q=a+b". Pairs follow HashMap iteration order, so their order is not defined. A
     * null or empty map yields an empty string.
     */
    static String encodeParams(HashMap<String, String> params) {
        StringBuilder parentString = new StringBuilder();
        if (params != null) {
            for (String key : params.keySet()) {
                try {
                    parentString.append(String.format("&%s=%s", key, URLEncoder.encode(params.get(key), "utf-8")));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            if (parentString.length() > 0) {
                parentString.deleteCharAt(0);
            }
        }
        return parentString.toString();
    }

    /**
     * Sends a GET with params in the query string and returns the request id at once; the listener
     * hears back later on the worker thread.
     */
    private <T> String getAsync(final HttpManager.RequestInfo info,
                                String url,
                                HashMap<String, String> headers,
                                HashMap<String, String> params,
                                final HttpManager.ResultListener listener) {
        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        // The id is made before the try so it is returned even when building or enqueuing fails.
        final String requestId = UUID.randomUUID().toString();
        try {
            String requestUrl = buildRequestUrl(url, params);
            Request request = newRequestBuilder(headers).url(requestUrl)
                    .build();
            Call call = client.newCall(request);
            pendingCalls.put(requestId, call);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    pendingCalls.remove(requestId);
                    // The error text is "access error:" plus the exception message, or "access
                    // error." when there is no message.
                    String errorMsg = "access error";
                    if (e != null && e.getMessage() != null) {
                        errorMsg += ":" + e.getMessage();
                    } else {
                        errorMsg += ".";
                    }
                    postFailure(info, call.request(), errorMsg, listener);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    pendingCalls.remove(requestId);
                    // Only 2xx responses have their body read; any other status reports just
                    // "server error", without the code or body.
                    if (response.isSuccessful()) {
                        // string() reads the whole body and closes it, so it has to run here on
                        // the callback thread before anything is handed off.
                        String body = response.body().string();
                        PortApplication.getLogger().log(tag, call.request().url() + "headers:" + response.headers().toString());
                        postResponse(info, call.request(), response.code(), response.headers(), body, listener);
                    } else {
                        postFailure(info, call.request(), "server error", listener);
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions while building the URL or request, such as a null parameter value
            // reaching URLEncoder.encode, are only logged. No listener callback follows, but the
            // id is still returned.
            PortApplication.getLogger().log(tag, e.toString());
        }
        return requestId;
    }

    /**
     * Works like getAsync with the same query string, but sends a POST with an empty JSON body,
     * and a network failure reports the exception's toString as its error text.
     */
    private <T> String postEmptyAsync(final HttpManager.RequestInfo info, String url, HashMap<String, String> headers, HashMap<String, String> params,
                                      final HttpManager.ResultListener listener) {
        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        final String requestId = UUID.randomUUID().toString();
        try {
            String requestUrl = buildRequestUrl(url, params);
            RequestBody requestBody = RequestBody.create(jsonMediaType, "");
            Request request = newRequestBuilder(headers).url(requestUrl)
                    .post(requestBody)
                    .build();
            Call call = client.newCall(request);
            pendingCalls.put(requestId, call);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    pendingCalls.remove(requestId);
                    postFailure(info, call.request(), e.toString(), listener);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    pendingCalls.remove(requestId);
                    if (response.isSuccessful()) {
                        String body = response.body().string();
                        PortApplication.getLogger().log(tag, call.request().url() + "headers:" + response.headers().toString());
                        postResponse(info, call.request(), response.code(), response.headers(), body, listener);
                    } else {
                        postFailure(info, call.request(), "server error", listener);
                    }
                }
            });
        } catch (Exception e) {
            PortApplication.getLogger().log(tag, e.toString());
        }
        return requestId;
    }

    /**
     * Sends params as a form-encoded body to url unchanged, with no query string. params must not
     * be null: a null map fails at keySet, and the catch below only logs that.
     */
    private <T> String postFormAsync(final HttpManager.RequestInfo info,
                                     String url,
                                     HashMap<String, String> headers,
                                     HashMap<String, String> params,
                                     final HttpManager.ResultListener listener) {
        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        final String requestId = UUID.randomUUID().toString();
        try {
            FormBody.Builder builder = new FormBody.Builder();
            for (String key : params.keySet()) {
                builder.add(key, params.get(key));
            }
            FormBody body = builder.build();

            Request request = newRequestBuilder(headers).url(url)
                    .post(body)
                    .build();
            Call call = client.newCall(request);
            pendingCalls.put(requestId, call);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    pendingCalls.remove(requestId);
                    postFailure(info, call.request(), "access error", listener);
                    PortApplication.getLogger().log(tag, e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    pendingCalls.remove(requestId);
                    if (response.isSuccessful()) {
                        String body = response.body().string();
                        PortApplication.getLogger().log(tag, call.request().url() + "headers:" + response.headers().toString());
                        postResponse(info, call.request(), response.code(), response.headers(), body, listener);
                    } else {
                        postFailure(info, call.request(), "server error", listener);
                    }
                }
            });
        } catch (Exception e) {
            PortApplication.getLogger().log(tag, e.toString());
        }
        return requestId;
    }

    /**
     * Delivers a success on the worker thread; the body is already a String, so the listener gets
     * it after the response has been closed.
     */
    private <T> void postResponse(final HttpManager.RequestInfo info,
                                  final Request request,
                                  final int statusCode, final Headers headers, final String content,
                                  final HttpManager.ResultListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess(info, request, statusCode, headers, content);
                }
            }
        });
    }

    public URL getSipActiveUrl(String endpoint) {
        return buildUrl(endpoint, sipActivePath);
    }

    public URL getLoginUrl(String endpoint) {
        return buildUrl(endpoint, loginPath);
    }

    static String buildRequestUrl(String url, HashMap<String, String> params) {
        String requestUrl = url;
        String paramStr = encodeParams(params);
        if (!TextUtils.isEmpty(paramStr)) {
            requestUrl = String.format("%s?%s", url, paramStr.toString());
        }
        return requestUrl;
    }

    /**
     * Method code 0 sends a GET, 1 an empty-body POST and 2 a form POST, each returning the new
     * request id. Codes 3 and 4, and any other value, send nothing and return null.
     */
    public <T> String request(HttpManager.RequestInfo info,
                              String url,
                              int method,
                              HashMap<String, String> headers,
                              HashMap<String, String> params,
                              HttpManager.ResultListener listener) {
        String requestId = null;
        switch (method) {
            case 0: {
                requestId = getAsync(info, url, headers, params, listener);
            }
            break;
            case 1: {
                requestId = postEmptyAsync(info, url, headers, params, listener);
            }
            break;
            case 2:
                requestId = postFormAsync(info, url, headers, params, listener);
                break;
            case 3:
            case 4:
                break;
        }

        return requestId;
    }

    private static class SingletonHolder {
        private static final ApiClient instance = new ApiClient();

        static ApiClient get() {
            return instance;
        }
    }
}
