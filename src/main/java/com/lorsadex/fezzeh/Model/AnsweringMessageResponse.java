/*
 * Reply to sending a message, filled by Gson and read through getters. The primitive booleans fall
 * back to false when the JSON omits them, while the boxed id and sender fields stay null, so a
 * missing value stays distinct from zero.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class AnsweringMessageResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    @SerializedName("answeringMessageId")
    private Long answeringMessageId;

    @SerializedName("sendAt")
    private String sendAt;

    @SerializedName("fromUserId")
    private Integer fromUserId;

    @SerializedName("text")
    private String text;

    /**
     * The JSON key isFirstMessage maps to the field firstMessage, which is read through
     * isFirstMessage().
     */
    @SerializedName("isFirstMessage")
    private boolean firstMessage;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Long getAnsweringMessageId() {
        return answeringMessageId;
    }

    public String getSendAt() {
        return sendAt;
    }

    public Integer getFromUserId() {
        return fromUserId;
    }

    public String getText() {
        return text;
    }

    public boolean isFirstMessage() {
        return firstMessage;
    }
}
