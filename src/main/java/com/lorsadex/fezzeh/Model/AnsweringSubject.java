/*
 * Topic entry deserialized by Gson and exposed read-only. A missing topicId or departmentId
 * becomes 0 and a missing isActive becomes false, while the name and description strings may be
 * null.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class AnsweringSubject {

    @SerializedName("topicId")
    private int topicId;

    @SerializedName("departmentId")
    private int departmentId;

    @SerializedName("departmentName")
    private String departmentName;

    @SerializedName("topicName")
    private String topicName;

    /**
     * The JSON key isActive maps to the field active, which is read through isActive().
     */
    @SerializedName("isActive")
    private boolean active;

    @SerializedName("description")
    private String description;

    public int getTopicId() {
        return topicId;
    }

    public int getDepartmentId() {
        return departmentId;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public String getTopicName() {
        return topicName;
    }

    public boolean isActive() {
        return active;
    }

    public String getDescription() {
        return description;
    }
}
