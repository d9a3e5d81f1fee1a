/*
 * Wraps the draft endpoint's reply: a success flag and message, the ids of the current user and
 * the registration, the chosen subject, and the message history. Each field is filled only by
 * Gson.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class AnsweringDraftResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    @SerializedName("currentUserId")
    private Integer currentUserId;

    @SerializedName("answeringRegisterId")
    private Integer answeringRegisterId;

    @SerializedName("subject")
    private AnsweringSubject subject;

    @SerializedName("messages")
    private List<AnsweringDraftMessage> messages;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Integer getCurrentUserId() {
        return currentUserId;
    }

    public Integer getAnsweringRegisterId() {
        return answeringRegisterId;
    }

    public AnsweringSubject getSubject() {
        return subject;
    }

    /**
     * Returns the shared immutable empty list when "messages" is missing or null. Callers can
     * iterate without a null check, but must not add to the result.
     */
    public List<AnsweringDraftMessage> getMessages() {
        return messages != null ? messages : Collections.<AnsweringDraftMessage>emptyList();
    }
}
