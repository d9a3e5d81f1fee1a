package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

/**
 * Chat message record exchanged as JSON. It holds sender and recipient ids, text, an optional file
 * name and send time, seen and answer status, and ids of the message or file it replies to. The
 * constructor fills only the local user id and reply id, and every other field comes from JSON or
 * the setters.
 */
public class MessagesUser {
    @SerializedName("answeringMessageId")
    long AnsweringMessageId;

    @SerializedName("answeringFileId")
    long AnsweringFileId;

    @SerializedName("isSeen")
    public boolean IsSeen;

    @SerializedName("sendAt")
    public String SendAt;

    @SerializedName("fileSendAt")
    public String FileSendAt;

    @SerializedName("message")
    public String Message;

    @SerializedName("toUserId")
    public int ToUserId;

    @SerializedName("fromUserId")
    public int FromUserId;

    @SerializedName("answeringId")
    int AnsweringId;

    @SerializedName("fileName")
    public String FileName;

    /**
     * This field has no SerializedName, unlike its neighbours, so it is named after the Java field
     * if Gson handles it.
     */
    public int UserId;

    @SerializedName("statusAnswer")
    public Boolean StatusAnswer;

    public MessagesUser(int userId, int answeringId) {
        UserId = userId;
        AnsweringId = answeringId;
    }

    public boolean isSeen() {
        return IsSeen;
    }

    public void setSeen(boolean seen) {
        IsSeen = seen;
    }

    public String getSendAt() {
        return SendAt;
    }

    public void setSendAt(String sendAt) {
        SendAt = sendAt;
    }

    public String getFileSendAt() {
        return FileSendAt;
    }

    public void setFileSendAt(String fileSendAt) {
        FileSendAt = fileSendAt;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public int getToUserId() {
        return ToUserId;
    }

    public void setToUserId(int toUserId) {
        ToUserId = toUserId;
    }

    public int getFromUserId() {
        return FromUserId;
    }

    public void setFromUserId(int fromUserId) {
        FromUserId = fromUserId;
    }

    public int getAnsweringId() {
        return AnsweringId;
    }

    public void setAnsweringId(int answeringId) {
        AnsweringId = answeringId;
    }

    public long getAnsweringMessageId() {
        return AnsweringMessageId;
    }

    public void setAnsweringMessageId(long answeringMessageId) {
        AnsweringMessageId = answeringMessageId;
    }

    public long getAnsweringFileId() {
        return AnsweringFileId;
    }

    public void setAnsweringFileId(long answeringFileId) {
        AnsweringFileId = answeringFileId;
    }

    public String getFileName() {
        return FileName;
    }

    public void setFileName(String fileName) {
        FileName = fileName;
    }

    public boolean isStatusAnswer() {
        // Returns false both when the value is null and when it is false. Calling this never
        // throws on a missing value.
        return StatusAnswer != null && StatusAnswer;
    }

    public void setStatusAnswer(boolean statusAnswer) {
        // Autoboxes the primitive argument. After a setter call the field is never null.
        StatusAnswer = statusAnswer;
    }
}
