/*
 * Reply listing questions, filled by Gson. The ids here are primitives, so a missing value reads
 * as 0 rather than null.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class AnsweringUserQuestionsResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    @SerializedName("questions")
    private List<AnsweringUserQuestion> questions;

    @SerializedName("currentUserId")
    private int currentUserId;

    @SerializedName("departmentId")
    private int departmentId;

    @SerializedName("answeringType")
    private int answeringType;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public int getCurrentUserId() { return currentUserId; }

    public int getDepartmentId() { return departmentId; }

    public int getAnsweringType() { return answeringType; }


    public List<AnsweringUserQuestion> getQuestions() {
        // Falls back to the immutable empty list when the JSON omits questions, so callers can
        // iterate without a null check but cannot add to that fallback.
        return questions != null ? questions : Collections.emptyList();
    }
}
