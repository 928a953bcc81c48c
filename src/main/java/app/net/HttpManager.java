/*
 * Wraps one shared OkHttp client for the app's HTTP work: synchronous and asynchronous GET and
 * POST variants, multipart and streamed uploads, and file downloads. Each asynchronous call is
 * stored in calls under a fresh UUID key, which the method returns. The entry is removed again
 * when OkHttp reports the outcome, so cancelAll can stop whatever is still pending. Listeners
 * never hear from OkHttp's threads directly: notifySuccess, notifyProgress and notifyFailure post
 * every callback to a Handler on one worker HandlerThread, so callbacks for all requests run there
 * one at a time, in posting order. Query strings come from encodeParams via appendQuery. The GET,
 * form, JSON and empty POST requests start from newRequestBuilder's fixed device headers.
 * RequestInfo is handed back to the listener as it was given, so the listener can tell requests
 * apart.
 */
package app.net;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.ellazo.PortApplication;
import com.ellazo.manager.Account;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single instance exists, made through InstanceHolder; the constructor is private, so
 * getInstance is the only way to reach it.
 */
public class HttpManager {

    /**
     * Media type given to every raw upload body built here, whether it comes from a file, a Uri or
     * a stream.
     */
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");
    /**
     * Labels the body of the encoded-parameter POST, the empty POST and the JSON POST.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType MARKDOWN
            = MediaType.parse("text/x-markdown; charset=utf-8");
    private static final String TAG = HttpManager.class.getSimpleName();
    Account account;
    /**
     * Base client. The upload methods derive variants from it with newBuilder; these keep its
     * interceptor, TLS settings and connection pool but change the write timeout.
     */
    private OkHttpClient client;
    /**
     * Every listener callback is posted to this thread, so it runs here rather than on OkHttp's
     * dispatcher threads or on the caller's thread.
     */
    private HandlerThread workerThread;
    private Handler handler;
    /**
     * Pending calls, keyed by the UUID each method returns. Entries are added before enqueue and
     * removed first thing in onFailure and onResponse. The map is concurrent because those
     * callbacks run on OkHttp threads while cancelAll may run on any thread.
     */
    ConcurrentHashMap<String, Call> calls = new ConcurrentHashMap<>();

