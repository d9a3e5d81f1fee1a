/*
 * Plain data holders for live-class recording: a request that names the class, session and start
 * request, a response that may carry a snapshot, and a snapshot that can check its own
 * consistency. Callers can use the snapshot's validFor and newerThan to accept only consistent
 * snapshots that are strictly newer than the one they already hold.
 */
package com.lorsadex.fezzeh.Model;

/**
 * Only a namespace for the nested types.
 */
public final class LiveClassRecordingData {
    /**
     * Private, so the holder itself can never be instantiated.
     */
    private LiveClassRecordingData() {
    }

    public static final class Response {
        public boolean success;
        public String message;
        /**
         * Whether the caller may manage the recording. The flag is carried as is, with no check
         * here.
         */
        public boolean canManage;
        public Snapshot recording;
    }

    public static final class Request {
        public final int liveClassId;
        public final long liveClassSessionId;
        public final String startRequestId;
        /**
         * Boxed, so null can mean no recording id is supplied.
         */
        public final Long liveClassRecordingId;
        public final int recordingMode;

        public Request(
                int liveClassId,
                long liveClassSessionId,
                String startRequestId,
                Long liveClassRecordingId
        ) {
            // The four-argument form defaults recordingMode to 1, the same default a Snapshot
            // starts with.
            this(liveClassId, liveClassSessionId, startRequestId, liveClassRecordingId, 1);
        }

        public Request(
                int liveClassId,
                long liveClassSessionId,
                String startRequestId,
                Long liveClassRecordingId,
                int recordingMode
        ) {
            this.liveClassId = liveClassId;
            this.liveClassSessionId = liveClassSessionId;
            this.startRequestId = startRequestId;
            this.liveClassRecordingId = liveClassRecordingId;
            this.recordingMode = recordingMode;
        }
    }

    public static final class Snapshot {
        public long liveClassRecordingId;
        public int liveClassId;
        public long liveClassSessionId;
        public boolean isRecording;
        public boolean isPending;
        public long revision;
        /**
         * A snapshot built without setting this field keeps mode 1. validFor rejects any mode
         * other than 1 or 2.
         */
        public int recordingMode = 1;
        public int state;
        public String message;
        public Long durationMilliseconds;
        public Long fileSize;

        /** Checks that this snapshot belongs to the given class and session and that its fields are consistent with its state. */
        public boolean validFor(int classId, long sessionId) {
            // Each state outside 0..9 is rejected, as is a snapshot for another class or session.
            // For example, state 10, or a matching state with the session id off by one, returns
            // false.
            if (liveClassId != classId || liveClassSessionId != sessionId || state < 0 || state > 9) {
                return false;
            }
            if (recordingMode != 1 && recordingMode != 2) {
                return false;
            }
            // State 0 carries no recording: ids, revision and flags must all be empty
            boolean historical = state == 0;
            if (historical) {
                return liveClassRecordingId == 0 && revision == 0 && !isRecording && !isPending;
            }
            // Every non-zero state needs a real recording with a positive id and a positive
            // revision.
            if (liveClassRecordingId <= 0 || revision <= 0) {
                return false;
            }
            // isPending must match the state exactly. For example, state 2 with isPending false
            // fails, and state 5 with isPending true fails.
            boolean pending = state == 1 || state == 2 || state == 4 || state == 9;
            if (isPending != pending) {
                return false;
            }
            // State 3 is the only one that requires isRecording to be true, and it must not be
            // pending.
            if (state == 3) {
                return isRecording;
            }
            // States 4 and 9 accept either recording flag. States 1, 2 and 5..8 pass only when
            // isRecording is false.
            return (state == 4 || state == 9) || !isRecording;
        }

        /**
         * The recording id is compared first, then the revision within the same id, and a null
         * other always counts as older. The && binds tighter than ||. For example, id 8 rev 1
         * beats id 7 rev 5, but id 7 rev 2 does not beat id 7 rev 5, and equal id and revision
         * give false.
         */
        public boolean newerThan(Snapshot other) {
            return other == null
                    || liveClassRecordingId > other.liveClassRecordingId
                    || liveClassRecordingId == other.liveClassRecordingId
                    && revision > other.revision;
        }

        /**
         * States 5 through 8 are terminal. All other states in 0..9, including pending 9 and
         * recording 3, are not.
         */
        public boolean terminal() {
            return state >= 5 && state <= 8;
        }
    }
}
