/*
 * Mirrors a JSON reply that describes a course registration window. It holds a status flag, a
 * description, a target URL, an education level id, and both a main and an extended start and end
 * time. Each field maps to a lowercase key through @SerializedName, so the capitalised Java names
 * never appear in the JSON.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class CourseRegistration {
    @SerializedName("status")
    boolean Status;

    @SerializedName("description")
    String Description;

    @SerializedName("targetUrl")
    String TargetUrl;

    /**
     * Primitive int, so an absent key reads as 0, which cannot be told apart from a real id of 0.
     */
    @SerializedName("educationLevelId")
    int EducationLevelId;

    /**
     * All four times stay raw strings. Nothing here parses them or checks their format, so callers
     * must parse them themselves.
     */
    @SerializedName("startDateTime")
    String StartDateTime;

    @SerializedName("endDateTime")
    String EndDateTime;

    @SerializedName("extendStartDateTime")
    String ExtendStartDateTime;

    @SerializedName("extendEndDateTime")
    String ExtendEndDateTime;

    public int getEducationLevelId() {
        return EducationLevelId;
    }

    public void setEducationLevelId(int educationLevelId) {
        EducationLevelId = educationLevelId;
    }

    public String getStartDateTime() {
        return StartDateTime;
    }

    public void setStartDateTime(String startDateTime) {
        StartDateTime = startDateTime;
    }

    public String getEndDateTime() {
        return EndDateTime;
    }

    public void setEndDateTime(String endDateTime) {
        EndDateTime = endDateTime;
    }

    public String getExtendStartDateTime() {
        return ExtendStartDateTime;
    }

    public void setExtendStartDateTime(String extendStartDateTime) {
        ExtendStartDateTime = extendStartDateTime;
    }

    public String getExtendEndDateTime() {
        return ExtendEndDateTime;
    }

    public void setExtendEndDateTime(String extendEndDateTime) {
        ExtendEndDateTime = extendEndDateTime;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getTargetUrl() {
        return TargetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        TargetUrl = targetUrl;
    }

    public boolean isStatus() {
        return Status;
    }

    public void setStatus(boolean status) {
        Status = status;
    }
}
