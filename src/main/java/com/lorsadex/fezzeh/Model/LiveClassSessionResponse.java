/*
 * Gson-mapped response for session start and status calls. It reports success, a readiness and
 * pending pair, the session id, and an optional nested session record. All optional values are
 * boxed, so absent keys stay null rather than false or zero.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class LiveClassSessionResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    /**
     * ready and pending are separate nullable flags. Callers must handle null for each one on its
     * own.
     */
    @SerializedName("ready")
    private Boolean ready;

    @SerializedName("pending")
    private Boolean pending;

    /**
     * The session id can arrive both here and inside session. The code here does not reconcile the
     * two.
     */
    @SerializedName("liveClassSessionId")
    private Long liveClassSessionId;

    @SerializedName("session")
    private Session session;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Boolean getReady() {
        return ready;
    }

    public Boolean getPending() {
        return pending;
    }

    public Long getLiveClassSessionId() {
        return liveClassSessionId;
    }

    public Session getSession() {
        return session;
    }

    /**
     * Nested session record. Each field is null when its key is absent.
     */
    public static class Session {
        @SerializedName("liveClassSessionId")
        private Long liveClassSessionId;

        @SerializedName("liveClassId")
        private Integer liveClassId;

        @SerializedName("startRequestId")
        private String startRequestId;

        /**
         * The state is a raw integer. This class gives no meaning to its values.
         */
        @SerializedName("state")
        private Integer state;

        public Long getLiveClassSessionId() {
            return liveClassSessionId;
        }

        public Integer getLiveClassId() {
            return liveClassId;
        }

        public String getStartRequestId() {
            return startRequestId;
        }

        public Integer getState() {
            return state;
        }
    }
}
