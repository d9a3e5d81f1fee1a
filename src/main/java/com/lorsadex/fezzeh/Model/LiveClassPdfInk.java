/*
 * Holds the ink strokes drawn on one page of a shared file in a live class. Nested types describe
 * a stroke, an edit operation, and a server result that wraps a state. validFor accepts a state
 * only when it matches the expected class, session, file and page, has a non-negative revision,
 * and carries a non-null list of at most 128 strokes; 129 strokes fails.
 */
package com.lorsadex.fezzeh.Model;

import java.util.ArrayList;
import java.util.List;

public final class LiveClassPdfInk {
    public static final class Stroke {
        public String id;
        public String color;
        public float width;
        /**
         * A raw float array; its layout is neither defined nor checked here.
         */
        public float[] points;
    }

    public static final class Operation {
        public String kind;
        public Stroke stroke;
        public List<String> ids;
    }

    public static final class Result {
        public boolean success;
        public String message;
        public LiveClassPdfInk state;
    }

    public int classId;
    public long sessionId;
    public long fileId;
    public int pageIndex;
    public long revision;
    public boolean unchanged;
    public String requestId;
    /**
     * Starts empty, but as a public field it can be set to null, which validFor rejects.
     */
    public List<Stroke> strokes = new ArrayList<>();

    public boolean validFor(
            int expectedClassId,
            long expectedSessionId,
            long expectedFileId,
            int expectedPage
    ) {
        return classId == expectedClassId
                && sessionId == expectedSessionId
                && fileId == expectedFileId
                && pageIndex == expectedPage
                && revision >= 0
                && strokes != null
                && strokes.size() <= 128;
    }
}
