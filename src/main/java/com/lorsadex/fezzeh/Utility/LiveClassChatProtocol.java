package com.lorsadex.fezzeh.Utility;

/** Shared validation constraints for live class chat text. */
public final class LiveClassChatProtocol {
    /** Maximum accepted UTF-16 characters for one message. */
    public static final int MAX_TEXT = 1_000;

    private LiveClassChatProtocol() {}

    /**
     * Normalizes line endings and rejects empty, oversized, control-bearing, bidi-override
     * or malformed surrogate text.
     *
     * @param value message text; may be null
     * @return normalized text or {@code null} when it is unsuitable for the protocol
     */
    public static String normalizeText(String value) {
        if (value == null) {
            return null;
        }
        // CRLF is replaced before lone CR, so one Windows line ending becomes one newline, not
        // two. Length is checked after trimming.
        String text = value.replace("\r\n", "\n").replace('\r', '\n').trim();
        if (text.isEmpty() || text.length() > MAX_TEXT) {
            return null;
        }
        // A valid surrogate pair advances two units, so a low surrogate is only reached here when
        // unpaired.
        for (int index = 0; index < text.length(); ) {
            char character = text.charAt(index);
            // Newline and tab are the only control characters allowed. U+202A to U+202E are the
            // bidi embedding and override marks.
            if ((Character.isISOControl(character) && character != '\n' && character != '\t')
                    || character == '\u202A' || character == '\u202B'
                    || character == '\u202C' || character == '\u202D'
                    || character == '\u202E') {
                return null;
            }
            if (Character.isHighSurrogate(character)) {
                if (index + 1 >= text.length()
                        || !Character.isLowSurrogate(text.charAt(index + 1))) {
                    return null;
                }
                index += 2;
            } else {
                if (Character.isLowSurrogate(character)) {
                    return null;
                }
                index++;
            }
        }
        return text;
    }
}
