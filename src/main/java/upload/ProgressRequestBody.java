/*
 * Wraps a RequestBody so that every chunk it writes is counted and reported to UploadTaskManager
 * under the given tag. The content type and length come straight from the wrapped body.
 */
package upload;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Wraps a request body and reports the bytes written to UploadTaskManager under its tag.
 */
public class ProgressRequestBody extends RequestBody {
    private final RequestBody body;
    private final Object tag;

    public ProgressRequestBody(RequestBody body, Object tag) {
        this.body = body;
        this.tag = tag;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Read once before writing. If the wrapped body reports -1 for an unknown length, every
        // progress report carries -1 as its total.
        long total = contentLength();
        // The buffered wrapper passes data down in chunks, so progress moves in steps of those
        // chunks, not byte by byte.
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            private long written;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                written += byteCount;
                // A null tag skips reporting, because UploadTaskManager keys its map by tag and
                // would reject null.
                if (tag != null) UploadTaskManager.Companion.getInstance().onProgress(tag, written, total);
            }
        });
        body.writeTo(counting);
        // The flush pushes the last buffered bytes into the real sink, and with them the final
        // progress report. Without it the tail would stay in the wrapper.
        counting.flush();
    }
}
