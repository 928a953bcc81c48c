/*
 * Streams a file as an OkHttp request body, moving it into the sink in reads of up to 2048 bytes
 * and telling the listener the running byte count after each read. The declared length and the
 * progress total both come from the file's current size.
 */
package app.net;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.internal.Util;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Uploads a file, reporting progress after every read of up to 2 KB.
 */
public class FileRequestBody extends BaseRequestBody {
    private final File file;

    public FileRequestBody(MediaType contentType, File file, HttpManager.RequestInfo info, HttpManager.ResultListener l) {
        super(contentType, info, l);
        this.file = file;
    }

    @Override
    public String readAsString() {
        // Reads as ISO-8859-1 so every byte maps to exactly one char; any read error yields an
        // empty string.
        try (BufferedSource in = Okio.buffer(Okio.source(file))) {
            return in.readString(StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            return "";
        }
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long total = contentLength();
        long written = 0;
        long count;
        Buffer buffer = new Buffer();
        try {
            // Kept in the inherited source field so the finally block closes it even when a write
            // fails.
            source = Okio.source(file);
            // read returns -1 at the end; e.g. a 5000-byte file read in full chunks reports 2048,
            // 4096, then 5000.
            while ((count = source.read(buffer, 2048)) != -1) {
                sink.write(buffer, count);
                written += count;
                if (listener != null) {
                    listener.onProgress(requestInfo, file.getAbsolutePath(), total, written);
                }
            }
        } finally {
            Util.closeQuietly(source);
        }
    }
}
