/*
 * Shared media playback state for a live class session, with a Result wrapper for server replies.
 */
package com.lorsadex.fezzeh.Model;

public final class LiveClassPlayback {
    public int classId;
    public long sessionId;
    public boolean active;
    public long revision;
    public long fileId;
    public int fileType;
    public String name;
    public String generation;
    public long positionMs;
    public long durationMs;
    public long serverNow;
    public boolean playing;
    public String requestId;
    public String error;

    public boolean validFor(int expectedClassId, long expectedSession) {
        // Requires a generation of exactly 36 characters, a position within the duration, and a
        // duration of at most 86400000 ms (24 hours). An active state also needs a positive file
        // id of type 2 or 3; because && binds tighter than ||, an inactive state skips the file
        // checks.
        return classId == expectedClassId
                && sessionId == expectedSession
                && revision >= 0
                && generation != null
                && generation.length() == 36
                && positionMs >= 0
                && durationMs >= 0
                && durationMs <= 24L * 60L * 60L * 1000L
                && positionMs <= durationMs
                && (!active || fileId > 0
                && (fileType == 2 || fileType == 3));
    }

    public static final class Result {
        public boolean success;
        public String message;
        public LiveClassPlayback state;
    }
}
