/*
 * Immutable request body that asks the server to resolve a live class from a course URL and a
 * class URL. Gson sends them under the keys shown.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class LiveClassResolveRequest {
    @SerializedName("courseUrl")
    private final String courseUrl;

    @SerializedName("classUrl")
    private final String classUrl;

    public LiveClassResolveRequest(String courseUrl, String classUrl) {
        this.courseUrl = courseUrl;
        this.classUrl = classUrl;
    }

    public String getCourseUrl() {
        return courseUrl;
    }

    public String getClassUrl() {
        return classUrl;
    }
}
