package com.lorsadex.fezzeh.Utility;

import android.content.Context;

import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;

/**
 * Helper class for Course Registration time window evaluation and user messaging.
 * All time fields are in UTC epoch millis and formatted as Jalali for UI.
 */
public final class CourseRegHelper {

    private CourseRegHelper() {
        // Utility class - prevent instantiation
    }

    /**
     * Callback for the confirm button of the open-window dialog. It runs only when now falls
     * inside the base or extension window. A null action is allowed.
     */
    public interface OnOpenAction {
        void runOpenAction();
    }

    /**
     * DTO for known schema: time in UTC millis, status boolean, extra info.
     */
    public static class Window {
        public final long startUtc;          // base start
        public final long endUtc;            // base end
        /**
         * An extension counts for the window checks only when both extStartUtc and extEndUtc are
         * non-null. If either is null, no extension applies.
         */
        public final Long extStartUtc;       // optional extension start
        public final Long extEndUtc;         // optional extension end
        public final int educationLevelId;
        public final String description;     // optional notes
        public final boolean status;         // must be true to consider

        public Window(long startUtc, long endUtc, Long extStartUtc, Long extEndUtc,
                      int educationLevelId, String description, boolean status) {
            this.startUtc = startUtc;
            this.endUtc = endUtc;
            this.extStartUtc = extStartUtc;
            this.extEndUtc = extEndUtc;
            this.educationLevelId = educationLevelId;
            this.description = description;
            this.status = status;
        }
    }

