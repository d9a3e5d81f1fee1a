/*
 * Read-only Gson model for one message in a draft conversation. It has no setters or constructor
 * arguments, so only Gson reflection fills it. The ids use wrapper types, so missing JSON values
 * stay null rather than 0, and callers must null-check before unboxing.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class AnsweringDraftMessage {

    @SerializedName("answeringMessageId")
    private Long answeringMessageId;

    @SerializedName("fromUserId")
    private Integer fromUserId;

    @SerializedName("message")
    private String message;

    @SerializedName("sendAt")
    private String sendAt;

    /**
     * The JSON key "isSeen" maps to this field; if the key is absent it reads false.
     */
    @SerializedName("isSeen")
    private boolean seen;

    /**
     * The file id, file name and recording key are null when the message has no attachment data.
     */
    @SerializedName("answeringFileId")
    private Long answeringFileId;

    @SerializedName("fileName")
    private String fileName;

    @SerializedName("recordingKey")
    private String recordingKey;

    public Long getAnsweringMessageId() {
        return answeringMessageId;
    }

    public Integer getFromUserId() {
        return fromUserId;
    }

    public String getMessage() {
        return message;
    }

    public String getSendAt() {
        return sendAt;
    }

    public boolean isSeen() {
        return seen;
    }

    public Long getAnsweringFileId() {
        return answeringFileId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getRecordingKey() {
        return recordingKey;
    }
}
