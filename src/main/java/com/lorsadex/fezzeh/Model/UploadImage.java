package com.lorsadex.fezzeh.Model;

import java.io.File;

/**
 * Carries the recipient, reply id, sender and local image file for an image upload.
 */
public class UploadImage {
    int ToUserId;
    int AnsweringId;
    int FromUserId;
    File ImageFile;
    /**
     * The constructor never sets this, so it stays null.
     */
    String FileName;

    public UploadImage(int toUserId, int answeringId, int fromUserId, File imageFile) {
        ToUserId = toUserId;
        AnsweringId = answeringId;
        FromUserId = fromUserId;
        ImageFile = imageFile;
    }
}