    /**
     * Evaluates the Course Registration period and displays the appropriate message to the user.
     * If the user confirms while the period is open, the provided action will be executed.
     *
     * @param ctx The context for displaying messages
     * @param w The Course Registration window data
     * @param openAction The action to execute when user confirms (may be null)
     */
    public static void evaluateAndAct(Context ctx, Window w, OnOpenAction openAction) {
        // Combine description if available
        StringBuilder fullDescription = new StringBuilder();
        // Whitespace-only notes are dropped, so the note paragraph is appended only when it has
        // visible text.
        if (w.description != null && !w.description.trim().isEmpty()) {
            fullDescription.append(w.description.trim());
        }

        // 1) status=false → general popup
        if (!w.status) {
            // With status false no time check runs, and the dialog body is just the note, which
            // may be an empty string.
            DialogHelper.showGeneralDialog(ctx, "وضعیت انتخاب واحد", fullDescription.toString(), "متوجه شدم");
            return;
        }

        // 2, 3, 4) status=true → time-based evaluation
        long now = ServerTimeSync.nowUtcMillis(ctx);
        // existsExt must be checked first. It short-circuits before the Long fields are unboxed,
        // which would throw on null.
        boolean existsExt = (w.extStartUtc != null && w.extEndUtc != null);
        // Both bounds are inclusive and compared in UTC millis, so the device time zone plays no
        // part. For example, start 1000, end 2000 and now 2000 still counts as inside.
        boolean inBase = (now >= w.startUtc && now <= w.endUtc);
        boolean inExt = (existsExt && now >= w.extStartUtc && now <= w.extEndUtc);

        // Convert times to Jalali for display
        ZonedDateTime baseStart = ZonedDateTime.ofInstant(Instant.ofEpochMilli(w.startUtc), ZoneId.of("Asia/Tehran"));
        // Shown times always use Asia/Tehran, regardless of the device zone.
        ZonedDateTime baseEnd = ZonedDateTime.ofInstant(Instant.ofEpochMilli(w.endUtc), ZoneId.of("Asia/Tehran"));
        String baseStartJalali = ShamsiDateUtils.formatTehranShamsi(baseStart);
        String baseEndJalali = ShamsiDateUtils.formatTehranShamsi(baseEnd);

        // Determine education level text
        String levelText = "—";
        // Any id other than 1 or 2 leaves the dash placeholder in the message.
        if (w.educationLevelId == 1) {
            levelText = "سطح دو";
        } else if (w.educationLevelId == 2) {
            levelText = "سطح سه";
        }

        if (inBase || inExt) {
            // 4) In registration window (base or extension) - warn and provide action
            StringBuilder msg = new StringBuilder();
            msg.append("طلبه گرامی، انتخاب واحد ").append(levelText).append(" شما آغاز شده است.\n\n");
            msg.append("پایان بازه اصلی: ").append(formatDateTimeFa(baseEndJalali));

            // Only extEndUtc is tested here. The extension end is therefore shown even when
            // extStartUtc is null, although inExt is false in that case.
            if (w.extEndUtc != null) {
                ZonedDateTime extEnd = ZonedDateTime.ofInstant(Instant.ofEpochMilli(w.extEndUtc), ZoneId.of("Asia/Tehran"));
                String extEndJalali = ShamsiDateUtils.formatTehranShamsi(extEnd);
                msg.append("\n\nپایان تمدید: ").append(formatDateTimeFa(extEndJalali));
            } else {
                msg.append("\n\nتمدید وجود ندارد");
            }

            if (!fullDescription.toString().isEmpty()) {
                msg.append("\n\n").append(fullDescription.toString());
            }

            // The action runs only from the confirm button. Cancelling with back closes the dialog
            // without running it.
            DialogHelper.showGeneralDialog(ctx, "شروع انتخاب واحد", msg.toString(), "متوجه شدم، برو", () -> {
                if (openAction != null) {
                    openAction.runOpenAction();
                }
            });
            return;
        }

        // 3) Not in registration window - provide appropriate message
        StringBuilder msg = new StringBuilder();
        // Reached when now is outside both windows: either before base start, or after base end
        // and not inside the extension.
        if (now < w.startUtc) {
            // Before start
            msg.append("طلبه گرامی،\nتاریخ انتخاب واحد ").append(levelText).append(" شما از ")
               .append(formatDateTimeFa(baseStartJalali)).append(" تا ").append(formatDateTimeFa(baseEndJalali)).append(" می‌باشد.\n\n");

            if (existsExt) {
                ZonedDateTime extStart = ZonedDateTime.ofInstant(Instant.ofEpochMilli(w.extStartUtc), ZoneId.of("Asia/Tehran"));
                ZonedDateTime extEnd = ZonedDateTime.ofInstant(Instant.ofEpochMilli(w.extEndUtc), ZoneId.of("Asia/Tehran"));
                String extStartJalali = ShamsiDateUtils.formatTehranShamsi(extStart);
                String extEndJalali = ShamsiDateUtils.formatTehranShamsi(extEnd);
                msg.append("تمدید انتخاب واحد از ").append(formatDateTimeFa(extStartJalali)).append(" تا ").append(formatDateTimeFa(extEndJalali)).append(" می‌باشد.\n");
            } else {
                msg.append("تمدید تاریخ انتخاب واحد وجود ندارد.\n");
            }
        } else {
            // After base end
            msg.append("انتخاب واحد شما تمام شده است.\n");
            msg.append("بازه اصلی از ").append(formatDateTimeFa(baseStartJalali)).append(" تا ").append(formatDateTimeFa(baseEndJalali)).append(" بود.\n");

            if (existsExt) {
                // Unboxing here cannot throw, because existsExt guarantees both extension bounds
                // are non-null.
                if (now > w.extEndUtc) {
                    // After extension
                    msg.append("تمدید هم تمام شده است.\n");
                } else if (now < w.extStartUtc) {
                    // Between base end and extension start
                    ZonedDateTime extStart = ZonedDateTime.ofInstant(Instant.ofEpochMilli(w.extStartUtc), ZoneId.of("Asia/Tehran"));
                    ZonedDateTime extEnd = ZonedDateTime.ofInstant(Instant.ofEpochMilli(w.extEndUtc), ZoneId.of("Asia/Tehran"));
                    String extStartJalali = ShamsiDateUtils.formatTehranShamsi(extStart);
                    String extEndJalali = ShamsiDateUtils.formatTehranShamsi(extEnd);
                    msg.append("تمدید انتخاب واحد از ").append(formatDateTimeFa(extStartJalali)).append(" تا ").append(formatDateTimeFa(extEndJalali)).append(" خواهد بود.\n");
                } else {
                    // Should not reach here
                    msg.append("تمدید انتخاب واحد هنوز آغاز نشده است.\n");
                }
            } else {
                msg.append("تمدید هم نداریم.\n");
            }
        }

        if (!fullDescription.toString().isEmpty()) {
            msg.append("\n").append(fullDescription.toString());
        }

        DialogHelper.showGeneralDialog(ctx, "وضعیت انتخاب واحد", msg.toString(), "متوجه شدم");
    }

    /**
     * Helper function to format date and time in Farsi format "تاریخ [date] ساعت [time]"
     */
    private static String formatDateTimeFa(String jalaliDateTime) {
        // Null or blank input yields an empty string, so the surrounding label text is followed by
        // nothing.
        if (jalaliDateTime == null || jalaliDateTime.trim().isEmpty()) {
            return "";
        }

        // Check if the datetime string contains both date and time
        String[] parts = jalaliDateTime.split(" ");
        // The input must contain exactly one space. For example, "d t" splits into two parts and
        // is rewritten, while "d  t" (two spaces) gives three parts and is returned unchanged.
        if (parts.length == 2) {
            String datePart = parts[0];
            String timePart = parts[1];
            return "تاریخ " + datePart + " ساعت " + timePart;
        } else {
            // Fallback to original format if parsing fails
            return jalaliDateTime;
        }
    }
}
