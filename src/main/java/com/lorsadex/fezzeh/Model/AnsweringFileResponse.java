/*
 * Reply to a file upload: a success flag, a message, and, for a stored file, its new id, name,
 * send time and sender. All fields are filled by Gson only.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class AnsweringFileResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    /**
     * Long and Integer stay null when the server omits them, for example on a failed upload.
     */
    @SerializedName("answeringFileId")
    private Long answeringFileId;

    @SerializedName("fileName")
    private String fileName;

    @SerializedName("sendAt")
    private String sendAt;

    @SerializedName("fromUserId")
    private Integer fromUserId;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Long getAnsweringFileId() {
        return answeringFileId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getSendAt() {
        return sendAt;
    }

    public Integer getFromUserId() {
        return fromUserId;
    }
}
