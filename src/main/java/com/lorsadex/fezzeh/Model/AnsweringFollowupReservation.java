/*
 * Read-only Gson model describing one follow-up reservation, linking a new answering registration
 * to an earlier one within a department and topic. It carries both ids, the topic, the request and
 * expiry times, the status code and a subject lock flag. Every field is a wrapper or a String, so
 * any key the server omits reads back as null.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class AnsweringFollowupReservation {

    @SerializedName("answeringRegisterId")
    private Integer answeringRegisterId;

    /**
     * The earlier registration this follow-up continues; the response class also echoes it at the
     * top level.
     */
    @SerializedName("previousAnsweringRegisterId")
    private Integer previousAnsweringRegisterId;

    @SerializedName("departmentId")
    private Integer departmentId;

    @SerializedName("topicId")
    private Integer topicId;

    @SerializedName("topicName")
    private String topicName;

    @SerializedName("requestDate")
    private String requestDate;

    /**
     * Dates arrive as raw strings, and this class neither parses nor compares them.
     */
    @SerializedName("reservationExpiresAt")
    private String reservationExpiresAt;

    @SerializedName("registrationStatus")
    private Integer registrationStatus;

    @SerializedName("submittedAt")
    private String submittedAt;

    /**
     * A Boolean that may be null, so unboxing it directly in a condition throws when the key is
     * missing.
     */
    @SerializedName("subjectLocked")
    private Boolean subjectLocked;

    public Integer getAnsweringRegisterId() { return answeringRegisterId; }

    public Integer getPreviousAnsweringRegisterId() { return previousAnsweringRegisterId; }

    public Integer getDepartmentId() { return departmentId; }

    public Integer getTopicId() { return topicId; }

    public String getTopicName() { return topicName; }

    public String getRequestDate() { return requestDate; }

    public String getReservationExpiresAt() { return reservationExpiresAt; }

    public Integer getRegistrationStatus() { return registrationStatus; }

    public String getSubmittedAt() { return submittedAt; }

    public Boolean getSubjectLocked() { return subjectLocked; }
}
