/*
 * Immutable snapshot of one participant in a live class. It records identity, name, role and
 * client type, whether the participant is local, and the audio, microphone and camera states. Five
 * constructors form a telescoping chain: each fills its missing arguments with defaults and
 * delegates to the next, and only the last one assigns the fields. The shorter forms set
 * permission flags to false, revisions to 0 and policies to unavailable. Code that needs real
 * permission or policy state must call a longer form.
 */
package com.lorsadex.fezzeh.Model;

public final class LiveClassParticipant {
    private final String identity;
    private final String fullName;
    private final int classRole;
    /**
     * Always one of web, android, mixed or unknown; the last constructor replaces any other value,
     * including null, with unknown.
     */
    private final String clientType;
    private final boolean local;
    private final boolean audioConnected;
    private final boolean microphoneOn;
    private final boolean microphoneAllowed;
    /**
     * Revisions are stored exactly as the caller passes them; nothing here compares or increments
     * them.
     */
    private final long microphonePermissionRevision;
    private final boolean microphonePermissionPending;
    /**
     * Read through hasMediaPolicy rather than an is-prefixed getter; it defaults to false in the
     * shorter constructors.
     */
    private final boolean mediaPolicyAvailable;
    private final boolean cameraAllowed;
    private final long cameraPermissionRevision;
    private final boolean cameraPermissionPending;
    private final boolean cameraPolicyAvailable;

    /**
     * Shortest form, which treats audio as connected. For example, new LiveClassParticipant(id,
     * name, 2, true, false) gives audioConnected true, microphoneAllowed false, both revisions 0,
     * both policies false and clientType unknown.
     */
    public LiveClassParticipant(String identity, String fullName, int classRole,
                                boolean local, boolean microphoneOn) {
        this(identity, fullName, classRole, local, microphoneOn, true);
    }

    /**
     * Adds audioConnected; every microphone and camera permission field still defaults to false or
     * 0.
     */
    public LiveClassParticipant(String identity, String fullName, int classRole,
                                boolean local, boolean microphoneOn, boolean audioConnected) {
        this(identity, fullName, classRole, local, microphoneOn, audioConnected,
                false, 0, false, false);
    }

    /**
     * Adds microphone permission state and policy; the camera fields stay false and 0.
     */
    public LiveClassParticipant(String identity, String fullName, int classRole,
                                boolean local, boolean microphoneOn, boolean audioConnected,
                                boolean microphoneAllowed, long microphonePermissionRevision,
                                boolean microphonePermissionPending, boolean mediaPolicyAvailable) {
        this(identity, fullName, classRole, local, microphoneOn, audioConnected,
                microphoneAllowed, microphonePermissionRevision,
                microphonePermissionPending, mediaPolicyAvailable, false, 0, false, false);
    }

    /**
     * Adds camera permission state and fixes clientType to unknown.
     */
    public LiveClassParticipant(String identity, String fullName, int classRole,
                                boolean local, boolean microphoneOn, boolean audioConnected,
                                boolean microphoneAllowed, long microphonePermissionRevision,
                                boolean microphonePermissionPending,
                                boolean mediaPolicyAvailable, boolean cameraAllowed,
                                long cameraPermissionRevision,
                                boolean cameraPermissionPending,
                                boolean cameraPolicyAvailable) {
        this(identity, fullName, classRole, local, microphoneOn, audioConnected,
                microphoneAllowed, microphonePermissionRevision,
                microphonePermissionPending, mediaPolicyAvailable, cameraAllowed,
                cameraPermissionRevision, cameraPermissionPending, cameraPolicyAvailable,
                "unknown");
    }

    /**
     * The only constructor that assigns fields; every other constructor ends its chain here.
     */
    public LiveClassParticipant(String identity, String fullName, int classRole,
                                boolean local, boolean microphoneOn, boolean audioConnected,
                                boolean microphoneAllowed, long microphonePermissionRevision,
                                boolean microphonePermissionPending,
                                boolean mediaPolicyAvailable, boolean cameraAllowed,
                                long cameraPermissionRevision,
                                boolean cameraPermissionPending,
                                boolean cameraPolicyAvailable,
                                String clientType) {
        // Calling equals on the constant lets a null clientType fall through to unknown without
        // throwing. The match is case-sensitive, so "Web" or "ios" also become unknown.
        this.clientType = "web".equals(clientType)
                || "android".equals(clientType)
                || "mixed".equals(clientType)
                ? clientType
                : "unknown";
        this.cameraAllowed = cameraAllowed;
        this.cameraPermissionRevision = cameraPermissionRevision;
        this.cameraPermissionPending = cameraPermissionPending;
        this.cameraPolicyAvailable = cameraPolicyAvailable;
        this.microphoneAllowed = microphoneAllowed;
        this.microphonePermissionRevision = microphonePermissionRevision;
        this.microphonePermissionPending = microphonePermissionPending;
        this.mediaPolicyAvailable = mediaPolicyAvailable;
        this.audioConnected = audioConnected;
        this.identity = identity;
        this.fullName = fullName;
        this.classRole = classRole;
        this.local = local;
        this.microphoneOn = microphoneOn;
    }

    public String getClientType() { return clientType; }
    public String getIdentity() { return identity; }
    public String getFullName() { return fullName; }
    public int getClassRole() { return classRole; }
    public boolean isLocal() { return local; }
    public boolean isAudioConnected() { return audioConnected; }
    public boolean isMicrophoneOn() { return microphoneOn; }
    public boolean isMicrophoneAllowed() { return microphoneAllowed; }
    public long getMicrophonePermissionRevision() { return microphonePermissionRevision; }
    public boolean isMicrophonePermissionPending() { return microphonePermissionPending; }
    public boolean hasMediaPolicy() { return mediaPolicyAvailable; }
    public boolean isCameraAllowed() { return cameraAllowed; }
    public long getCameraPermissionRevision() { return cameraPermissionRevision; }
    public boolean isCameraPermissionPending() { return cameraPermissionPending; }
    public boolean hasCameraPolicy() { return cameraPolicyAvailable; }
}
