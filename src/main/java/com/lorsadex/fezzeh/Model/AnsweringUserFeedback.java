/*
 * Feedback record with an optional nested online reservation, both filled by Gson. While that
 * reservation is open, the choice and selection-time getters report the reservation's values
 * instead of the stored fields. isOnlineReservationValid checks the reservation against the
 * caller's current user, department, register and topic. It then checks the reservation's own
 * times: a deadline tied to the start time in Asia/Tehran and, when a queue number is present, the
 * server clock. A null or malformed time field yields false instead of an exception.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalTime;
import org.threeten.bp.OffsetDateTime;
import org.threeten.bp.ZoneId;

public class AnsweringUserFeedback {

    @SerializedName("answeringRegisterId")
    private Integer answeringRegisterId;

    @SerializedName("departmentId")
    private Integer departmentId;

    @SerializedName("topicId")
    private Integer topicId;

    @SerializedName("responseChoice")
    private Integer responseChoice;

    @SerializedName("selectedAt")
    private String selectedAt;

    @SerializedName("onlineReservation")
    private OnlineReservation onlineReservation;

    public Integer getAnsweringRegisterId() { return answeringRegisterId; }

    public Integer getResponseChoice() {
        // رزرو آنلاینِ باز همیشه گزینهٔ ۳ حساب می‌شود.
        if (onlineReservation != null && !onlineReservation.isClosed()) return 3;
        // With no reservation, or a closed one, the stored value is returned as it is and may be
        // null.
        return responseChoice;
    }

    public Integer getDepartmentId() { return departmentId; }

    public Integer getTopicId() { return topicId; }

    public OnlineReservation getOnlineReservation() { return onlineReservation; }

    /**
     * With no reservation this returns true at once. Otherwise every check below must pass. The
     * reservation must have been made from currentAnsweringRegisterId and must point to a
     * different, positive register.
     */
    public boolean isOnlineReservationValid(
            int currentUserId,
            int currentDepartmentId,
            int currentAnsweringRegisterId,
            Integer currentTopicId
    ) {
        OnlineReservation previous = onlineReservation;
        if (previous == null) return true;
        // An open reservation cannot coexist with a stored choice or selection time; if either one
        // is set, the result is false.
        if (!previous.isClosed()
                && (responseChoice != null || selectedAt != null)) {
            return false;
        }
        // Each parse below throws a RuntimeException on null or malformed text, and the catch
        // turns that into false. requestDate and startTime are local ISO values, and the other
        // three must carry an offset.
        try {
            LocalDate serviceDate = LocalDate.parse(previous.requestDate);
            LocalTime startTime = LocalTime.parse(previous.startTime);
            OffsetDateTime serverTime = OffsetDateTime.parse(previous.serverTime);
            OffsetDateTime deadline = OffsetDateTime.parse(previous.bookingDeadline);
            // فقط برای بررسی معتبر بودن قالب زمان انتخاب
            OffsetDateTime.parse(previous.selectedAt);

            // The reservation must come from the current register and target another positive one.
            // It must also match the current user, department and topic, where two null topics
            // count as equal, and answeringType must be exactly 2.
            boolean routeMatches = Integer.valueOf(currentAnsweringRegisterId)
                    .equals(previous.previousAnsweringRegisterId)
                    && previous.answeringRegisterId != null
                    && previous.answeringRegisterId > 0
                    && previous.answeringRegisterId != currentAnsweringRegisterId
                    && Integer.valueOf(currentUserId).equals(previous.userId)
                    && Integer.valueOf(currentDepartmentId).equals(previous.departmentId)
                    && Objects.equals(currentTopicId, previous.topicId)
                    && Integer.valueOf(2).equals(previous.answeringType);
            if (!routeMatches) return false;

            // مهلت رزرو باید دقیقاً ۱۵ دقیقه پیش از شروع نوبت به وقت تهران باشد.
            boolean deadlineMatches = serviceDate.atTime(startTime)
                    .minusMinutes(15L)
                    .atZone(ZoneId.of("Asia/Tehran"))
                    .toInstant()
                    .equals(deadline.toInstant());
            // Example: a start of 10:00 gives 09:45 Tehran wall time. The deadline passes only if
            // its offset timestamp names that same instant, so 09:45 written with offset +00:00
            // fails.
            if (!deadlineMatches) return false;

            // Without a queue number the reservation is valid at this point. With one, the number
            // must be positive, the reservation must not be closed, and the server clock must be
            // at or after the deadline.
            if (previous.queueNumber != null) {
                if (previous.queueNumber <= 0
                        || previous.isClosed
                        || serverTime.isBefore(deadline)) {
                    return false;
                }

                // The server instant, converted to a Tehran calendar date, must equal the service
                // date, so a queued reservation is valid only on its own day in that zone.
                LocalDate serverToday = serverTime.atZoneSameInstant(ZoneId.of("Asia/Tehran"))
                        .toLocalDate();
                if (!serverToday.equals(serviceDate)) {
                    return false;
                }
            }
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Mirrors getResponseChoice: an open reservation supplies its own selection time, and
     * otherwise the stored one is returned, which may be null.
     */
    public String getSelectedAt() {
        if (onlineReservation != null && !onlineReservation.isClosed()) {
            return onlineReservation.selectedAt;
        }
        return selectedAt;
    }

    public static class OnlineReservation {
        @SerializedName("answeringRegisterId") private Integer answeringRegisterId;
        @SerializedName("previousAnsweringRegisterId") private Integer previousAnsweringRegisterId;
        @SerializedName("userId") private Integer userId;
        @SerializedName("departmentId") private Integer departmentId;
        @SerializedName("topicId") private Integer topicId;
        @SerializedName("requestDate") private String requestDate;
        @SerializedName("startTime") private String startTime;
        @SerializedName("answeringType") private Integer answeringType;
        @SerializedName("queueNumber") private Integer queueNumber;
        @SerializedName("answeringCount") private Integer answeringCount;
        @SerializedName("registeredCount") private Integer registeredCount;
        @SerializedName("remainingCount") private Integer remainingCount;
        @SerializedName("bookingDeadline") private String bookingDeadline;
        @SerializedName("selectedAt") private String selectedAt;
        /**
         * If the isClosed key is absent, this stays false, so the getters above treat the
         * reservation as open.
         */
        @SerializedName("isClosed") private boolean isClosed;
        @SerializedName("serverTime") private String serverTime;

        public Integer getAnsweringCount() { return answeringCount; }
        public Integer getRegisteredCount() { return registeredCount; }
        public Integer getRemainingCount() { return remainingCount; }

        /**
         * فقط وقتی true است که همهٔ شمارنده‌ها موجود و نامنفی باشند و remaining دقیقاً
         * برابر max(answering - registered, 0) باشد.
         */
        public boolean hasCapacity() {
            // Example: answering 10 and registered 12 give max(-2, 0) = 0, so remaining must be 0;
            // answering 10 and registered 4 require remaining 6. The comparison unboxes the
            // Integer, so it compares values, not object identity.
            return answeringCount != null && answeringCount >= 0
                    && registeredCount != null && registeredCount >= 0
                    && remainingCount != null && remainingCount >= 0
                    && remainingCount == Math.max(answeringCount - registeredCount, 0);
        }

        public Integer getAnsweringRegisterId() { return answeringRegisterId; }
        public String getRequestDate() { return requestDate; }
        public String getStartTime() { return startTime; }
        public String getBookingDeadline() { return bookingDeadline; }
        public String getServerTime() { return serverTime; }
        public Integer getQueueNumber() { return queueNumber; }
        public boolean isClosed() { return isClosed; }
    }
}
