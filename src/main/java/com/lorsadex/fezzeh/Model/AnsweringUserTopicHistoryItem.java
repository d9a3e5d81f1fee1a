/*
 * Flat row, filled by Gson, that joins a question's register, topic, dates and closed state with
 * one message's ids, sender, recipient, text, file name, send time and seen flag. Every id is
 * boxed and may be null.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class AnsweringUserTopicHistoryItem {

    @SerializedName("answeringRegisterId")
    private Integer answeringRegisterId;

    @SerializedName("topicId")
    private Integer topicId;

    @SerializedName("requestDate")
    private String requestDate;

    @SerializedName("submittedAt")
    private String submittedAt;

    @SerializedName("closedAt")
    private String closedAt;

    /**
     * Boxed, unlike the seen flag: a missing isClosed stays null, so getIsClosed() can return
     * null, and unboxing that into a boolean would throw.
     */
    @SerializedName("isClosed")
    private Boolean closed;

    @SerializedName("answeringMessageId")
    private Long answeringMessageId;

    @SerializedName("answeringFileId")
    private Long answeringFileId;

    @SerializedName("fromUserId")
    private Integer fromUserId;

    @SerializedName("toUserId")
    private Integer toUserId;

    @SerializedName("message")
    private String message;

    @SerializedName("fileName")
    private String fileName;

    @SerializedName("sendAt")
    private String sendAt;

    /**
     * Primitive, so an absent isSeen reads as false.
     */
    @SerializedName("isSeen")
    private boolean seen;

    public Integer getAnsweringRegisterId() { return answeringRegisterId; }

    public Integer getTopicId() { return topicId; }

    public String getRequestDate() { return requestDate; }

    public String getSubmittedAt() { return submittedAt; }

    public String getClosedAt() { return closedAt; }

    public Boolean getIsClosed() { return closed; }

    public Long getAnsweringMessageId() { return answeringMessageId; }

    public Long getAnsweringFileId() { return answeringFileId; }

    public Integer getFromUserId() { return fromUserId; }

    public Integer getToUserId() { return toUserId; }

    public String getMessage() { return message; }

    public String getFileName() { return fileName; }

    public String getSendAt() { return sendAt; }

    public boolean isSeen() { return seen; }
}
