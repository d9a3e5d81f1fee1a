/*
 * Builds safe download file names and their numbered variants. candidate cleans the original name,
 * splits off a short extension, adds " (n)" for every copy after the first, and trims the base so
 * the whole name fits in 240 UTF-8 bytes. hasExtraNumberSuffix tells whether one name is another's
 * base followed by such a suffix.
 */
package com.lorsadex.fezzeh.Utility;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public final class DownloadFileNames {
    private DownloadFileNames() {}

    public static String candidate(String originalFileName, int copyNumber) {
        if (copyNumber < 1) {
            throw new IllegalArgumentException("Invalid copy number");
        }
        // Path separators, reserved characters and control characters become underscores; a null
        // name becomes empty and later falls back to "download".
        String name = originalFileName == null ? "" : originalFileName
                .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_")
                .trim();
        while (name.startsWith(".")) {
            name = name.substring(1);
        }
        while (name.endsWith(".") || name.endsWith(" ")) {
            name = name.substring(0, name.length() - 1);
        }
        if (name.isEmpty()) {
            name = "download";
        }

        int dotIndex = name.lastIndexOf('.');
        // Only a dot after the first character, with at most 20 characters from the dot onward,
        // marks an extension; for example "report.pdf" gives ".pdf" and the base "report".
        String extension = dotIndex > 0 && name.length() - dotIndex <= 20
                ? name.substring(dotIndex)
                : "";
        String base = extension.isEmpty() ? name : name.substring(0, dotIndex);
        base = base.replaceAll("[. ]+$", "");
        if (base.isEmpty()) {
            base = "download";
        }

        // Copy 1 keeps the plain name, while copy 3 of "a.txt" becomes "a (3).txt".
        String suffix = copyNumber == 1 ? "" : " (" + copyNumber + ")";
        int maximumBaseBytes = 240
                - extension.getBytes(StandardCharsets.UTF_8).length
                - suffix.getBytes(StandardCharsets.UTF_8).length;
        // Whole code points are removed from the end, so a surrogate pair is never split while the
        // base shrinks to fit the byte budget.
        while (base.getBytes(StandardCharsets.UTF_8).length > maximumBaseBytes) {
            int removedCodePoint = base.codePointBefore(base.length());
            base = base.substring(0, base.length() - Character.charCount(removedCodePoint));
        }
        return base + suffix + extension;
    }

    static boolean hasExtraNumberSuffix(String displayName, String originalDisplayName) {
        int displayDot = displayName.lastIndexOf('.');
        int originalDot = originalDisplayName.lastIndexOf('.');
        String displayBase = displayDot > 0 ? displayName.substring(0, displayDot) : displayName;
        String originalBase = originalDot > 0
                ? originalDisplayName.substring(0, originalDot) : originalDisplayName;
        // This returns true when originalBase is displayBase plus " (n)"; for example "a.txt"
        // against "a (2).txt" gives true. Extensions are ignored, and quoting makes any regex
        // characters in the base literal.
        return Pattern.matches(Pattern.quote(displayBase) + " \\(\\d+\\)", originalBase);
    }
}
