/*
 * Immutable request body holding only the register id and answering type; both are primitives, so
 * Gson always writes them.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class AnsweringSubmitRequest {

    @SerializedName("answeringRegisterId")
    private final int answeringRegisterId;

    @SerializedName("answeringType")
    private final int answeringType;

    public AnsweringSubmitRequest(
            int answeringRegisterId,
            int answeringType
    ) {
        this.answeringRegisterId = answeringRegisterId;
        this.answeringType = answeringType;
    }
}
