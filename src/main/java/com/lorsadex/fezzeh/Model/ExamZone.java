/*
 * Mirrors a JSON reply that describes an exam window: a status flag, a description, a target URL,
 * and a main and an extended start and end time. Each field maps to a lowercase key. It has the
 * same shape as CourseRegistration except that it has no education level id.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class ExamZone {
    /**
     * Primitive boolean, so a reply without status reads as false.
     */
    @SerializedName("status")
    boolean Status;

    @SerializedName("description")
    String Description;

    @SerializedName("targetUrl")
    String TargetUrl;

    @SerializedName("startDateTime")
    String StartDateTime;

    @SerializedName("endDateTime")
    String EndDateTime;

    /**
     * The extended pair is separate from the main pair. Nothing here requires either pair to be
     * set or in order, so any of the four times can be null.
     */
    @SerializedName("extendStartDateTime")
    String ExtendStartDateTime;

    @SerializedName("extendEndDateTime")
    String ExtendEndDateTime;

    /**
     * Returns the time exactly as the server sent it, with no parsing.
     */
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
