package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

/**
 * Server reply to an upload, holding the stored file name.
 */
public class UploadImageResponse {
    @SerializedName("fileName")
    public String FileName;
}
