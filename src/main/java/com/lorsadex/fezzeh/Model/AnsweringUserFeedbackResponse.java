/*
 * Reply to a feedback request, filled by Gson and read through getters. success and changed are
 * primitives that fall back to false when absent. The user, department, type and register ids are
 * wrappers left null, and the nested feedback is also null when the JSON has none.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class AnsweringUserFeedbackResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    @SerializedName("changed")
    private boolean changed;

    @SerializedName("currentUserId")
    private Integer currentUserId;

    @SerializedName("departmentId")
    private Integer departmentId;

    @SerializedName("answeringType")
    private Integer answeringType;

    @SerializedName("answeringRegisterId")
    private Integer answeringRegisterId;

    @SerializedName("feedback")
    private AnsweringUserFeedback feedback;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public boolean isChanged() {
        return changed;
    }

    public Integer getCurrentUserId() { return currentUserId; }

    public Integer getDepartmentId() { return departmentId; }

    public Integer getAnsweringType() { return answeringType; }

    public Integer getAnsweringRegisterId() { return answeringRegisterId; }

    public AnsweringUserFeedback getFeedback() {
        return feedback;
    }
}
