package app.net;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.internal.Util;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;

/**
 * Request body streamed from an InputStream, reporting progress after every read of up to 2 KB.
 */
public class InputStreamRequestBody extends BaseRequestBody {
	private final InputStream inputStream;

	public InputStreamRequestBody(MediaType contentType, InputStream inputStream,  HttpManager.RequestInfo info, HttpManager.ResultListener l) {
		super(contentType, info, l);
		if (inputStream == null) {
			throw new NullPointerException("inputStream == null");
		}
		this.inputStream = inputStream;
	}

	/** Returns the content of the input stream as a string. */
	@Override
	public String readAsString() {
		return StringUtils.streamToString(inputStream);
	}

	@Override
	public long contentLength() throws IOException {
		// available() counts only what can be read without blocking, not what the stream holds,
		// so the length is reported as -1, unknown, and the body is sent without a fixed
		// Content-Length.
		return -1;
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		long totalBytesRead = 0;
		final int UPLOAD_PROGRESS_BUFFER_SIZE = 2048;
		try {
			source = Okio.source(inputStream);
			if (source == null)
				throw new IOException("need set source,before call writeTo");

			Buffer sinkBuffer = new Buffer();
			long contentLength = contentLength();
			long readCount;
			// Reads are capped at 2048 bytes so the listener gets frequent updates. totalBytesRead
			// is cumulative.
			while ((readCount = source.read(sinkBuffer, UPLOAD_PROGRESS_BUFFER_SIZE)) != -1) {
				sink.write(sinkBuffer, readCount);

				// update progress
				totalBytesRead += readCount;
				if (listener != null) {
					listener.onProgress(requestInfo, "input stream", contentLength, totalBytesRead);
				}
			}
		} catch (IOException e)	 {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		} finally {
			// The source wraps inputStream, so closing it also closes the stream, and the body can
			// be written only once.
			Util.closeQuietly(source);
		}

	}
}
