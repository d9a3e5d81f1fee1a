package com.lorsadex.fezzeh.Utility;

import android.content.Context;

import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;

/**
 * کلاس کمکی برای بررسی بازهٔ انتخاب حوزه امتحان و نمایش پیام مناسب در اپلیکیشن
 */
public final class ExamZoneHelper {


    private ExamZoneHelper() {}

    /**
     * ارزیابی وضعیت بازه‌ی زمانی و عملکرد مرتبط:
     * - اگر وضعیت غیرفعال باشد: توضیح سرور یا پیام پیش‌فرض نمایش داده می‌شود.
     * - اگر خارج از بازهٔ اصلی و تمدید باشیم: پیام واضح با بازهٔ اصلی و (اگر وجود دارد) تمدید نمایش داده می‌شود.
     * - اگر داخل بازه باشیم: پیام «شروع» نمایش داده می‌شود و با کلیک روی «برو» عملکرد openAction اجرا می‌شود.
     *
     * @param context      کانتکست برای نمایش دیالوگ
     * @param window       بازهٔ زمانی و وضعیت دریافت‌شده از سرور
     * @param examKey      نوع امتحان
     * @param openAction   عملکردی که پس از تأیید دیالوگ شروع اجرا می‌شود (ممکن است null باشد)
     */
    public static void evaluateAndAct(Context context,
                                      Window window,
                                      ExamType examKey,
                                      OnOpenAction openAction) {

        // 1️⃣ متن استاتوس و عمومی
        String typeText = (examKey == ExamType.WRITTEN) ? "انتخاب حوزه امتحان کتبی" : "انتخاب حوزه امتحان شفاهی";
        String title = "وضعیت " + typeText;

        // 2️⃣ استاتوس خاموش
        if (!window.status) {
            // A description that is blank or only whitespace falls back to the default text.
            String body = (window.description == null || window.description.trim().isEmpty())
                    ? "در حال حاضر انتخاب حوزه امتحانی فعال نیست."
                    : window.description.trim();
            DialogHelper.showGeneralDialog(context, title, body, "متوجه شدم");
            return;
        }

        // 3️⃣ زمان فعلی نسبت به بازه
        long nowMs = ServerTimeSync.nowUtcMillis(context);
        // Both bounds are inclusive, so nowMs equal to endUtc still counts as inside.
        boolean insideMain = nowMs >= window.startUtc && nowMs <= window.endUtc;
        // The extension counts only when both of its ends are set. A single null end is treated as
        // no extension.
        boolean insideExt  = window.extStartUtc != null && window.extEndUtc != null
                && nowMs >= window.extStartUtc && nowMs <= window.extEndUtc;

        // 4️⃣ بازه‌های شمسی
        ZonedDateTime mainStart = ZonedDateTime.ofInstant(Instant.ofEpochMilli(window.startUtc), ZoneId.of("Asia/Tehran"));
        // Dates are always shown in Asia/Tehran, whatever the device zone is.
        ZonedDateTime mainEnd = ZonedDateTime.ofInstant(Instant.ofEpochMilli(window.endUtc), ZoneId.of("Asia/Tehran"));
        String mainStartFa = ShamsiDateUtils.formatTehranShamsi(mainStart);
        String mainEndFa = ShamsiDateUtils.formatTehranShamsi(mainEnd);

        // 5️⃣ متن توضیحی در صورت نبودن در بازه
        if (!insideMain && !insideExt) {
            StringBuilder body = new StringBuilder();
            // Inside main has been ruled out, so the else branch means the main window has already
            // ended.
            if (nowMs < window.startUtc) {
                // هنوز شروع نشده
                body.append("طلبه گرامی،\n")
                        .append(typeText).append(" شما از ").append(formatDateTimeFa(mainStartFa))
                        .append(" تا ").append(formatDateTimeFa(mainEndFa)).append(" فعال خواهد بود.\n\n");

                if (window.extStartUtc != null && window.extEndUtc != null) {
                    ZonedDateTime extStart = ZonedDateTime.ofInstant(Instant.ofEpochMilli(window.extStartUtc), ZoneId.of("Asia/Tehran"));
                    ZonedDateTime extEnd = ZonedDateTime.ofInstant(Instant.ofEpochMilli(window.extEndUtc), ZoneId.of("Asia/Tehran"));
                    String s = ShamsiDateUtils.formatTehranShamsi(extStart);
                    String e = ShamsiDateUtils.formatTehranShamsi(extEnd);
                    body.append("تمدید ").append(typeText).append(" از ")
                            .append(formatDateTimeFa(s)).append(" تا ").append(formatDateTimeFa(e)).append(" خواهد بود.\n");
                } else {
                    body.append("تمدید وجود ندارد.\n");
                }
            } else {
                // بعد از پایان بازه‌ی اصلی
                body.append(typeText).append(" شما تمام شده است.\n")
                        .append("بازه اصلی از ").append(formatDateTimeFa(mainStartFa))
                        .append(" تا ").append(formatDateTimeFa(mainEndFa)).append(" بود.\n");

                if (window.extStartUtc != null && window.extEndUtc != null) {
                    if (nowMs > window.extEndUtc) {
                        body.append("تمدید نیز به پایان رسیده است.\n");
                    } else if (nowMs < window.extStartUtc) {
                        // تمدید هنوز آغاز نشده
                        ZonedDateTime extStart = ZonedDateTime.ofInstant(Instant.ofEpochMilli(window.extStartUtc), ZoneId.of("Asia/Tehran"));
                        ZonedDateTime extEnd = ZonedDateTime.ofInstant(Instant.ofEpochMilli(window.extEndUtc), ZoneId.of("Asia/Tehran"));
                        String s = ShamsiDateUtils.formatTehranShamsi(extStart);
                        String e = ShamsiDateUtils.formatTehranShamsi(extEnd);
                        body.append("تمدید ").append(typeText).append(" از ")
                                .append(formatDateTimeFa(s)).append(" تا ").append(formatDateTimeFa(e)).append(" خواهد بود.\n");
                    } else {
                        body.append("تمدید هنوز آغاز نشده است.\n");
                    }
                } else {
                    body.append("تمدید وجود ندارد.\n");
                }
            }

            // توضیح عمومی (در صورت وجود)
            if (window.description != null && !window.description.trim().isEmpty()) {
                body.append("\n").append(window.description.trim());
            }
            DialogHelper.showGeneralDialog(context, title, body.toString(), "متوجه شدم");
            return;
        }

        // 6️⃣ داخل بازه: نمایش دیالوگ شروع و اجرای عملکرد
        StringBuilder body = new StringBuilder()
                .append("طلبه گرامی، ").append(typeText).append(" شما آغاز شده است.\n\n");

        body.append("پایان بازه اصلی: ").append(formatDateTimeFa(mainEndFa));
        // Only extEndUtc is checked here, so an extension end is shown even when extStartUtc is
        // null.
        if (window.extEndUtc != null) {
            ZonedDateTime extEnd = ZonedDateTime.ofInstant(Instant.ofEpochMilli(window.extEndUtc), ZoneId.of("Asia/Tehran"));
            String e = ShamsiDateUtils.formatTehranShamsi(extEnd);
            body.append("\n\nپایان تمدید: ").append(formatDateTimeFa(e));
        } else {
            body.append("\n\nتمدید وجود ندارد");
        }

        if (window.description != null && !window.description.trim().isEmpty()) {
            body.append("\n\n").append(window.description.trim());
        }

        // openAction runs only from the confirm button. A null action adds nothing to the button.
        DialogHelper.showGeneralDialog(
                context,
                "شروع " + typeText,
                body.toString(),
                "متوجه شدم، برو",
                () -> {
                    if (openAction != null) openAction.runOpenAction();
                }
        );
    }

