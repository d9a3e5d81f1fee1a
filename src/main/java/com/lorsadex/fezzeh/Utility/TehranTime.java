package com.lorsadex.fezzeh.Utility;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;

/**
 *  TehranTime — Parse server timestamps into UTC epoch millis
 *  Supports:
 *   1) Epoch strings:           \d+         (fewer than 13 digits => seconds, >=13 => millis)
 *   2) ISO instants:            2025-01-01T10:20:30Z
 *   3) Tehran-local WITHOUT offset (assume Asia/Tehran):
 *        - "yyyy-MM-dd HH:mm:ss"
 *        - "yyyy-MM-dd HH:mm"
 *        - "yyyy-MM-dd'T'HH:mm:ss"
 *        - "yyyy-MM-dd'T'HH:mm:ss.SSS"
 */
public final class TehranTime {

    private TehranTime() { /* no instances */ }

    private static final ZoneId TEHRAN = ZoneId.of("Asia/Tehran");

    private static final DateTimeFormatter F_SPACE_SEC = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter F_SPACE_MIN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter F_T_SEC      = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter F_T_MSEC     = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    /**
     * Parse to UTC epoch millis.
     * Accepts epoch seconds/millis, ISO instants, or Tehran-local without offset.
     *
     * @throws IllegalArgumentException if the format is unsupported or input is blank
     */
    public static long parseToUtc(String datetime) {
        if (datetime == null) throw new IllegalArgumentException("null datetime");
        String s = datetime.trim();
        // For the digit rule below: "1700000000" (10 digits) becomes 1,700,000,000,000 ms. A digit
        // string too long for a long throws NumberFormatException, itself an
        // IllegalArgumentException.
        if (s.isEmpty()) throw new IllegalArgumentException("empty datetime");

        // 1) Epoch-only
        if (s.matches("^\\d+$")) {
            // Fewer than 13 digits => seconds; otherwise milliseconds
            return (s.length() >= 13) ? Long.parseLong(s) : Long.parseLong(s) * 1000L;
        }

        // 2) ISO instant
        try {
            // Only strings with a zone designator such as Z parse here; offset-free text falls
            // through to the Tehran formats.
            return Instant.parse(s).toEpochMilli(); // e.g. 2025-01-01T10:20:30Z
        } catch (Exception ignore) {}

        // 3) Tehran-local (no zone/offset) — try common formats, assume Asia/Tehran
        try { return LocalDateTime.parse(s, F_T_MSEC  ).atZone(TEHRAN).toInstant().toEpochMilli(); } catch (Exception ignore) {}
        try { return LocalDateTime.parse(s, F_T_SEC   ).atZone(TEHRAN).toInstant().toEpochMilli(); } catch (Exception ignore) {}
        try { return LocalDateTime.parse(s, F_SPACE_SEC).atZone(TEHRAN).toInstant().toEpochMilli(); } catch (Exception ignore) {}
        try { return LocalDateTime.parse(s, F_SPACE_MIN).atZone(TEHRAN).toInstant().toEpochMilli(); } catch (Exception ignore) {}

        // Reached when every pattern fails; the message shows the untrimmed input.
        throw new IllegalArgumentException("Unsupported Tehran-local datetime: " + datetime);
    }

    /**
     * Same as {@link #parseToUtc(String)} but returns null on failure.
     */
    public static Long parseToUtcOrNull(String datetime) {
        if (datetime == null) return null;
        try {
            String s = datetime.trim();
            if (s.isEmpty()) return null;
            // Every IllegalArgumentException, including digit overflow, becomes null here.
            return parseToUtc(s);
        } catch (Exception ignored) {
            return null;
        }
    }
}
