/*
 * Immutable request body naming the register, answering type and chosen topic. All three are
 * primitives, so Gson always writes each one, including a value of 0.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class AnsweringSubjectRequest {

    @SerializedName("answeringRegisterId")
    private final int answeringRegisterId;

    @SerializedName("answeringType")
    private final int answeringType;

    @SerializedName("topicId")
    private final int topicId;

    public AnsweringSubjectRequest(
            int answeringRegisterId,
            int answeringType,
            int topicId
    ) {
        this.answeringRegisterId = answeringRegisterId;
        this.answeringType = answeringType;
        this.topicId = topicId;
    }
}
