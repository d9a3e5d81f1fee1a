/*
 * Immutable body of a live class join request, written out under the keys liveClassId and
 * liveClassSessionId.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class LiveClassJoinRequest {

    @SerializedName("liveClassId")
    private final int liveClassId;

    /**
     * A boxed Long, so a caller can join without a session id by passing null.
     */
    @SerializedName("liveClassSessionId")
    private final Long liveClassSessionId;

    public LiveClassJoinRequest(int liveClassId, Long liveClassSessionId) {
        this.liveClassId = liveClassId;
        this.liveClassSessionId = liveClassSessionId;
    }

    public int getLiveClassId() {
        return liveClassId;
    }

    public Long getLiveClassSessionId() {
        return liveClassSessionId;
    }
}
