/*
 * Describes which shared file and page a live class is showing; validFor checks a received state
 * against the expected class and session.
 */
package com.lorsadex.fezzeh.Model;

public final class LiveClassPdfState {
    public int classId;
    public long sessionId;
    public LiveClassFileData.Item file;
    public int pageIndex;
    public boolean active;
    public long revision;
    public Integer changedByUserId;
    public String requestId;

    public boolean validFor(int expectedClassId, long expectedSession) {
        if (classId != expectedClassId
                || sessionId != expectedSession
                || revision < 0
                || pageIndex < 0
                || pageIndex > 100000) return false;
        // An inactive state must carry no file and page 0.
        if (!active) return file == null && pageIndex == 0;
        // An active state needs a positive file id from the same class and a non-null URL. File
        // type 1 may be on any page, while type 4 is allowed only on page 0. The size must be from
        // 1 byte up to 52428800 bytes.
        return file != null
                && file.id > 0 && file.classId == classId
                && (file.type == 1
                || (file.type == 4 && pageIndex == 0))
                && file.url != null && file.size > 0
                && file.size <= 50L * 1024L * 1024L;
    }

    public static final class Result {
        public boolean success;
        public String message;
        public LiveClassPdfState state;
    }
}
