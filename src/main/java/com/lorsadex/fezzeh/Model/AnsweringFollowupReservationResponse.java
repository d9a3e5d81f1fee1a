/*
 * Reply to the follow-up reservation request. It holds a status part (success, message, changed),
 * the request context echoed back, the server time, and the nested reservation, if any.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class AnsweringFollowupReservationResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    /**
     * A primitive, so a missing "changed" reads false. The cancel response instead keeps it as a
     * nullable Boolean.
     */
    @SerializedName("changed")
    private boolean changed;

    @SerializedName("currentUserId")
    private Integer currentUserId;

    @SerializedName("departmentId")
    private Integer departmentId;

    @SerializedName("answeringType")
    private Integer answeringType;

    @SerializedName("previousAnsweringRegisterId")
    private Integer previousAnsweringRegisterId;

    @SerializedName("serverTime")
    private String serverTime;

    /**
     * Null when the JSON has no "reservation" object, so callers must check before reading its
     * fields.
     */
    @SerializedName("reservation")
    private AnsweringFollowupReservation reservation;

    public boolean isSuccess() { return success; }

    public String getMessage() { return message; }

    public boolean isChanged() { return changed; }

    public Integer getCurrentUserId() { return currentUserId; }

    public Integer getDepartmentId() { return departmentId; }

    public Integer getAnsweringType() { return answeringType; }

    public Integer getPreviousAnsweringRegisterId() { return previousAnsweringRegisterId; }

    public String getServerTime() { return serverTime; }

    public AnsweringFollowupReservation getReservation() { return reservation; }
}
