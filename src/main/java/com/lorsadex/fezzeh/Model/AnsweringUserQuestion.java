/*
 * One submitted question as the server describes it, filled by Gson. The register, user and
 * department ids are primitives and become 0 when absent. topicId and statusAnswer are wrappers
 * that stay null, so a missing answer status is distinct from false, and the dates are kept as
 * unparsed strings.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class AnsweringUserQuestion {

    @SerializedName("answeringRegisterId")
    private int answeringRegisterId;

    @SerializedName("userId")
    private int userId;

    @SerializedName("departmentId")
    private int departmentId;

    @SerializedName("topicId")
    private Integer topicId;

    @SerializedName("topicName")
    private String topicName;

    @SerializedName("requestDate")
    private String requestDate;

    @SerializedName("submittedAt")
    private String submittedAt;

    @SerializedName("closedAt")
    private String closedAt;

    @SerializedName("statusAnswer")
    private Boolean statusAnswer;

    /**
     * The JSON key isClosed fills this primitive, so an absent key reads as false.
     */
    @SerializedName("isClosed")
    private boolean isClosed;

    @SerializedName("statusText")
    private String statusText;

    public int getAnsweringRegisterId() { return answeringRegisterId; }

    public int getUserId() { return userId; }

    public int getDepartmentId() { return departmentId; }

    public Integer getTopicId() { return topicId; }

    public String getTopicName() { return topicName; }

    public String getRequestDate() { return requestDate; }

    public String getSubmittedAt() { return submittedAt; }

    public String getClosedAt() { return closedAt; }

    public Boolean getStatusAnswer() { return statusAnswer; }

    public boolean isClosed() { return isClosed; }

    public String getStatusText() { return statusText; }
}
