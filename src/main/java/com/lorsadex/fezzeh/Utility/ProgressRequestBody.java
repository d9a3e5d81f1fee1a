/*
 * Wraps a file as an OkHttp request body that streams it in 8 KB chunks and reports cumulative
 * bytes written after each chunk.
 */
package com.lorsadex.fezzeh.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class ProgressRequestBody extends RequestBody {

    public interface Listener {
        void onProgress(long bytesWritten, long contentLength);
    }

    private final File file;
    private final Listener listener;
    private final MediaType contentType;

    public ProgressRequestBody(File file, String contentType, Listener listener) {
        this.file = file;
        // MediaType.parse returns null for a malformed type string, so contentType() may return
        // null.
        this.contentType = MediaType.parse(contentType);
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // The length is read once, so every callback reports the same total. For a 20,000-byte
        // file, the listener is called on the writing thread with 8192, 16384 and 20000.
        long fileLength = contentLength();
        byte[] buffer = new byte[8192]; // 8KB
        try (FileInputStream in = new FileInputStream(file)) {
            long uploaded = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                sink.write(buffer, 0, read);
                uploaded += read;
                if (listener != null) {
                    listener.onProgress(uploaded, fileLength);
                }
            }
        }
    }
}
