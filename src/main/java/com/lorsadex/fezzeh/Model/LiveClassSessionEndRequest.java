/*
 * Request body that carries only the id of the live-class session to end. It is final and has no
 * getter.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class LiveClassSessionEndRequest {
    @SerializedName("liveClassSessionId")
    private final long liveClassSessionId;

    public LiveClassSessionEndRequest(long liveClassSessionId) {
        this.liveClassSessionId = liveClassSessionId;
    }
}
