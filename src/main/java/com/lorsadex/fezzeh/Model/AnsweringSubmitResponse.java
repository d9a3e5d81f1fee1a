/*
 * Reply to a submit request, read through getters. Only success is primitive and defaults to
 * false. The register id, registration status and submission time are wrappers or strings that
 * stay null when the JSON omits them, and submittedAt is kept unparsed.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class AnsweringSubmitResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    @SerializedName("answeringRegisterId")
    private Integer answeringRegisterId;

    @SerializedName("registrationStatus")
    private Integer registrationStatus;

    @SerializedName("submittedAt")
    private String submittedAt;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Integer getAnsweringRegisterId() {
        return answeringRegisterId;
    }

    public Integer getRegistrationStatus() {
        return registrationStatus;
    }

    public String getSubmittedAt() {
        return submittedAt;
    }
}
