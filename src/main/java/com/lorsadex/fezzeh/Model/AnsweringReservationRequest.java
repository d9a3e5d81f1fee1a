/*
 * Immutable request body set once by the constructor; Gson writes the department id, answering
 * type and full name under the annotated keys.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class AnsweringReservationRequest {

    @SerializedName("departmentId")
    private final int departmentId;

    @SerializedName("answeringType")
    private final int answeringType;

    @SerializedName("fullName")
    private final String fullName;

    public AnsweringReservationRequest(
            int departmentId,
            int answeringType,
            String fullName
    ) {
        this.departmentId = departmentId;
        this.answeringType = answeringType;
        this.fullName = fullName;
    }
}
