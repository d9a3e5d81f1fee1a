/*
 * Holds a server reply about one user's answering history for a topic, read from JSON through the
 * field annotations. Apart from success, every field is a boxed type. A key missing from the reply
 * therefore reads back as null rather than zero or false, so callers must null-check those getters
 * before unboxing.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class AnsweringUserTopicHistoryResponse {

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

    @SerializedName("topicId")
    private Integer topicId;

    @SerializedName("hasHistory")
    private Boolean hasHistory;

    @SerializedName("historyQuestionCount")
    private Integer historyQuestionCount;

    /**
     * Stays null when the reply leaves out the list. The two accessors below let callers tell that
     * case apart from an empty list.
     */
    @SerializedName("history")
    private List<AnsweringUserTopicHistoryItem> history;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Integer getCurrentUserId() {
        return currentUserId;
    }

    public Integer getDepartmentId() {
        return departmentId;
    }

    public Integer getAnsweringType() {
        return answeringType;
    }

    public Integer getAnsweringRegisterId() {
        return answeringRegisterId;
    }

    public Integer getTopicId() {
        return topicId;
    }

    public Boolean getHasHistory() {
        return hasHistory;
    }

    public Integer getHistoryQuestionCount() {
        return historyQuestionCount;
    }

    /**
     * True whenever a list arrived, even an empty one; getHistory hides this case because it turns
     * null into an empty list.
     */
    public boolean hasHistoryPayload() {
        return history != null;
    }

    /**
     * Never returns null: a missing list becomes Collections.emptyList(), which is immutable, so
     * callers must not add to the result.
     */
    public List<AnsweringUserTopicHistoryItem> getHistory() {
        return history != null ? history : Collections.emptyList();
    }
}
