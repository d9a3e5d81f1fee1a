package com.lorsadex.fezzeh.Utility;

import android.content.Context;

import java.sql.Time;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * بررسی "آیا الان می‌شود پرسش زنده ثبت کرد یا نه؟"
 *
 * قوانین:
 * 1) اگر Remote Config بگوید «امروز بسته است» → بسته با پیام Config
 * 2) امروز تعطیل رسمی نباشد
 * 3) جمعه بسته است؛ پنج‌شنبه فقط اگر includeThursdayAsWorkday روشن باشد باز است
 * 4) در بازه ساعت تنظیم‌شده باشد (پیش‌فرض ۱۰:۰۰ تا ۱۱:۰۰ تهران)
 */
public final class LiveQAChecker {

    private LiveQAChecker() {}
    private static final String TAG = "bales";

    // ——— مقادیر پیش‌فرض (Fallback) ———
    private static final int DEFAULT_OPEN_START_HOUR_TEHRAN = 10; // 10:00
    /**
     * Exclusive, so 11:00 itself is outside the window.
     */
    private static final int DEFAULT_OPEN_END_HOUR_TEHRAN   = 11; // 11:00 (exclusive)

    /**
     * Guards the start/end pair so a reader never mixes bounds from two updates.
     */
    private static final Object LOCK = new Object();
    // لیست تعطیلات رسمی: "YYYY-MM-DD"
    private static volatile Set<String> cfgHolidays = Collections.emptySet();

    // ——— مقادیر Remote Config (Volatile برای Thread-safety) ———
    private static volatile boolean cfgIsClosedToday = false;
    private static volatile String  cfgClosedMsg     = null;


    public static volatile boolean includeThursdayAsWorkday = false;  // اگر true شود، پنج‌شنبه هم روز کاری می‌شود

    /* =========================  Public API  ========================= */

    /** نتیجه بررسی */
    public static final class Result {
        public final boolean ok;      // true = قابل انجام
        public final String reason;   // پیام نمایشی (اگر ok=false)
        public Result(boolean ok, String reason) {
            this.ok = ok;
            this.reason = reason;
        }
    }

    /**
     * بررسی امکان پرسش زنده در لحظه فعلی (به وقت تهران).
     */
    public static Result canOpenNow(Context context) {
        // Fetch time from the server source.
        Calendar calendarIran = buildTehranCalendarSafe(ServerTimeSync.nowUtcMillis(context));

        // Calendar.MONTH is zero-based.
        int year = calendarIran.get(Calendar.YEAR);
        int month = calendarIran.get(Calendar.MONTH) + 1;
        int day = calendarIran.get(Calendar.DAY_OF_MONTH);
        int hour = calendarIran.get(Calendar.HOUR_OF_DAY);
        int minute = calendarIran.get(Calendar.MINUTE);
        int dow = calendarIran.get(Calendar.DAY_OF_WEEK); // SUN=1 ... SAT=7

        // Locale.US keeps ASCII digits. Holiday entries must match this zero-padded form exactly,
        // since only trimming is applied.
        String todayStr = String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
        // For example, 10:45 gives 645.
        int nowMinutes = hour * 60 + minute;

        // ۱) داشبورد
        if (cfgIsClosedToday) {
            // A null or blank config message falls back to the built-in text.
            String msg = (cfgClosedMsg == null || cfgClosedMsg.trim().isEmpty())
                    ? "به دلیل اعلام تعطیلی، امروز پاسخ‌گویی برخط انجام نمی‌شود."
                    : cfgClosedMsg;
            return new Result(false, msg);
        }

        // ۲) تعطیلات رسمی
        if (cfgHolidays.contains(todayStr)) {
            return new Result(false, "امروز تعطیل رسمی است و پرسش‌وپاسخ برخط انجام نمی‌شود.");
        }

        // ۳) روز هفته مجاز: شنبه .. چهارشنبه (و پنج‌شنبه در صورت فعال بودن)
        boolean isThursday = (dow == Calendar.THURSDAY);
        boolean isFriday = (dow == Calendar.FRIDAY);

        // Friday is always closed, and Thursday is closed unless includeThursdayAsWorkday is set.
        if (isFriday || (!includeThursdayAsWorkday && isThursday)) {
            return new Result(false, "پرسش‌وپاسخ برخط فقط در روزهای کاری هفته انجام می‌شود.");
        }

        // ۴) بازه زمانی (خواندن امن از داشبورد)
        int startMinutes, endMinutes;
        synchronized (LOCK) {
            startMinutes = cfgStartMin;
            endMinutes   = cfgEndMin;
        }

        // اگر داشبورد داده‌ی نامعتبر داد، از پیش‌فرض استفاده می‌کنیم (خود parse هم پیش‌فرض را برمی‌گرداند)
        boolean inWindow = (nowMinutes >= startMinutes) && (nowMinutes < endMinutes);
        if (!inWindow) {
            // Digits follow the device locale here, unlike todayStr.
            String win = String.format(Locale.getDefault(),
                    "\u067e\u0631\u0633\u0634\u200c\u0648\u067e\u0627\u0633\u062e \u0628\u0631\u062e\u0637 \u0631\u0648\u0632\u0647\u0627\u06cc \u06a9\u0627\u0631\u06cc \u0647\u0641\u062a\u0647\u060c \u0633\u0627\u0639\u062a %02d:%02d \u062a\u0627 %02d:%02d \u0645\u06cc\u200c\u0628\u0627\u0634\u062f.",
                    startMinutes/60, startMinutes%60, endMinutes/60, endMinutes%60);
            return new Result(false, win);
        }

        return new Result(true, null);
    }

