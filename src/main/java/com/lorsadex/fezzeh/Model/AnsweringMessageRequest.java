/*
 * Immutable request body: the constructor sets the register id, answering type and message text
 * once, and Gson writes them under the annotated JSON keys.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class AnsweringMessageRequest {

    @SerializedName("answeringRegisterId")
    private final int answeringRegisterId;

    @SerializedName("answeringType")
    private final int answeringType;

    @SerializedName("message")
    private final String message;

    public AnsweringMessageRequest(
            int answeringRegisterId,
            int answeringType,
            String message
    ) {
        this.answeringRegisterId = answeringRegisterId;
        this.answeringType = answeringType;
        this.message = message;
    }
}
