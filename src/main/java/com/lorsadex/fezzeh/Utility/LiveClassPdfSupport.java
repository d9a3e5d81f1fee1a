/*
 * Holds checks used when fetching classroom files: it validates that a file URL stays on the
 * frontend's origin under the class's upload folder, copies a response body with a size cap,
 * cancellation checks and throttled progress, and checks the leading bytes for the expected
 * format. It also derives a bounded bitmap size for rendering a PDF page. All members are static
 * and keep no state.
 */
package com.lorsadex.fezzeh.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;

/** Pure classroom-PDF validation and render policy shared by network and UI code. */
public final class LiveClassPdfSupport {
    /**
     * Upper bound of 50 MiB (52,428,800 bytes), checked against both the declared length and the
     * bytes actually read.
     */
    public static final long MAX_BYTES = 50L * 1024L * 1024L;

    public interface Progress {
        void update(long downloaded, long total);
    }

    private LiveClassPdfSupport() { }

    /** Accepts only a classroom file path on the same origin as the base URL. */
    public static HttpUrl url(String canonicalFrontendUrl, String protectedPath, int classId)
            throws IOException {
        // HttpUrl.get rejects malformed bases with IllegalArgumentException, which the catch below
        // turns into the same IOException, so callers only handle IOException.
        try {
            HttpUrl base = HttpUrl.get(canonicalFrontendUrl);
            HttpUrl absolute = base.resolve(protectedPath);
            // The path is resolved first and then checked, so a relative path that climbs into
            // another class folder fails the pattern. For class 7, only /upload/LiveClassFiles/7/
            // followed by 32 lowercase hex characters and one of the listed extensions passes.
            if (classId <= 0 || absolute == null
                    || !base.scheme().equals(absolute.scheme())
                    || !base.host().equals(absolute.host())
                    || base.port() != absolute.port()
                    || !absolute.username().isEmpty() || !absolute.password().isEmpty()
                    || absolute.query() != null || absolute.fragment() != null
                    || !absolute.encodedPath().matches(
                    "/upload/LiveClassFiles/" + classId + "/[0-9a-f]{32}\\.(pdf|jpg|jpeg|png|webp)")) {
                throw new IOException("Invalid classroom PDF URL");
            }
            return absolute;
        } catch (IllegalArgumentException | NullPointerException ex) {
            throw new IOException("Invalid classroom PDF URL");
        }
    }

    /** Streams the body; cancellation is checked at buffer boundaries. */
    public static long copy(InputStream input, OutputStream output, long contentLength,
                            BooleanSupplier current, Progress progress) throws IOException {
        // Defaults to file type 1, the PDF signature check.
        return copy(input, output, contentLength, current, progress, 1);
    }

    public static long copy(InputStream input, OutputStream output, long contentLength,
                            BooleanSupplier current, Progress progress, int fileType) throws IOException {
        // A declared length over the cap fails before any byte is read. A negative length means
        // unknown and is only checked while reading.
        if (contentLength > MAX_BYTES) throw new IOException("PDF exceeds size limit");
        if (!current.getAsBoolean()) throw new InterruptedIOException("PDF request canceled");
        byte[] buffer = new byte[65536];
        // Only the first 32 bytes are kept for the signature check, enough for the longest test,
        // the WebP flags byte at offset 20.
        byte[] header = new byte[32];
        int headerLength = 0;
        long downloaded = 0;
        long lastProgressAt = 0;
        progress.update(0, contentLength);
        for (int read; (read = input.read(buffer)) != -1; ) {
            if (!current.getAsBoolean()) throw new InterruptedIOException("PDF request canceled");
            // A zero-byte read adds nothing and skips the progress check.
            if (read == 0) continue;
            downloaded += read;
            if (downloaded > MAX_BYTES) throw new IOException("PDF exceeds size limit");
            // Keeps filling the header across reads until 32 bytes are gathered. After that
            // copyHeader is 0 and the arraycopy does nothing.
            int copyHeader = Math.min(read, header.length - headerLength);
            System.arraycopy(buffer, 0, header, headerLength, copyHeader);
            headerLength += copyHeader;
            output.write(buffer, 0, read);
            long now = System.nanoTime();
            // Progress is reported at most every 250 ms, plus once at the start and once at the
            // end.
            if (now - lastProgressAt >= 250_000_000L) {
                progress.update(downloaded, contentLength);
                lastProgressAt = now;
            }
        }
        if (!current.getAsBoolean()) throw new InterruptedIOException("PDF request canceled");
        // Fails on a wrong signature, or when a known length differs from the bytes received,
        // which catches truncated responses.
        if (!headerMatches(fileType, header, headerLength)
                || (contentLength >= 0 && downloaded != contentLength)) {
            throw new IOException("Incomplete or invalid PDF response");
        }
        progress.update(downloaded, contentLength);
        return downloaded;
    }

