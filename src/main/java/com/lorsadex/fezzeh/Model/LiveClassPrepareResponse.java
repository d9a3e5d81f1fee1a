/*
 * Gson-mapped response to a live-class prepare call: it reports whether the call succeeded,
 * whether the live class is in use, whether the caller is registered, and returns the class
 * details and the caller's membership. The type is read-only, with getters only, and any key
 * missing from the JSON leaves its field at the default.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class LiveClassPrepareResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    /**
     * Boxed so a missing key stays null rather than false. Callers must null-check before
     * unboxing, or they get a NullPointerException.
     */
    @SerializedName("useLiveClass")
    private Boolean useLiveClass;

    /**
     * Boxed like useLiveClass. Null means the server sent no value, which differs from an explicit
     * false.
     */
    @SerializedName("registered")
    private Boolean registered;

    @SerializedName("liveClass")
    private LiveClassInfo liveClass;

    /**
     * Filled from the nested "member" object. It is null when that object is absent.
     */
    @SerializedName("member")
    private Member member;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Boolean getUseLiveClass() {
        return useLiveClass;
    }

    public Boolean getRegistered() {
        return registered;
    }

    public LiveClassInfo getLiveClass() {
        return liveClass;
    }

    public Member getMember() {
        return member;
    }

    /**
     * Membership record of the caller. All numeric fields are boxed and stay null when their key
     * is missing.
     */
    public static class Member {
        @SerializedName("liveClassMemberId")
        private Integer liveClassMemberId;

        @SerializedName("userId")
        private Integer userId;

        @SerializedName("fullName")
        private String fullName;

        @SerializedName("roleName")
        private String roleName;

        /**
         * Kept as a raw number next to roleName. The code here does not convert between the two.
         */
        @SerializedName("classRole")
        private Integer classRole;

        public Integer getLiveClassMemberId() {
            return liveClassMemberId;
        }

        public Integer getUserId() {
            return userId;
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
