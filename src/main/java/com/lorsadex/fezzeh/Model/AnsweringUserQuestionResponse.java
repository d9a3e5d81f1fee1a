/*
 * Reply for one question, filled by Gson: nullable envelope ids, the question, its feedback and
 * its message list. Only success falls back to false when absent.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class AnsweringUserQuestionResponse {

    @SerializedName("success")
    private boolean success;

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

    @SerializedName("question")
    private AnsweringUserQuestion question;

    @SerializedName("feedback")
    private AnsweringUserFeedback feedback;

    @SerializedName("messages")
    private List<AnsweringDraftMessage> messages;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Integer getCurrentUserId() { return currentUserId; }

    public Integer getDepartmentId() { return departmentId; }

    public Integer getAnsweringType() { return answeringType; }

    public Integer getAnsweringRegisterId() { return answeringRegisterId; }

    public AnsweringUserQuestion getQuestion() {
        return question;
    }

    public AnsweringUserFeedback getFeedback() {
        return feedback;
    }

    public List<AnsweringDraftMessage> getMessages() {
        // An absent list becomes the shared immutable empty list, so callers never see null, but
        // adding to that result throws UnsupportedOperationException. A list sent by the server is
        // returned as the same object.
        return messages != null ? messages : Collections.emptyList();
    }
}
