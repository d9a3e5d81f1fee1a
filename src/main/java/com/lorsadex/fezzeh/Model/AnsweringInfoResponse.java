/*
 * Gson model for the answering info reply for one department and answering type. It holds the
 * schedule strings (start, booking and completion deadlines, server time), the capacity counts,
 * and whether the user may reserve or answering is disabled. It also carries details of the user's
 * current registration, if any. Primitive fields fall back to 0 or false when their keys are
 * absent, while wrapper fields fall back to null.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class AnsweringInfoResponse {

    @SerializedName("departmentId")
    private int departmentId;

    @SerializedName("answeringType")
    private int answeringType;

    @SerializedName("departmentName")
    private String departmentName;

    @SerializedName("startTime")
    private String startTime;

    @SerializedName("bookingDeadline")
    private String bookingDeadline;

    @SerializedName("completionDeadline")
    private String completionDeadline;

    @SerializedName("serverTime")
    private String serverTime;

    @SerializedName("requestDate")
    private String requestDate;

    /**
     * As primitives, a missing count reads 0, which cannot be told apart from a real zero.
     */
    @SerializedName("answeringCount")
    private int answeringCount;

    @SerializedName("remainingCount")
    private int remainingCount;

    @SerializedName("canReserve")
    private boolean canReserve;

    /**
     * The JSON key "isAnsweringDisabled" maps to this field, which is exposed through
     * isAnsweringDisabled().
     */
    @SerializedName("isAnsweringDisabled")
    private boolean answeringDisabled;

    @SerializedName("message")
    private String message;

    /**
     * The registration fields that follow are nullable and stay null when the user holds no
     * registration.
     */
    @SerializedName("answeringRegisterId")
    private Integer answeringRegisterId;

    @SerializedName("reservationExpiresAt")
    private String reservationExpiresAt;

    @SerializedName("registrationStatus")
    private Integer registrationStatus;

    @SerializedName("submittedAt")
    private String submittedAt;

    /**
     * These three counts use Integer, so their absence is visible to hasCapacityBreakdown().
     */
    @SerializedName("submittedCount")
    private Integer submittedCount;

    @SerializedName("temporaryReservedCount")
    private Integer temporaryReservedCount;

    @SerializedName("capacityFreeCount")
    private Integer capacityFreeCount;

    public Integer getSubmittedCount() { return submittedCount; }

    public Integer getTemporaryReservedCount() { return temporaryReservedCount; }

    public Integer getCapacityFreeCount() { return capacityFreeCount; }

    /**
     * True only when all three counts are present and non-negative. For example, 3 submitted, 0
     * temporarily reserved and 7 free gives true, while a missing or -1 free count gives false. It
     * does not check the counts against answeringCount or remainingCount.
     */
    public boolean hasCapacityBreakdown() {
        return submittedCount != null && submittedCount >= 0
                && temporaryReservedCount != null && temporaryReservedCount >= 0
                && capacityFreeCount != null && capacityFreeCount >= 0;
    }

    public boolean isAnsweringDisabled() { return answeringDisabled; }

    public Integer getRegistrationStatus() { return registrationStatus; }

    public String getSubmittedAt() { return submittedAt; }

    public int getDepartmentId() { return departmentId; }

    public int getAnsweringType() { return answeringType; }

    public String getDepartmentName() { return departmentName; }

    public String getStartTime() { return startTime; }

    public int getAnsweringCount() { return answeringCount; }

    public int getRemainingCount() { return remainingCount; }

    /**
     * Exposes the "canReserve" flag; a missing key reads false.
     */
    public boolean canReserve() { return canReserve; }

    public String getMessage() { return message; }

    public Integer getAnsweringRegisterId() { return answeringRegisterId; }

    public String getReservationExpiresAt() { return reservationExpiresAt; }

    public String getBookingDeadline() { return bookingDeadline; }

    public String getCompletionDeadline() { return completionDeadline; }

    public String getServerTime() { return serverTime; }

    public String getRequestDate() { return requestDate; }
}
