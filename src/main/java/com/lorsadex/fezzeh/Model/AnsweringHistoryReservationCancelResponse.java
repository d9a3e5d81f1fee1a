/*
 * Reply to cancelling a reservation from the topic history. It echoes the department, type,
 * registration and topic ids, with the resulting registration status and whether anything changed.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class AnsweringHistoryReservationCancelResponse {

    @SerializedName("success")
    private boolean success;

    /**
     * Nullable, so the caller can tell an absent "changed" key from an explicit false.
     */
    @SerializedName("changed")
    private Boolean changed;

    @SerializedName("message")
    private String message;

    @SerializedName("currentUserId")
    private Integer currentUserId;

    @SerializedName("departmentId")
    private Integer departmentId;

    @SerializedName("answeringType")
    private Integer answeringType;

    @SerializedName("answeringRegisterId")
    private Integer answeringRegisterId;

    @SerializedName("topicId")
    private Integer topicId;

    @SerializedName("registrationStatus")
    private Integer registrationStatus;

    public boolean isSuccess() { return success; }

    /**
     * Returns the raw value, which may be null.
     */
    public Boolean getChanged() { return changed; }

    /**
     * Maps null to false: a missing key gives getChanged() null but isChanged() false, and only an
     * explicit true returns true.
     */
    public boolean isChanged() { return Boolean.TRUE.equals(changed); }

    public String getMessage() { return message; }

    public Integer getCurrentUserId() { return currentUserId; }

    public Integer getDepartmentId() { return departmentId; }

    public Integer getAnsweringType() { return answeringType; }

    public Integer getAnsweringRegisterId() { return answeringRegisterId; }

    public Integer getTopicId() { return topicId; }

    public Integer getRegistrationStatus() { return registrationStatus; }
}
