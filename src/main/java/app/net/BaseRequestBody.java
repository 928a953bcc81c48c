package app.net;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Source;

/**
 * An upload body that tells its listener how far writing got, and can give a digest of what it
 * sends (SHA-256 in hex of readAsString's text, whose chars are the content's bytes).
 */
public abstract class BaseRequestBody extends RequestBody {
    private final MediaType contentType;
    protected Source source;
    protected HttpManager.ResultListener listener;
    protected HttpManager.RequestInfo requestInfo;

    public BaseRequestBody(MediaType contentType, HttpManager.RequestInfo requestInfo, HttpManager.ResultListener listener) {
        this.contentType = contentType;
        this.requestInfo = requestInfo;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    /** The content, one char for each byte. */
    public abstract String readAsString();

    public String getDigest() {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(readAsString().getBytes(StandardCharsets.ISO_8859_1));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
