/*
 * Reply to a reservation request, filled by Gson and read only through getters. success falls back
 * to false when absent, while the register id, expiry and server time stay null, and both times
 * are kept as unparsed strings.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class AnsweringReservationResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    @SerializedName("answeringRegisterId")
    private Integer answeringRegisterId;

    @SerializedName("reservationExpiresAt")
    private String reservationExpiresAt;

    @SerializedName("serverTime")
    private String serverTime;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Integer getAnsweringRegisterId() {
        return answeringRegisterId;
    }

    public String getReservationExpiresAt() {
        return reservationExpiresAt;
    }

    public String getServerTime() {
        return serverTime;
    }
}
