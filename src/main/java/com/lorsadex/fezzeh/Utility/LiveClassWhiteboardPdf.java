/*
 * Builds the bytes of an empty one-page PDF and a timestamped file name for it: create writes four
 * numbered objects after the header, records where each one starts, and then writes the
 * cross-reference table and trailer that point back to those positions.
 */
package com.lorsadex.fezzeh.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class LiveClassWhiteboardPdf {

    private LiveClassWhiteboardPdf() { }

    /**
     * Hyphens stand in for the colons of the time, and Locale.ROOT keeps the digits ASCII.
     */
    public static String filename() {
        return "تخته سفید - " +
            new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.ROOT).format(new Date()) + ".pdf";
    }

    // Builds a minimal single blank A4 page PDF.
    public static byte[] create() throws IOException {
        // Object N is element N-1, so this order must match the "N 0 R" references inside.
        String[] objects = new String[] {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << >> " +
                "/Contents 4 0 R >>",
            "<< /Length 0 >>\nstream\nendstream"
        };
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ascii(output, "%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int index = 0; index < objects.length; index++) {
            // Byte offsets equal character counts because every written string is ASCII; the first
            // is 9, the length of "%PDF-1.4\n".
            offsets[index] = output.size();
            ascii(output, (index + 1) + " 0 obj\n" + objects[index] + "\nendobj\n");
        }
        int start = output.size();
        // Entry 0 is the free-list head, so Size is 5 for four objects.
        ascii(output, "xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            // Each entry must be exactly 20 bytes, e.g. 9 becomes "0000000009 00000 n \n".
            ascii(output, String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        }
        // startxref holds the byte position of "xref", saved before it was written.
        ascii(output, "trailer\n<< /Size " + (objects.length + 1) +
            " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
        return output.toByteArray();
    }

    private static void ascii(ByteArrayOutputStream output, String text) throws IOException {
        output.write(text.getBytes(StandardCharsets.US_ASCII));
    }
}
