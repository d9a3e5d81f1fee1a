/*
 * Formats dates as Jalali (Shamsi) strings in Tehran time: each public formatter gets a
 * Tehran-zoned date and passes its year, month and day to gregorianToJalali, and Locale.US keeps
 * the digits ASCII.
 */
package com.lorsadex.fezzeh.Utility;

import java.util.Locale;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public final class ShamsiDateUtils {
    private ShamsiDateUtils() {
        // Utility class
    }


    public static String formatTehranShamsi(ZonedDateTime zdt) {
        LocalDate d = zdt.toLocalDate();
        int[] j = gregorianToJalali(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
        return String.format(java.util.Locale.US,
                "%04d/%02d/%02d %02d:%02d",
                j[0], j[1], j[2], zdt.getHour(), zdt.getMinute());
    }

    public static String formatShamsiDate(String gregIsoDateTime) {
        LocalDateTime ldt = LocalDateTime.parse(gregIsoDateTime, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        // The parsed value is taken as Tehran wall-clock time, so its fields are not shifted
        // unless they fall in a daylight-saving gap.
        ZonedDateTime zdt = ldt.atZone(ZoneId.of("Asia/Tehran"));
        LocalDate d = zdt.toLocalDate();
        int[] j = gregorianToJalali(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
        return String.format(java.util.Locale.US, "%04d/%02d/%02d", j[0], j[1], j[2]);
    }

    public static String formatShamsiTime(String gregIsoDateTime) {
        LocalDateTime ldt = LocalDateTime.parse(gregIsoDateTime, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        ZonedDateTime zdt = ldt.atZone(ZoneId.of("Asia/Tehran"));
        return String.format(java.util.Locale.US, "%02d:%02d", zdt.getHour(), zdt.getMinute());
    }


    /**
     * Convert epoch millis (UTC) to Tehran ZonedDateTime.
     */
    public static ZonedDateTime toTehran(long epochMillis) {
        return Instant.ofEpochMilli(epochMillis)
                .atZone(ZoneId.of("Asia/Tehran"));
    }

    /**
     * Format epoch millis (UTC) → Jalali date/time in Tehran zone.
     * Example output: "1404/08/02 14:35"
     */
    public static String formatTehranShamsi(long epochMillis) {
        return formatTehranShamsi(toTehran(epochMillis));
    }
    // ====== Gregorian → Jalali ======
    private static final int[] gDaysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private static final int[] jDaysInMonth = {31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29};

    private static int[] gregorianToJalali(int gy, int gm, int gd) {
        // Counting leap days up to gy+1 once past February lets this year's 29 February count only
        // from March, so the month table keeps February at 28.
        int gy2 = (gm > 2) ? (gy + 1) : gy;
        int days = 355666 + (365 * gy) + ((gy2 + 3) / 4) - ((gy2 + 99) / 100)
                + ((gy2 + 399) / 400) + gd;

        for (int i = 0; i < gm - 1; ++i) days += gDaysInMonth[i];
        // 12053 days are 33 years and 1461 are four. Example 2025-03-21: 1095363 days, 90 cycles
        // leave 10593 and jy=1375; seven 4-year blocks leave 366 and jy=1403.
        int jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;

        // The first year of each 4-year block has 366 days; later ones are 365 after dropping one
        // day. The example's 366 gives jy=1404 and days=0, which is 1404/01/01.
        if (days > 365) {
            jy += ((days - 1) / 365);
            days = (days - 1) % 365;
        }

        int jm;
        // Stopping at month 12 keeps a leap year's 30 Esfand instead of overflowing its 29-day
        // entry.
        for (jm = 0; jm < 11 && days >= jDaysInMonth[jm]; ++jm)   days -= jDaysInMonth[jm];
        int jd = days + 1;
        return new int[]{jy, jm + 1, jd};
    }

}
