/*
 * Reply to saving a topic, filled by Gson. success falls back to false when absent, while topicId
 * and topicName stay null, which lets callers detect a reply that carries no topic.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class AnsweringSubjectResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    @SerializedName("topicId")
    private Integer topicId;

    @SerializedName("topicName")
    private String topicName;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Integer getTopicId() {
        return topicId;
    }

    public String getTopicName() {
        return topicName;
    }
}
