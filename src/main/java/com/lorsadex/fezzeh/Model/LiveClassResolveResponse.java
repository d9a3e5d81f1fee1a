/*
 * Gson-mapped answer to a resolve request: success flag, message, whether the live class is used,
 * and its details. There are getters only.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class LiveClassResolveResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    /**
     * Boxed, so a missing key yields null. Unboxing it without a check throws.
     */
    @SerializedName("useLiveClass")
    private Boolean useLiveClass;

    @SerializedName("liveClass")
    private LiveClassInfo liveClass;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Boolean getUseLiveClass() {
        return useLiveClass;
    }

    public LiveClassInfo getLiveClass() {
        return liveClass;
    }
}