    /**
     * Expects exactly one space between date and time: "D T" becomes "تاریخ D ساعت T". Any other
     * shape is returned unchanged, and null or blank gives "".
     */
    private static String formatDateTimeFa(String fullShamsi) {
        if (fullShamsi == null || fullShamsi.trim().isEmpty()) return "";
        String[] parts = fullShamsi.split(" ");
        return parts.length == 2 ? "تاریخ " + parts[0] + " ساعت " + parts[1] : fullShamsi;
    }

    public enum ExamType {
        WRITTEN, ORAL
    }

    /**
     * All times are epoch milliseconds in UTC. The extension bounds may be null.
     */
    public static class Window {
        public final long startUtc;
        public final long endUtc;
        public final Long extStartUtc;
        public final Long extEndUtc;
        public final String description;
        public final boolean status;
        public Window(long startUtc, long endUtc, Long extStartUtc, Long extEndUtc,
                      String description, boolean status) {
            this.startUtc = startUtc;
            this.endUtc = endUtc;
            this.extStartUtc = extStartUtc;
            this.extEndUtc = extEndUtc;
            this.description = description;
            this.status = status;
        }
    }
    /**
     * عملی که پس از انتخاب گزینهٔ «متوجه شدم، برو» در دیالوگ اجرا می‌شود.
     */
    public interface OnOpenAction {
        void runOpenAction();
    }


}
