/*
 * Parses the reply to a live class join. It holds a success flag and message, readiness flags, the
 * session id, and three nested objects: the session, the caller's membership and the connection
 * details. Session and Member are declared here, while connection uses LiveKitConnection. Only
 * success is primitive; every other field is boxed or an object. Any of them can be null when the
 * reply leaves it out, so callers must check before unboxing.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class LiveClassJoinResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    /**
     * Boolean rather than boolean, so testing a missing value directly in an if throws
     * NullPointerException on unboxing.
     */
    @SerializedName("useLiveClass")
    private Boolean useLiveClass;

    @SerializedName("ready")
    private Boolean ready;

    @SerializedName("waitingForTeacher")
    private Boolean waitingForTeacher;

    /**
     * This id appears both here and inside Session; nothing here keeps the two values equal.
     */
    @SerializedName("liveClassSessionId")
    private Long liveClassSessionId;

    @SerializedName("session")
    private Session session;

    @SerializedName("member")
    private Member member;

    @SerializedName("connection")
    private LiveKitConnection connection;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Boolean getUseLiveClass() {
        return useLiveClass;
    }

    public Boolean getReady() {
        return ready;
    }

    public Boolean getWaitingForTeacher() {
        return waitingForTeacher;
    }

    public Long getLiveClassSessionId() {
        return liveClassSessionId;
    }

    public Session getSession() {
        return session;
    }

    public Member getMember() {
        return member;
    }

    public LiveKitConnection getConnection() {
        return connection;
    }

    /**
     * Session details sent back by the server: the same session and class ids as the request, plus
     * title, academic year and semester.
     */
    public static class Session {

        @SerializedName("liveClassSessionId")
        private Long liveClassSessionId;

        @SerializedName("liveClassId")
        private Integer liveClassId;

        @SerializedName("title")
        private String title;

        @SerializedName("academicYear")
        private Integer academicYear;

        @SerializedName("semester")
        private Integer semester;

        public Long getLiveClassSessionId() {
            return liveClassSessionId;
        }

        public Integer getLiveClassId() {
            return liveClassId;
        }

        public String getTitle() {
            return title;
        }

        public Integer getAcademicYear() {
            return academicYear;
        }

        public Integer getSemester() {
            return semester;
        }
    }

    /**
     * The joining user's membership record. It holds an Integer classRole next to a separate
     * roleName string, and nothing here ties the two together.
     */
    public static class Member {

        @SerializedName("liveClassMemberId")
        private Integer liveClassMemberId;

        @SerializedName("fullName")
        private String fullName;

        @SerializedName("roleName")
        private String roleName;

        @SerializedName("classRole")
        private Integer classRole;

        public Integer getLiveClassMemberId() {
            return liveClassMemberId;
        }

        public String getFullName() {
            return fullName;
        }

        public String getRoleName() {
            return roleName;
        }

        public Integer getClassRole() {
            return classRole;
        }
    }
}
