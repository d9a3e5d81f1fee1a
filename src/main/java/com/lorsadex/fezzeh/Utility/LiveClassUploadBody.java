/*
 * Streams a document from a Source into an OkHttp request and enforces a byte cap as it goes. A
 * BooleanSupplier is checked before opening and after each read, and throwing IOException aborts
 * the upload. Progress is reported at the start, about every quarter second, and once more at the
 * end. The body is one-shot, and wasTooLarge lets callers tell a cap breach apart from other write
 * failures.
 */
package com.lorsadex.fezzeh.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

/** Streams a bounded document with cancellation-aware progress without buffering it in memory. */
public final class LiveClassUploadBody extends RequestBody {
    /**
     * The absolute cap. The constructor rejects any limit above it.
     */
    public static final long MAX_BYTES = 50L * 1024L * 1024L;
    public static final long MAX_IMAGE_BYTES = 5L * 1024L * 1024L;

    public interface Source {
        InputStream open() throws IOException;
    }

    public interface Progress {
        void changed(long uploaded, long total);
    }

    /**
     * An IOException subtype, so it passes through OkHttp's write path, thrown when the declared
     * or actually read size exceeds the limit.
     */
    public static final class TooLarge extends IOException {
    }

    private final Source source;
    private final long length;
    private final long limit;
    private final MediaType type;
    private final BooleanSupplier current;
    private final Progress progress;
    /**
     * Volatile so a flag set on the thread running writeTo is visible to whoever calls wasTooLarge
     * later.
     */
    private volatile boolean tooLarge;

    public LiveClassUploadBody(Source source, long length, String mimeType, BooleanSupplier current, Progress progress) {
        this(source, length, mimeType, current, progress, MAX_BYTES);
    }

    public LiveClassUploadBody(Source source, long length, String mimeType, BooleanSupplier current,
                               Progress progress, long limit) {
        // The limit must satisfy 0 < limit <= MAX_BYTES.
        if (limit <= 0 || limit > MAX_BYTES) throw new IllegalArgumentException("Invalid upload limit");
        this.source = source;
        this.length = length;
        this.limit = limit;
        this.type = MediaType.parse(mimeType);
        this.current = current;
        this.progress = progress;
    }

    @Override public MediaType contentType() {
        return type;
    }

    @Override public long contentLength() {
        // Any negative length becomes -1, which tells OkHttp the length is unknown.
        return length >= 0 ? length : -1L;
    }

    public boolean wasTooLarge() {
        return tooLarge;
    }

    public long limitBytes() {
        return limit;
    }

    @Override public void writeTo(BufferedSink sink) throws IOException {
        // A declared length over the limit fails before the source is even opened.
        if (length > limit) {
            tooLarge = true;
            throw new TooLarge();
        }
        byte[] buffer = new byte[64 * 1024];
        long uploaded = 0;
        long lastProgress = 0;
        if (!current.getAsBoolean()) throw new IOException("Upload canceled");
        try (InputStream input = source.open()) {
            if (input == null) throw new IOException("Document cannot be opened");
            progress.changed(0, length);
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (!current.getAsBoolean()) throw new IOException("Upload canceled");
                if (count == 0) continue;
                uploaded += count;
                // Counts the bytes actually read, so a stream longer than declared, or of unknown
                // length, still fails before the chunk that crosses the cap is written.
                if (uploaded > limit) {
                    tooLarge = true;
                    throw new TooLarge();
                }
                sink.write(buffer, 0, count);
                long now = System.nanoTime();
                if (now - lastProgress >= 250_000_000L) {
                    lastProgress = now;
                    progress.changed(uploaded, length);
                }
            }
        }
        // An empty stream always fails. A known length must match exactly, so declaring 1000 bytes
        // and reading 900 throws.
        if (uploaded == 0 || (length >= 0 && uploaded != length)) {
            throw new IOException("Document size changed during upload");
        }
        progress.changed(uploaded, length);
    }

    /**
     * Tells OkHttp not to replay the body on retry, since the source stream is consumed while
     * writing.
     */
    @Override public boolean isOneShot() {
        return true;
    }
}
