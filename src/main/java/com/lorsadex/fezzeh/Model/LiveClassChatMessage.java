/*
 * Immutable snapshot of one live class chat message: every field is final, set once by the
 * constructor and exposed only through getters.
 */
package com.lorsadex.fezzeh.Model;

public final class LiveClassChatMessage {
    private final String id;
    private final String senderIdentity;
    private final String senderName;
    private final int classRole;
    private final String text;
    /**
     * A long timestamp supplied by the caller; nothing here converts it or fixes its unit.
     */
    private final long receivedAt;
    /**
     * Set by the caller to mark a message created on this device; it is not derived from
     * senderIdentity.
     */
    private final boolean local;

    public LiveClassChatMessage(String id, String senderIdentity, String senderName, int classRole,
                                String text, long receivedAt, boolean local) {
        this.id = id;
        this.senderIdentity = senderIdentity;
        this.senderName = senderName;
        this.classRole = classRole;
        this.text = text;
        this.receivedAt = receivedAt;
        this.local = local;
    }

    public String getId() { return id; }
    public String getSenderIdentity() { return senderIdentity; }
    public String getSenderName() { return senderName; }
    public int getClassRole() { return classRole; }
    public String getText() { return text; }
    public long getReceivedAt() { return receivedAt; }
    public boolean isLocal() { return local; }
}
