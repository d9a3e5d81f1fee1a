/*
 * Pointer position on a shared file page, with nullable Float coordinates.
 */
package com.lorsadex.fezzeh.Model;

public final class LiveClassPdfPointer {
    public int classId;
    public long sessionId;
    public long fileId;
    public int pageIndex;
    public String sender;
    public Float x;
    public Float y;
    public long revision;

    /**
     * False if either coordinate is null or outside 0 to 1; for example, an x of 1.2 hides the
     * pointer.
     */
    public boolean visible() {
        return x != null
                && y != null
                && x >= 0f
                && x <= 1f
                && y >= 0f
                && y <= 1f;
    }
}
