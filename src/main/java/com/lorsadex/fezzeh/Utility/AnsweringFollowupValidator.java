/*
 * Decides whether a follow-up reservation response can be accepted for the request the caller
 * made, and returns true only when every check passes. isValid first matches the identifiers the
 * response echoes against the request. It then matches the nested reservation's fields, and
 * finally parses its dates and checks the registration status against the server time.
 */
package com.lorsadex.fezzeh.Utility;

import com.lorsadex.fezzeh.Model.AnsweringFollowupReservation;
import com.lorsadex.fezzeh.Model.AnsweringFollowupReservationResponse;

import org.threeten.bp.DateTimeException;
import org.threeten.bp.LocalDate;
import org.threeten.bp.OffsetDateTime;

/**
 * Validates a follow-up reservation response; the response is trusted only
 * when it belongs to the current request.
 */
public final class AnsweringFollowupValidator {
    private AnsweringFollowupValidator() {
    }

    /**
     * Returns false on a null response, an unsuccessful one, any non-positive id, an answeringType
     * other than 1 or a null topicId. Boxing the request ints and calling equals makes a null
     * field in the response fail the comparison instead of throwing.
     */
    public static boolean isValid(
            AnsweringFollowupReservationResponse response,
            int currentUserId,
            int departmentId,
            int answeringType,
            int previousRegisterId,
            Integer topicId) {
        if (response == null
                || !response.isSuccess()
                || currentUserId <= 0
                || departmentId <= 0
                || answeringType != 1
                || previousRegisterId <= 0
                || topicId == null
                || topicId <= 0
                || !Integer.valueOf(currentUserId).equals(response.getCurrentUserId())
                || !Integer.valueOf(departmentId).equals(response.getDepartmentId())
                || !Integer.valueOf(answeringType).equals(response.getAnsweringType())
                || !Integer.valueOf(previousRegisterId).equals(
                        response.getPreviousAnsweringRegisterId())) {
            return false;
        }
        // The reservation must name a positive register id that differs from the previous one,
        // have its subject locked and carry a non-blank topic name.
        AnsweringFollowupReservation reservation = response.getReservation();
        if (reservation == null
                || !Integer.valueOf(previousRegisterId)
                .equals(reservation.getPreviousAnsweringRegisterId())
                || !Integer.valueOf(departmentId).equals(reservation.getDepartmentId())
                || !topicId.equals(reservation.getTopicId())
                || reservation.getAnsweringRegisterId() == null
                || reservation.getAnsweringRegisterId() <= 0
                || reservation.getAnsweringRegisterId() == previousRegisterId
                || !Boolean.TRUE.equals(reservation.getSubjectLocked())
                || reservation.getTopicName() == null
                || reservation.getTopicName().trim().isEmpty()) {
            return false;
        }
        // An unparseable date throws DateTimeException and a null string throws
        // NullPointerException, and both make the response invalid; the request date is parsed
        // only to check its format.
        try {
            LocalDate.parse(reservation.getRequestDate());
            OffsetDateTime serverTime = OffsetDateTime.parse(response.getServerTime());
            // Status 1 passes only while it is unsubmitted and unexpired. For example, an expiry
            // of 10:05 against a server time of 10:00 passes, but an equal instant fails because
            // isAfter is strict.
            if (Integer.valueOf(1)
                    .equals(reservation.getRegistrationStatus())) {
                return (reservation.getSubmittedAt() == null
                        || reservation.getSubmittedAt().isEmpty())
                        && OffsetDateTime.parse(reservation.getReservationExpiresAt())
                        .isAfter(serverTime);
            }
            // Any other status must equal 2, with an unchanged response and a parseable submission
            // time; a null submittedAt throws and lands in the catch.
            return Integer.valueOf(2)
                    .equals(reservation.getRegistrationStatus())
                    && !response.isChanged()
                    && OffsetDateTime.parse(reservation.getSubmittedAt()) != null;
        } catch (DateTimeException | NullPointerException ignored) {
            return false;
        }
    }
}
