/*
 * Request body that starts a live-class session for a class id. It includes the caller's start
 * request id and has no getters.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class LiveClassSessionStartRequest {
    @SerializedName("liveClassId")
    private final int liveClassId;

    /**
     * Stored as given. Nothing here generates or checks this id.
     */
    @SerializedName("startRequestId")
    private final String startRequestId;

    public LiveClassSessionStartRequest(int liveClassId, String startRequestId) {
        this.liveClassId = liveClassId;
        this.startRequestId = startRequestId;
    }
}