    /* ====================  Remote Config: Setters امن در برابر Thread-safety  ==================== */

    /**
     * آپدیت مستقیم Remote Config با ساعت‌های رشته‌ای.
     */
    public static void updateRemoteConfig(Context context, boolean isClosed, String msg, String holidaysCsv, String startHour, String endHour) {
        updateRemoteConfigRuntime(isClosed, msg, holidaysCsv, startHour, endHour);
    }

    /**
     * آپدیت مستقیم Remote Config با java.sql.Time.
     */
    public static void updateRemoteConfig(Context context, boolean isClosed, String msg, String holidaysCsv, java.sql.Time startHour, java.sql.Time endHour) {
        // Time.toString() gives hh:mm:ss, which the parser accepts and reduces to minutes.
        String s = (startHour != null) ? startHour.toString() : null;
        String e = (endHour   != null) ? endHour.toString()   : null;
        updateRemoteConfigRuntime(isClosed, msg, holidaysCsv, s, e);
    }

    /**
     * آپدیت Remote Config (Context-free). به‌صورت امن، ساعت‌ها را به دقیقه تبدیل می‌کند و اگر نامعتبر بود، پیش‌فرض اعمال می‌شود.
     */
    public static void updateRemoteConfigRuntime(boolean isClosed, String msg, String holidaysCsv, String startHour, String endHour) {
        synchronized (LOCK) {
            cfgIsClosedToday = isClosed;
            cfgClosedMsg     = msg;

            // Holidays CSV → Set
            if (holidaysCsv == null || holidaysCsv.trim().isEmpty()) {
                cfgHolidays = Collections.emptySet();
            } else {
                // Blank items are dropped, so "a, ,b" yields {a, b}.
                String[] parts = holidaysCsv.split(",");
                Set<String> set = new java.util.HashSet<>();
                for (String x : parts) {
                    String t = x.trim();
                    if (!t.isEmpty()) set.add(t);
                }
                cfgHolidays = set;
            }

            // ساعت‌ها → دقیقه (امن)
            int s = parseTimeToMinutes(startHour,
                    DEFAULT_OPEN_START_HOUR_TEHRAN * 60);
            // Each bound falls back on its own. If end is then not after start, both reset, e.g.
            // start "12:00" with end null gives 720 ≥ 660 and becomes 600..660.
            int e = parseTimeToMinutes(endHour,
                    DEFAULT_OPEN_END_HOUR_TEHRAN   * 60);

            // اگر بازه معکوس/نامعتبر شد، پیش‌فرض اعمال شود
            if (e <= s) {
                s = DEFAULT_OPEN_START_HOUR_TEHRAN * 60;
                e = DEFAULT_OPEN_END_HOUR_TEHRAN   * 60;
            }

            cfgStartMin = s;
            cfgEndMin   = e;
        }
    }

    /* ========================  Helpers: Configهای Remote  ======================== */

    // بازه ساعت مجاز (دقیقه از ابتدای روز)
    private static volatile int cfgStartMin =
            DEFAULT_OPEN_START_HOUR_TEHRAN * 60; // 600
    private static volatile int cfgEndMin   =
            DEFAULT_OPEN_END_HOUR_TEHRAN   * 60; // 660

    /**
     * پارس HH:mm[:ss] → دقیقه روز. اگر ورودی null/نامعتبر → پیش‌فرض مقدار بدهد.
     */
    private static int parseTimeToMinutes(String hhmmOrNull, int defaultMinutes) {
        // Accepts H:mm or HH:mm with optional seconds, which are ignored and not range-checked.
        // "9:30" gives 570, and "24:00" gives the default.
        if (hhmmOrNull == null) return defaultMinutes;
        String z = hhmmOrNull.trim();
        if (z.isEmpty()) return defaultMinutes;

        // HH:mm یا HH:mm:ss
        Pattern p = Pattern.compile("^(\\d{1,2}):(\\d{2})(?::(\\d{2}))?$");
        Matcher m = p.matcher(z);
        if (!m.matches()) return defaultMinutes;

        int h = Integer.parseInt(m.group(1));
        int mm = Integer.parseInt(m.group(2));
        // ss را صرفاً پشتیبانی می‌کنیم، ولی محاسبه دقیقه روز را ساده نگه می‌داریم
        if (h < 0 || h > 23 || mm < 0 || mm > 59) return defaultMinutes;

        return h * 60 + mm;
    }

    /* ==========================  Tehran Calendar  ========================== */

    private static Calendar buildTehranCalendarSafe(long utcMillis) {
        TimeZone iranTimeZone = TimeZone.getTimeZone("Asia/Tehran");
        // An unknown zone ID yields GMT with offset 0 and so takes the fallback branch.
        int offsetMinutes = iranTimeZone.getOffset(utcMillis) / 60000;

        if (offsetMinutes == (3 * 60 + 30)) {
            // The Tehran zone data gives +3:30, so use that zone directly.
            Calendar c = Calendar.getInstance(iranTimeZone, Locale.US);
            c.setTimeInMillis(utcMillis);
            return c;
        } else {
            // Otherwise add a fixed 3:30 in a UTC-based calendar.
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
            c.setTimeInMillis(utcMillis + (3 * 60 + 30) * 60_000L);
            return c;
        }
    }
}
