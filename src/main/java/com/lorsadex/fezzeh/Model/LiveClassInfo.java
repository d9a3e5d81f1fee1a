/*
 * Read-only view of a live class description parsed from JSON: id, title, course and class URLs,
 * academic year and semester.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class LiveClassInfo {

    /**
     * Every field is boxed and has only a getter, so any key missing from the reply reads back as
     * null and callers must check for it.
     */
    @SerializedName("liveClassId")
    private Integer liveClassId;

    @SerializedName("title")
    private String title;

    @SerializedName("courseUrl")
    private String courseUrl;

    @SerializedName("classUrl")
    private String classUrl;

    @SerializedName("academicYear")
    private Integer academicYear;

    @SerializedName("semester")
    private Integer semester;

    public Integer getLiveClassId() {
        return liveClassId;
    }

    public String getTitle() {
        return title;
    }

    public String getCourseUrl() {
        return courseUrl;
    }

    public String getClassUrl() {
        return classUrl;
    }

    public Integer getAcademicYear() {
        return academicYear;
    }

    public Integer getSemester() {
        return semester;
    }
}
