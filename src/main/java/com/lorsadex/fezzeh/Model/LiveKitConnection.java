/*
 * Gson-mapped LiveKit connection details: the server URL, an access token, the participant
 * identity, and an expiry.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

public class LiveKitConnection {
    @SerializedName("url")
    private String url;

    @SerializedName("token")
    private String token;

    @SerializedName("identity")
    private String identity;

    /**
     * Kept as an unparsed string. Nothing here turns it into a time.
     */
    @SerializedName("expiresAt")
    private String expiresAt;

    public String getUrl() {
        return url;
    }

    public String getToken() {
        return token;
    }

    public String getIdentity() {
        return identity;
    }

    public String getExpiresAt() {
        return expiresAt;
    }
}