    /**
     * Checks the leading signature bytes: a PDF for type 1, and a JPEG, PNG or non-animated WebP for type 4.
     */
    public static boolean headerMatches(int fileType, byte[] header, int length) {
        // PDFs must start with the five ASCII bytes %PDF-. Any type other than 1 or 4 is rejected.
        if (fileType == 1) return length >= 5 && ascii(header, 0, "%PDF-");
        if (fileType != 4) return false;
        // JPEG is recognised by the three bytes FF D8 FF.
        if (length >= 3 && (header[0] & 0xff) == 0xff
                && (header[1] & 0xff) == 0xd8 && (header[2] & 0xff) == 0xff) return true;
        // PNG needs its full eight-byte signature: 0x89, ASCII PNG, then CR LF, 0x1A and LF.
        if (length >= 8 && (header[0] & 0xff) == 0x89 && ascii(header, 1, "PNG")
                && header[4] == 0x0d && header[5] == 0x0a && header[6] == 0x1a && header[7] == 0x0a)
            return true;
        // WebP needs RIFF at offset 0 and WEBP at offset 8, with the chunk tag at offset 12
        // deciding the variant.
        if (length < 20 || !ascii(header, 0, "RIFF") || !ascii(header, 8, "WEBP")) return false;
        // Plain VP8 and VP8L pass. VP8X passes only when bit value 2 of byte 20, its flags byte,
        // is clear, which the doc comment calls non-animated.
        return ascii(header, 12, "VP8 ") || ascii(header, 12, "VP8L")
                || (length >= 21 && ascii(header, 12, "VP8X") && (header[20] & 2) == 0);
    }

    private static boolean ascii(byte[] data, int offset, String expected) {
        // Guards against reading past the array. Shorter valid data is already covered by the
        // length checks of the callers.
        if (offset + expected.length() > data.length) return false;
        for (int index = 0; index < expected.length(); index++)
            if (data[offset + index] != (byte) expected.charAt(index)) return false;
        return true;
    }

    /**
     * Picks one scale, the smallest of three limits: width up to min(1920, widthLimit), height up
     * to 4096, and an area up to 2.5 million pixels. Each side is truncated and is at least 1.
     */
    public static int[] bitmapSize(int pageWidth, int pageHeight, int widthLimit) {
        if (pageWidth <= 0 || pageHeight <= 0) throw new IllegalArgumentException("Invalid PDF page dimensions");
        int maxWidth = Math.max(1, Math.min(1_920, widthLimit));
        // Example: a 612x792 page with widthLimit 3000 gives limits 3.14, 5.17 and 2.271. The area
        // limit wins, giving 1389x1798, about 2.497 million pixels.
        double scale = Math.min(maxWidth / (double) pageWidth,
                Math.min(4_096.0 / pageHeight, Math.sqrt(2_500_000.0 / ((double) pageWidth * pageHeight))));
        int width = Math.max(1, (int) (pageWidth * scale));
        int height = Math.max(1, (int) (pageHeight * scale));
        return new int[]{width, height};
    }
}