    /**
     * Runs once, on the first getInstance call. A TLS setup failure surfaces as a RuntimeException
     * from createSslSocketFactory or defaultTrustManager, which then fails initialization of the
     * holder class.
     */
    private HttpManager() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // A connection must open within 500 ms, and each read waits at most 10 s. The write
        // timeout stays at OkHttp's default except where the upload methods override it.
        builder.connectTimeout(500, TimeUnit.MILLISECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // Each request is handed whole to the interceptor the registry returns for
                        // the application context, or goes on as it is when there is none. It is
                        // looked up again on every request, so it may differ from one call to the next.
                        Interceptor tokenInterceptor = ComponentRegistry.getTokenInterceptor(PortApplication.getAppContext());
                        if (tokenInterceptor != null) {
                            return tokenInterceptor.intercept(chain);
                        } else {
                            return chain.proceed(chain.request());
                        }
                    }
                });
        // The socket factory and the trust manager passed with it both come from the platform's
        // default trust manager; OkHttp needs the two to match.
        builder.sslSocketFactory(createSslSocketFactory(), defaultTrustManager())
                .hostnameVerifier(defaultHostnameVerifier());

        client = builder.build();

        // The thread is started before its looper is read, because getLooper waits for a started
        // thread to create its looper.
        workerThread = new HandlerThread("download");
        workerThread.start();
        // handleMessage only defers to super; the work done on this thread is the Runnables posted
        // by the notify methods.
        handler = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Exposes the shared client, so callers can reuse its interceptor, timeouts and TLS settings.
     */
    public OkHttpClient getOkHttpClient() {
        return client;
    }

    /**
     * Execute synchronous request.
     *
     * @param url request url.
     * @param method    method: 0 get, 1 post with encoded parameters, 2 post form.
     * @param headers   headers.
     * @param params    request parameters.
     * @return result of request.
     */
    public String requestSync(String url, int method, HashMap<String, String> headers, HashMap<String, String> params) {
        // An unknown method code falls through to null. The helpers also return null when a
        // request throws, so the caller cannot tell these cases apart.
        switch (method) {
            case 0:
                return getSync(url, headers, params);
            case 1:
                return postUrlEncodedSync(url, headers, params);
            case 2:
                return postFormSync(url, headers, params);
        }
        return null;
    }

    /**
     * Upload an object -- String path or content uri, Uri or InputStream -- as request body,
     * adding the digest of the object to the query parameters.
     */
    public String uploadWithDigest(Context context, final RequestInfo requestInfo, final String url,
                                   final HashMap<String, String> headers, final HashMap<String, String> params,
                                   Object obj, final ResultListener listener) {
        // Two bodies are built from the same object: the first only yields the digest, and the
        // second is the one sent. When digestBody is null the digest step is skipped, and
        // uploadBody is passed on as it is.
        BaseRequestBody digestBody = createBody(context, obj, requestInfo, listener);
        BaseRequestBody uploadBody = createBody(context, obj, requestInfo, listener);
        if (digestBody != null) {
            String digest = digestBody.getDigest();
            PortApplication.getLogger().info("FILE_UPLOAD", "digest" + digest);
            // The digest goes into the caller's params, and postBodyAsync appends those to the URL
            // query, e.g. {id=5} becomes ?id=5&digest=... in the map's iteration order.
            params.put("digest", digest);
        }
        return postBodyAsync(requestInfo, url, headers, params, uploadBody, listener);
    }

    /**
     * Upload collection object -- File, Uri or InputStream.
     */
    public String uploadObject(Context context, final RequestInfo requestInfo,  final String url,
                               final HashMap<String, String> headers,
                               final HashMap<String, Object> params, final ResultListener listener)
    {
        // The "file" entry of the caller's map is replaced by a request body. If the Uri cannot be
        // opened, the listener gets the failure, nothing is sent and null is returned. For a value
        // of another type the entry stays as it was and uploadMultipart sends no file part for it.
        Object obj = params.get("file");
        if (obj instanceof File) {
            params.put("file", new FileRequestBody(OCTET_STREAM, (File) obj, requestInfo, listener));
        } else if (obj instanceof Uri) {
            try {
                params.put("file", new UriRequestBody(OCTET_STREAM, context.getContentResolver(), (Uri) obj, requestInfo, listener));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                notifyFailure(requestInfo, null, "upload failed:" + e, listener);
                return null;
            }
        } else if (obj instanceof InputStream) {
            params.put("file", new InputStreamRequestBody(OCTET_STREAM, (InputStream) obj, requestInfo, listener));
        }
        // Runs even when no file body was put in, in which case only the other parameters are
        // sent.
        return uploadMultipart(requestInfo, url, headers, params, listener);
    }

    /**
     * Upload file with multipart form.
     *
     * @param url         api url.
     * @param headers     http headers.
     * @param params      request parameters, must includes <code>file</code>, <code>filename</code>.
     * @param listener    result callback.
     * @return session key.
     */
    public String uploadMultipart(final RequestInfo requestInfo, final String url, final HashMap<String, String> headers,
                                  final HashMap<String, Object> params, final ResultListener listener) {
        // The listener never receives this key, so callbacks can be matched to requests only
        // through requestInfo.
        final String key = UUID.randomUUID().toString();
        try {
            RequestBody requestBody;
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            // The filename entry is taken out of the caller's map before the loop. It is sent as
            // the file part's file name rather than as a field of its own, and a missing entry
            // gives an empty file name.
            Object nameObj = params.get("filename");
            params.remove("filename");
            for (String name : params.keySet()) {
                Object paramObj = params.get(name);
                if ("file".equals(name)) {
                    // Only a BaseRequestBody is sent as the file part; any other value under file
                    // is skipped without notice.
                    if (paramObj instanceof BaseRequestBody) {
                        builder.addFormDataPart(name, nameObj != null ?
                                (String)nameObj : "", (BaseRequestBody) paramObj);
                    }
                } else { // other parameters.
                    // Every other value is sent via toString(). A null value throws here and is
                    // caught below, so no request is sent and the listener gets the failure.
                    builder.addFormDataPart(name, paramObj.toString());
                }
            }
            requestBody = builder.build();

            // Only the caller's headers are added here; uploads do not get the fixed device
            // headers from newRequestBuilder.
            Request.Builder requestBuilder = new Request.Builder().url(url).post(requestBody);
            if (headers != null && headers.size() > 0) {
                for (String name : headers.keySet()) {
                    requestBuilder.addHeader(name, headers.get(name));
                }
            }
            Request request = requestBuilder.build();
            // Derived client with a 50 s write timeout for larger bodies; it shares the base
            // client's connection pool and interceptor.
            final Call newCall = client.newBuilder().writeTimeout(50, TimeUnit.SECONDS).build().newCall(request);
            calls.put(key, newCall);
            newCall.enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    calls.remove(key);
                    notifyFailure(requestInfo, call.request(), "upload failed", listener);
                }

                @Override
                public void onResponse(final Call call, final Response response) throws IOException {
                    calls.remove(key);
                    // A non-2xx response becomes a generic failure, and its body is never read.
                    if (response.isSuccessful()) {
                        // string() reads the whole response into memory and closes the body.
                        final String stringBody = response.body().string();
                        PortApplication.getLogger().debug(TAG, call.request().url() + "headers:" + response.headers().toString());
                        notifySuccess(requestInfo, call.request(), response.code(), response.headers(), stringBody, listener);
                    } else {
                        notifyFailure(requestInfo, call.request(), "upload failed", listener);
                    }
                }
            });
        } catch (Exception ex) {
            PortApplication.getLogger().debug(TAG, ex.toString());
            notifyFailure(requestInfo, null, "upload failed:" + ex, listener);
        }
        // The key is returned even when building the request failed. In that case it is not in
        // calls and the listener's failure is the only callback.
        return key;
    }

    /**
     * Unlike the other async methods, this one builds the request outside any try, so an invalid
     * URL throws to the caller instead of reaching the listener.
     */
    public String postBodyAsync(final RequestInfo requestInfo, final String url, final HashMap<String, String> headers,
                                final HashMap<String, String> params, final RequestBody body, final ResultListener listener) {
        final String key = UUID.randomUUID().toString();

        // Parameters go into the URL query, not into the body; a null or empty map leaves the URL
        // unchanged.
        String paramsUrl = appendQuery(url, params);
        Request.Builder requestBuilder = new Request.Builder().url(paramsUrl).post(body);
        if (headers != null && headers.size() > 0) {
            for (String name : headers.keySet()) {
                requestBuilder.addHeader(name, headers.get(name));
            }
        }
        Request request = requestBuilder.build();
        // Allows 500 s for writing the body, far more than the multipart upload's 50 s.
        Call newCall = client.newBuilder().writeTimeout(500, TimeUnit.SECONDS).build().newCall(request);
        calls.put(key, newCall);
        newCall.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                calls.remove(key);
                notifyFailure(requestInfo, call.request(), "upload failed:" + e.toString(), listener);
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                calls.remove(key);
                if (response.isSuccessful()) {
                    final String stringBody = response.body().string();
                    PortApplication.getLogger().debug(TAG, call.request().url() + "headers:" + response.headers().toString());
                    notifySuccess(requestInfo, call.request(), response.code(), response.headers(), stringBody, listener);
                } else {
                    notifyFailure(requestInfo, call.request(), "upload failed", listener);
                }
            }
        });
        return key;
    }

    /**
     * Sends params as an application/x-www-form-urlencoded body and blocks the calling thread
     * until the response arrives. A non-2xx status or any exception, including a null params map,
     * gives null. The call is not kept in calls, so cancelAll does not reach it.
     */
    private String postFormSync(String url, HashMap<String, String> headers, HashMap<String, String> params) {
        String body = null;
        try {
            FormBody.Builder builder = new FormBody.Builder();
            for (String key: params.keySet()) {
                builder.add(key, params.get(key));
            }
            FormBody formBody = builder.build();
            Request request = newRequestBuilder(headers).url(url).post(formBody).build();
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                body = response.body().string();
            }
        } catch (Exception ex) {
            PortApplication.getLogger().debug(TAG, ex.toString());
        }
        return body;
    }

    private String postUrlEncodedSync(String url, HashMap<String, String> headers, HashMap<String, String> params) {
        String body = null;
        try {
            // The body is the same a=1&b=2 text that encodeParams builds for queries, labelled
            // with the JSON media type.
            String jsonContent = encodeParams(params);
            RequestBody rb = RequestBody.create(JSON, jsonContent);
            Request request = newRequestBuilder(headers).url(url).post(rb).build();
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                body = response.body().string();
            }
        } catch (Exception ex) {
            PortApplication.getLogger().debug(TAG, ex.toString());
        }
        return body;
    }

    /**
     * @param url url of request.
     * @param headers http headers for request.
     * @param params parameters for request.
     * @return response body, or null on error.
     */
    private String getSync(String url, HashMap<String, String> headers, HashMap<String, String> params) {
        // Unlike the two POST helpers, this returns the body whatever the status code, so an error
        // page also comes back as a string.
        String body = null;
        final String key = UUID.randomUUID().toString();
        try {
            url = appendQuery(url, params);
            Request request = newRequestBuilder(headers).url(url).build();
            Call newCall = client.newCall(request);
            // The call is registered while it blocks, so cancelAll from another thread can abort
            // execute; execute then throws and the method returns null.
            calls.put(key, newCall);
            Response response = newCall.execute();
            calls.remove(key);
            body = response.body().string();
        } catch (Exception ex) {
            PortApplication.getLogger().debug(TAG, ex.toString());
        }
        return body;
    }

    public static String appendQuery(String url, HashMap<String, String> params) {
        String queryString = encodeParams(params);
        if (!TextUtils.isEmpty(queryString)) {
            url = String.format("%s?%s", url, queryString.toString());
        }
        return url;
    }

    /**
     * Pairs keys[i] with values[i]. If the arrays differ in length nothing is appended and url
     * comes back unchanged. A repeated key keeps its last value, e.g. keys {a,a} with values {1,2}
     * gives ?a=2.
     */
    public static String buildUrlWithPairs(String url, String[] keys, String[] values) {
        HashMap<String, String> params = new HashMap<>();
        if (keys.length == values.length) {
            for (int i = 0; i < keys.length; i++) {
                params.put(keys[i], values[i]);
            }
            url = appendQuery(url, params);
        }
        return url;
    }

    /**
     * Every request built here carries the fixed connection, platform, device model, OS release
     * and app version headers. Caller headers are added with addHeader, so a name that repeats a
     * fixed header produces two values rather than replacing it.
     */
    public static Request.Builder newRequestBuilder(HashMap<String, String> headers) {
        Request.Builder requestBuilder = new Request.Builder()
                .addHeader("Connection", "keep-alive")
                .addHeader("platform", "2")
                .addHeader("phoneModel", Build.MODEL)
                .addHeader("systemVersion", Build.VERSION.RELEASE)
                .addHeader("appVersion", "3.2.0");
        if (headers != null && !headers.isEmpty()) {//加入HEADER
            for (String headKey : headers.keySet()) {
                requestBuilder.addHeader(headKey, headers.get(headKey));
            }
        }
        return requestBuilder;
    }

    /**
     * Parameters go into the URL, and the POST body is empty but typed as JSON. A null headers map
     * is replaced by an empty one before the builder reads it.
     */
    private String postEmptyAsync(final RequestInfo requestInfo, String url, final HashMap<String, String> headers,
                                   final HashMap<String, String> params, final ResultListener listener) {
        HashMap<String, String> headers_ = headers;
        if (headers_ == null) {
            headers_ = new HashMap<>();
        }
        final String key = UUID.randomUUID().toString();
        try {
            url = appendQuery(url, params);
            RequestBody formBody = RequestBody.create(JSON, "");
            Request request = newRequestBuilder(headers_).url(url).post(formBody).build();
            Call newCall = client.newCall(request);
            calls.put(key, newCall);
            newCall.enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, IOException e) {
                    calls.remove(key);
                    notifyFailure(requestInfo, call.request(), e.toString(), listener);
                }

                @Override
                public void onResponse(final Call call, final Response response) throws IOException {
                    calls.remove(key);
                    if (response.isSuccessful()) {
                        final String stringBody = response.body().string();
                        PortApplication.getLogger().debug(TAG, call.request().url() + "headers:" + response.headers().toString());
                        notifySuccess(requestInfo, call.request(), response.code(), response.headers(), stringBody, listener);
                    } else {
                        notifyFailure(requestInfo, call.request(), "server error", listener);
                    }
                }
            });
        } catch (Exception ex) {
            PortApplication.getLogger().debug(TAG, ex.toString());
            notifyFailure(requestInfo, null, ex.toString(), listener);
        }
        return key;
    }

    /**
     * Execute asynchronous request; method: 0 get, 1 empty post, 2 post form.
     */
    public <T> String requestAsync(RequestInfo requestInfo, String url, int method, HashMap<String, String> headers, HashMap<String, String> params, final ResultListener listener) {

        // Returns the call key, or null for an unknown method; in that case no listener callback
        // ever happens.
        switch (method) {
            case 0:
                return getAsync(requestInfo, url, headers, params, listener);
            case 1:
                return postEmptyAsync(requestInfo, url, headers, params, listener);
            case 2:
                return postFormAsync(requestInfo, url, headers, params, listener);
        }
        return null;
    }

    private <T> String getAsync(final RequestInfo requestInfo, String url, final HashMap<String, String> headers,
                                final HashMap<String, String> params, final ResultListener listener)
    {
        final String key = UUID.randomUUID().toString();

        HashMap<String, String> headers_ = headers;
        if (headers_ == null) {
            headers_ = new HashMap<>();
        }
        try {
            url = appendQuery(url, params);
            Request request = newRequestBuilder(headers_).url(url).build();
            Call newCall = client.newCall(request);
            calls.put(key, newCall);
            newCall.enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, IOException e) {
                    calls.remove(key);
                    // The message is "access error." when there is no exception message and
                    // "access error:" plus the message otherwise, e.g. "access error:timeout".
                    StringBuilder sb = new StringBuilder("access error");
                    if (e == null || e.getMessage() == null) {
                        sb.append(".");
                    } else {
                        sb.append(":").append(e.getMessage());
                    }
                    notifyFailure(requestInfo, call.request(), sb.toString(), listener);
                }

                @Override
                public void onResponse(final Call call, final Response response) throws IOException {
                    calls.remove(key);
                    if (response.isSuccessful()) {
                        final String stringBody = response.body().string();
                        notifySuccess(requestInfo, call.request(), response.code(), response.headers(), stringBody, listener);
                    } else {
                        notifyFailure(requestInfo, call.request(), "server error", listener);
                    }
                }
            });
        } catch (Exception ex) {
            PortApplication.getLogger().debug(TAG, ex.toString());
            notifyFailure(requestInfo, null, ex.toString(), listener);
        }
        return key;
    }

    /**
     * Only values are URL-encoded, as UTF-8; keys are used as given. Each pair is written with a
     * leading &, and the first one is dropped at the end, so {a=1, b=x y} gives a=1&b=x+y. A null
     * or empty map gives an empty string.
     */
    static String encodeParams(HashMap<String, String> params) {
        StringBuilder stringBuilder = new StringBuilder();
        if (params != null) {
            for (String key : params.keySet()) {
                try {
                    stringBuilder.append(String.format("&%s=%s",
                            key, URLEncoder.encode(params.get(key), "utf-8")));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            if (stringBuilder.length() > 0) {
                stringBuilder.deleteCharAt(0);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Download file into the given directory under the request's file name.
     *
     * @return the file name, or null if the file could not be created.
     */
    public String download(final RequestInfo requestInfo, final String url, final String dir, final ResultListener listener) {
        // The file name comes from requestInfo and is joined to dir.
        final String filename = requestInfo.getFilename();
        final String key = UUID.randomUUID().toString();

        final File file;
        try {
            // The file is created before any request is sent; if that fails, null is returned and
            // the listener hears nothing.
            file = StringUtils.createFile(new File(dir, filename));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // A plain request without newRequestBuilder's fixed headers; the client's interceptor
        // still applies to it.
        Request request = new Request.Builder().url(url).build();
        Call newCall = client.newCall(request);
        calls.put(key, newCall);
        newCall.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                calls.remove(key);
                notifyFailure(requestInfo, call.request(), "download failed", listener);
            }

            @Override
            public void onResponse(final Call call, final Response response){
                calls.remove(key);
                // An error status brings the server's error page, which is not the file.
                if (!response.isSuccessful()) {
                    response.close();
                    notifyFailure(requestInfo, call.request(), "download failed", listener);
                    return;
                }
                InputStream is = null;
                byte[] buf = new byte[4096];
                int len = 0;
                FileOutputStream fos = null;

                try{
                    // contentLength is -1 when the server sends no length, and progress callbacks
                    // then report that total.
                    long total = response.body().contentLength();
                    long current = 0;
                    is = response.body().byteStream();
                    fos = new FileOutputStream(file);
                    // Progress is posted after each read. For example, a 10000-byte body read in
                    // full 4096-byte chunks reports current values of 4096, 8192 and 10000.
                    while ((len = is.read(buf)) != -1) {
                        current += len;
                        fos.write(buf, 0, len);
                        notifyProgress(requestInfo, file.getAbsolutePath(), total, current, listener);
                    }
                    // On success the listener receives the absolute file path as its body string,
                    // not the response text.
                    fos.flush();
                    // download success.
                    notifySuccess(requestInfo, call.request(), response.code(), response.headers(), file.getAbsolutePath(), listener);
                } catch (IOException e) {
                    notifyFailure(requestInfo, call.request(), "download failed", listener);
                } finally {
                    try {
                        if (is != null) is.close();
                        if (fos != null) fos.close();
                    } catch (IOException e) {
                        PortApplication.getLogger().debug(TAG, e.toString());
                    }
                }
            }
        });
        // Returns the file name rather than a key, so this call can be stopped only through
        // cancelAll.
        return filename;
    }

    /**
     * A String that begins with content is treated as a content Uri, and any other String as a
     * file path. A Uri is opened through the content resolver. A Uri that cannot be opened, or an
     * object of any other type, gives null.
     */
    public BaseRequestBody createBody(Context context, Object obj, RequestInfo requestInfo, ResultListener listener) {
        BaseRequestBody requestBody = null;
        if (obj instanceof String) {
            String s = (String) obj;
            if (s.startsWith("content")) {
                try {
                    requestBody = new UriRequestBody(OCTET_STREAM, context.getContentResolver(), Uri.parse(s), requestInfo, listener);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                File file = new File(s);
                requestBody = new FileRequestBody(OCTET_STREAM, file, requestInfo, listener);
            }
        } else if (obj instanceof Uri) {
            try {
                requestBody = new UriRequestBody(OCTET_STREAM, context.getContentResolver(), (Uri) obj, requestInfo, listener);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else if (obj instanceof InputStream) {
            requestBody = new InputStreamRequestBody(OCTET_STREAM, (InputStream) obj, requestInfo, listener);
        }
        return requestBody;
    }

    /**
     * Cancel all pending requests.
     *
     */
    public void cancelAll() {
        // Cancelling an enqueued OkHttp call makes it report onFailure, so the listener of each
        // cancelled request still gets a failure callback. The removal in that callback then finds
        // nothing, because the map was cleared.
        for (Call call : calls.values()) {
            call.cancel();
        }
        calls.clear();
    }

    /**
     * Sends jsonObject's text as the body. A null jsonObject throws inside the try and reaches the
     * listener as a failure carrying the exception text.
     */
    public <T> String postJsonAsync(final RequestInfo requestInfo, String url,
                                final HashMap<String, String> headers,
                                final JSONObject jsonObject, final ResultListener listener)
    {
        HashMap<String, String> headers_ = headers;
        if (headers_ == null) {
            headers_ = new HashMap<>();
        }
        final String key = UUID.randomUUID().toString();
        try {
            RequestBody formBody = RequestBody.create(JSON, jsonObject.toString());
            Request request = newRequestBuilder(headers_).url(url).post(formBody).build();
            Call newCall = client.newCall(request);
            calls.put(key, newCall);
            newCall.enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, IOException e) {
                    calls.remove(key);
                    notifyFailure(requestInfo, call.request(), e.toString(), listener);
                }

                @Override
                public void onResponse(final Call call, final Response response) throws IOException {
                    calls.remove(key);
                    if (response.isSuccessful()) {
                        final String stringBody = response.body().string();
                        PortApplication.getLogger().debug(TAG, call.request().url() + "headers:" + response.headers().toString());
                        notifySuccess(requestInfo, call.request(), response.code(), response.headers(), stringBody, listener);
                    } else {
                        notifyFailure(requestInfo, call.request(), "server error", listener);
                    }
                }
            });
        } catch (Exception ex) {
            PortApplication.getLogger().debug(TAG, ex.toString());
            notifyFailure(requestInfo, null, ex.toString(), listener);
        }
        return key;
    }

    /**
     * Sends params as a form body. A null params map throws inside the try, and the listener gets
     * the exception text.
     */
    private <T> String postFormAsync(final RequestInfo requestInfo, String url,
                                final HashMap<String, String> headers,
                                final HashMap<String, String> params, final ResultListener listener)
    {
        HashMap<String, String> headers_ = headers;
        if (headers_ == null) {
            headers_ = new HashMap<>();
        }
        final String key = UUID.randomUUID().toString();
        try {
            FormBody.Builder builder = new FormBody.Builder();
            for (String name : params.keySet()) {
                builder.add(name, params.get(name));
            }
            FormBody formBody = builder.build();
            Request request = newRequestBuilder(headers_).url(url).post(formBody).build();
            Call newCall = client.newCall(request);
            calls.put(key, newCall);
            newCall.enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, IOException e) {
                    calls.remove(key);
                    // Here the failure message is always "access error"; the exception itself goes
                    // only to the log.
                    notifyFailure(requestInfo, call.request(), "access error", listener);
                    PortApplication.getLogger().debug(TAG, e.toString());
                }

                @Override
                public void onResponse(final Call call, final Response response) throws IOException {
                    calls.remove(key);
                    if (response.isSuccessful()) {
                        final String stringBody = response.body().string();
                        PortApplication.getLogger().debug(TAG, call.request().url() + "headers:" + response.headers().toString());
                        notifySuccess(requestInfo, call.request(), response.code(), response.headers(), stringBody, listener);
                    } else {
                        notifyFailure(requestInfo, call.request(), "server error", listener);
                    }
                }
            });
        } catch (Exception ex) {
            PortApplication.getLogger().debug(TAG, ex.toString());
            notifyFailure(requestInfo, null, ex.toString(), listener);
        }
        return key;
    }

    /**
     * Called from OkHttp's threads. The values are captured, and the listener runs later on the
     * worker thread. With a null listener the result is dropped.
     */
    private void notifySuccess(final RequestInfo requestInfo, final Request request, final int statusCode, final Headers headers, final String body, final ResultListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess(requestInfo, request, statusCode, headers, body);
                }
            }
        });
    }

    /**
     * Because a download's progress posts and its final success post go to the same handler queue,
     * every progress callback reaches the listener before the success callback.
     */
    private void notifyProgress(final RequestInfo requestInfo, final String filepath, final long total, final long current, final ResultListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onProgress(requestInfo, filepath, total, current);
                }
            }
        });
    }

    private void notifyFailure(final RequestInfo requestInfo, final Request request, final String msg, final ResultListener listener) {
        // Logged on the calling thread, before the listener runs on the worker thread. request is
        // null when it could not be built.
        PortApplication.getLogger().info("failed", request + "error:" + msg);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailure(requestInfo, request, msg);
                }
            }
        });
    }

    /**
     * For example, 3.2.0 gives 3, while null or empty gives 0. The first part goes to
     * StringUtils.parseInt with 0 as its default.
     */
    public int getMajorVersion(String version) {
        int major = 0;
        if (!TextUtils.isEmpty(version)) {
            String[] split = version.split("\\.");
            if (split.length > 0) {
                major = StringUtils.parseInt(split[0], 0);
            }
        }
        return major;
    }

    /**
     * For example, 3.2.0 gives 2, but 3 gives 0 because there is no second part.
     */
    public int getMinorVersion(String version) {
        int minor = 0;
        if (!TextUtils.isEmpty(version)) {
            String[] split = version.split("\\.");
            if (split.length > 1) {
                minor = StringUtils.parseInt(split[1], 0);
            }
        }
        return minor;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * INSTANCE is made when this class is first initialized, which happens on the first
     * getInstance call. JVM class initialization runs once, even when several threads call at the
     * same time.
     */
    private static class InstanceHolder {
        private static final HttpManager INSTANCE = new HttpManager();
        static HttpManager getInstance() {
            return INSTANCE;
        }
    }

    public static HttpManager getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Carries an operation and a map of values back to the listener; of these values, only the
     * file name is read by the network code, in download.
     */
    public static class RequestInfo {
        ApiUrls.ApiOperation operation;
        private HashMap<String, Object> params = new HashMap();
        public RequestInfo(ApiUrls.ApiOperation operation) {
            // The shorter constructors default msgid and filename to empty strings.
            this(operation, "");
        }
        public RequestInfo(ApiUrls.ApiOperation operation, String msgId) {
            this(operation, msgId, "");
        }

        public RequestInfo(ApiUrls.ApiOperation operation, String msgId, String file) {
            this.operation = operation;
            params.put("filename", file);
            params.put("msgid", msgId);
        }

        /**
         * Only this constructor stores sessionid, and it stores it as a Long.
         */
        public RequestInfo(ApiUrls.ApiOperation operation, Long sessionId, String msgId, String filename) {
            this.operation = operation;
            params.put("filename", filename);
            params.put("msgid", msgId);
            params.put("sessionid", sessionId);
        }

        /**
         * Copies the entries, so later changes to the caller's map do not show up here.
         */
        public RequestInfo(ApiUrls.ApiOperation operation, HashMap<String, Object> params) {
            this.operation = operation;
            this.params.putAll(params);
        }

        public ApiUrls.ApiOperation getOperation() {
            return operation;
        }

        /**
         * Returns the live map, not a copy, so changes made through it affect getFilename and the
         * other getters.
         */
        public HashMap getParams() {
            return params;
        }

        /**
         * A filename value that is not a String raises a ClassCastException, which is swallowed
         * and gives null; a missing value also gives null.
         */
        public String getFilename() {
            String filename = null;
            try {
                filename = (String) params.get("filename");
            } catch(Exception e) {}
            return filename;
        }

        /**
         * A msgid value that is not a String throws ClassCastException.
         */
        public String getMsgId() {
            Object val = params.get("msgid");
            return val == null ? null : (String) val;
        }

        /**
         * A missing sessionid gives 0. A stored value must be a Long, so an Integer put in through
         * the map constructor throws ClassCastException.
         */
        public Long getSessionId() {
            Object val = params.get("sessionid");
            return val == null ? new Long(0) : (Long) val;
        }
    }

    /**
     * Every method is called on the worker thread, and onProgress comes only from download. A null
     * Request in onFailure means the failure happened before the request could be built or sent.
     */
    public interface ResultListener {
        void onSuccess(RequestInfo requestInfo, Request request, int statusCode, final Headers headers, String body);
        void onProgress(RequestInfo requestInfo, String filepath, long total, long current);
        void onFailure(RequestInfo requestInfo, final Request request, String msg);
    }

    /**
     * JSONObject.get throws JSONException for a missing key, which here yields defValue. A key
     * that holds JSONObject.NULL returns that sentinel, not defValue.
     */
    public static  Object optJsonValue(JSONObject jsonObj, String key, Object defValue) {
        Object result = null;
        try {
            result = jsonObj.get(key);
        } catch (JSONException e) {
        }
        if(result == null)
            result = defValue;
        return result;
    }

    /**
     * Builds a TLS context that trusts the same certificates as defaultTrustManager. Any failure
     * is rethrown as an unchecked RuntimeException.
     */
    public static SSLSocketFactory createSslSocketFactory() {
        SSLSocketFactory sSLSocketFactory = null;
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustManagers(), new SecureRandom());
            sSLSocketFactory = sc.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return sSLSocketFactory;
    }

    private static TrustManager[] trustManagers() {
        return new TrustManager[]{defaultTrustManager()};
    }

    /**
     * Initializing with a null KeyStore loads the system's default trust store. The first
     * X509TrustManager found is returned, and finding none throws IllegalStateException.
     */
    public static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    /**
     * The platform's default HTTPS hostname check, so certificate host names are still checked
     * alongside the socket factory set in the constructor.
     */
    public static HostnameVerifier defaultHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }
}
