/*
 * Parses a live class file reply whose keys may be in camelCase or PascalCase: each
 * @SerializedName accepts both spellings through alternate. A single reply can carry one file, a
 * list of files, or neither.
 */
package com.lorsadex.fezzeh.Model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class LiveClassFileData {
    @SerializedName(value = "success", alternate = {"Success"})
    public boolean success;
    @SerializedName(value = "message", alternate = {"Message"})
    public String message;
    @SerializedName(value = "file", alternate = {"File"})
    public Item file;
    @SerializedName(value = "files", alternate = {"Files"})
    public List<Item> files;
    @SerializedName(value = "pendingPhysicalDeletion", alternate = {"PendingPhysicalDeletion"})
    public boolean pendingPhysicalDeletion;

    /**
     * Java field names are shorter than their keys; for example, originalFileName maps to name and
     * liveClassFileId maps to id.
     */
    public static final class Item {
        @SerializedName(value = "liveClassId", alternate = {"LiveClassId"})
        public int classId;
        @SerializedName(value = "liveClassFileId", alternate = {"LiveClassFileId"})
        public long id;
        @SerializedName(value = "originalFileName", alternate = {"OriginalFileName"})
        public String name;
        @SerializedName(value = "fileType", alternate = {"FileType"})
        public int type;
        @SerializedName(value = "url", alternate = {"Url"})
        public String url;
        /**
         * Primitive long, so a missing key reads as 0.
         */
        @SerializedName(value = "fileSize", alternate = {"FileSize"})
        public long size;
    }
}
