/*
 * Streams a content uri as an OkHttp request body in reads of up to 2048 bytes, calling the
 * listener with the running count after each. The constructor opens an asset file descriptor only
 * to read the length, which then serves as both contentLength and the progress total. Each writeTo
 * opens a new input stream, so every write sends the content from its first byte.
 */
package app.net;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.internal.Util;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Uploads a content uri, reporting progress after every read of up to 2 KB. The uri is opened
 * once here to learn its length, then again for each write.
 */
public class UriRequestBody extends BaseRequestBody {
    private final ContentResolver resolver;
    private final Uri uri;
    private final long length;

    public UriRequestBody(MediaType contentType, ContentResolver resolver, Uri uri, HttpManager.RequestInfo info,
                          HttpManager.ResultListener l) throws FileNotFoundException {
        super(contentType, info, l);
        this.resolver = resolver;
        this.uri = uri;
        // A uri that cannot be opened throws FileNotFoundException out of the constructor.
        AssetFileDescriptor fd = resolver.openAssetFileDescriptor(uri, "r");
        // -1 when no descriptor comes back; getLength itself can also return -1 when the provider
        // does not know the size, and OkHttp treats -1 as an unknown length.
        length = fd == null ? -1 : fd.getLength();
        // Only the length was needed, so a failure to close is ignored.
        try {
            if (fd != null) {
                fd.close();
            }
        } catch (IOException e) {
        }
    }

    @Override
    public String readAsString() {
        // One byte per char via ISO-8859-1; any read error yields an empty string.
        try (BufferedSource in = Okio.buffer(Okio.source(resolver.openInputStream(uri)))) {
            return in.readString(StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            return "";
        }
    }

    @Override
    public long contentLength() {
        return length;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long written = 0;
        long count;
        Buffer buffer = new Buffer();
        try {
            // Assigned to the inherited source field so the finally block closes it.
            source = Okio.source(resolver.openInputStream(uri));
            while ((count = source.read(buffer, 2048)) != -1) {
                sink.write(buffer, count);
                written += count;
                if (listener != null) {
                    // The total passed here is the constructor's length and may be -1.
                    listener.onProgress(requestInfo, uri.toString(), length, written);
                }
            }
        } finally {
            Util.closeQuietly(source);
        }
    }
}
