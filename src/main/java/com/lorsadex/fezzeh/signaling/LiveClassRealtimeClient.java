/*
 * Keeps one SignalR hub connection per live-class session and feeds its roster, chat, recording,
 * shared playback, PDF page, ink and pointer updates to a Listener on the main thread. start()
 * leads to connect(), which builds the connection, registers push handlers, starts it and invokes
 * Join. Once Join succeeds the client becomes ready, applies the joined roster and messages,
 * replays anything buffered meanwhile, refreshes PDF and playback and starts a 10-second Pulse
 * heartbeat. Every hub callback is reposted to the main looper and checked against the current
 * connection, so events from a dropped connection are ignored. Failures go through reconnect()
 * with backoff; ClassClosed or close() stop the client for good.
 */
package com.lorsadex.fezzeh.signaling;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lorsadex.fezzeh.Model.LiveClassChatMessage;
import com.lorsadex.fezzeh.Model.LiveClassParticipant;
import com.lorsadex.fezzeh.Model.LiveClassPdfInk;
import com.lorsadex.fezzeh.Model.LiveClassPdfPointer;
import com.lorsadex.fezzeh.Model.LiveClassPdfState;
import com.lorsadex.fezzeh.Model.LiveClassPlayback;
import com.lorsadex.fezzeh.Model.LiveClassRecordingData;
import com.lorsadex.fezzeh.Utility.AppAuthSession;
import com.lorsadex.fezzeh.Utility.LiveClassChatProtocol;
import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionBuilder;
import com.microsoft.signalr.HubConnectionState;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Hub callbacks never touch fields directly; each is reposted through handler to the main looper,
 * so state stays consistent only if the public methods are also called on that thread.
 */
public final class LiveClassRealtimeClient {
    private final Context app;
    private final int classId;
    private final long sessionId;
    /**
     * Compared through AppAuthSession.isCurrent in current(), connect() and reconnect(); once it
     * no longer matches, those paths close the client instead of reconnecting.
     */
    private final long auth;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Dedup keys of the form senderIdentity:id, capped at 512; LinkedHashSet iterates in insertion
     * order, so removing the first element evicts the oldest key.
     */
    private final LinkedHashSet<String> seen = new LinkedHashSet<>();
    /**
     * Last 200 accepted chat messages, kept across reconnects and cleared only by close().
     */
    private final ArrayDeque<LiveClassChatMessage> history = new ArrayDeque<>();
    /**
     * Pushes that arrive between start and a completed Join, replayed in arrival order once Join
     * succeeds and discarded by dropTransport.
     */
    private final ArrayDeque<Message> joiningMessages = new ArrayDeque<>();
    private HubConnection hub;
    /**
     * Each busy flag allows one call of its kind in flight at a time; ready is true only between a
     * successful Join and the next dropTransport.
     */
    private boolean closed, blocked, pulseBusy, microphonePolicyBusy, cameraPolicyBusy, ready, microphoneOn, audioConnected, chatPolicyBusy, policyAvailable, playbackReadBusy, playbackWriteBusy, pdfReadBusy, pdfWriteBusy, inkReadBusy, inkWriteBusy;
    private LiveClassPlayback playbackState;
    /**
     * Request id of the playback write in flight, kept so dropTransport can report it as failed if
     * the connection drops first.
     */
    private String playbackRequest;
    private LiveClassPdfState pdfState;
    private String pdfRequest;
    private String inkRequest;
    /**
     * identity is the id the server returned from Join and marks the local roster entry and own
     * messages; pendingId is the request id of the single outstanding Send.
     */
    private String identity, pendingId;
    private Roster joiningRoster;
    /**
     * failures counts consecutive reconnect attempts and picks the backoff delay, reset to 0 by a
     * successful Join; localRole is 0 when the local user is missing from the roster, otherwise 1
     * to 3.
     */
    private int failures, localRole;
    private List<LiveClassParticipant> members = Collections.emptyList();
    /**
     * Starting revision at -1 lets the first roster through; lastSentAt at -1000 means
     * elapsedRealtime() - lastSentAt is at least 1000 on the first send, so it is never throttled.
     */
    private long revision = -1, lastSentAt = -1000;
    private boolean usersCanChat = true;
    private long chatPolicyRevision = -1;
    private String notice = "در حال اتصال گفت‌وگو و فهرست حاضران…";
    /**
     * Stored as fixed Runnable instances so handler.removeCallbacks can cancel exactly the
     * scheduled retry or heartbeat.
     */
    private final Runnable retry = this::connect;
    private final Runnable heartbeat = this::pulse;

    /**
     * Every callback is made from the main-looper handler; only the first three methods must be
     * implemented.
     */
    public interface Listener {
        void rosterChanged(List<LiveClassParticipant> members, boolean writable);
        void messageReceived(LiveClassChatMessage message);
        void sendFinished(String pendingId, boolean success);
        default void microphoneControlFinished(boolean success) {}
        default void cameraControlFinished(boolean success) {}
        default void chatControlFinished(boolean success) {}
        default void recordingRefresh() {}
        default void recordingChanged(LiveClassRecordingData.Snapshot snapshot) {}
        default void playbackChanged(LiveClassPlayback state) {}
        default void playbackFinished(String requestId, String message) {}
        default void pdfChanged(LiveClassPdfState state) {}
        default void pdfFinished(String requestId, boolean success) {}
        default void inkChanged(LiveClassPdfInk state) {}
        default void inkFinished(String requestId, String message) {}
        default void pdfPointerChanged(LiveClassPdfPointer pointer) {}
    }

    /**
     * Only the application context is retained, so the client can outlive the context it was
     * given.
     */
    public LiveClassRealtimeClient(Context context, int classId, long sessionId, long auth, Listener listener) {
        this.app = context.getApplicationContext();
        this.classId = classId;
        this.sessionId = sessionId;
        this.auth = auth;
        this.listener = listener;
    }

    /**
     * Does nothing when a connection already exists or the client is closed or blocked.
     */
    public void start() {
        if (hub == null && !closed && !blocked) connect();
    }

    /**
     * Empty when ready and writing is allowed; a role-1 user whose chat is closed by policy gets
     * the closed-chat text; when not ready the current connection notice is returned.
     */
    public String unavailableMessage() { return ready && localRole == 1 && !usersCanChat ? "نوشتن پیام برای کاربران توسط استاد یا کارشناس بسته شده است." : ready ? "" : notice; }
    /**
     * Role 0 (absent from roster) can never write, roles 2 and 3 always can, and role 1 only while
     * usersCanChat holds; for example localRole 1 with usersCanChat false gives false.
     */
    public boolean canWrite() { return ready && localRole >= 1 && (localRole != 1 || usersCanChat); }
    public boolean usersCanChat() { return usersCanChat; }
    public boolean hasChatPolicy() { return ready && policyAvailable; }
    public boolean isChatPolicyBusy() { return chatPolicyBusy; }
    public boolean canManageChat() { return hasChatPolicy() && (localRole == 2 || localRole == 3); }

    public boolean isReady() { return ready; }
    public boolean canManageMicrophones() { return ready && (localRole == 2 || localRole == 3); }
    /**
     * Reports both kinds because setUserMicrophone and setUserCamera each refuse to start while
     * either request is pending.
     */
    public boolean isMicrophonePolicyBusy() { return microphonePolicyBusy || cameraPolicyBusy; }
    /**
     * Returns copies so callers cannot change the client's lists.
     */
    public List<LiveClassParticipant> members() { return new ArrayList<>(members); }
    public List<LiveClassChatMessage> history() { return new ArrayList<>(history); }

    /**
     * Gate used by every hub callback: the identity check hub == connection makes a replaced or
     * dropped connection's late events a no-op.
     */
    private boolean current(HubConnection connection) {
        return !closed && !blocked && AppAuthSession.isCurrent(auth) && hub == connection;
    }

    /**
     * Guarded so at most one connection exists; a call while one is live or after close/block
     * returns at once.
     */
    private void connect() {
        if (closed || blocked || hub != null) return;
        // A login that is no longer current ends the client permanently rather than retrying.
        if (!AppAuthSession.isCurrent(auth)) { close(); return; }
        handler.removeCallbacks(retry);
        notice = "در حال اتصال گفت‌وگو و فهرست حاضران…";
        // Tells the listener right away that writing is off while the connection is being built.
        listener.rosterChanged(members(), false);
        final HubConnection connection;
        try {
            // Because the relative path starts with a slash, URI.resolve replaces the base path
            // entirely instead of appending to it.
            String url = URI.create("https://app.example/api/").resolve("/liveClassRealtimeHub?clientType=android").toString();
            // Single.defer reads the token anew on each negotiation, so a token saved in
            // preferences later is used on reconnect; a blank token or stale login makes the
            // negotiation fail.
            connection = HubConnectionBuilder.create(url).withAccessTokenProvider(Single.defer(() -> {
                String token = app.getSharedPreferences("tokenPreference", Context.MODE_PRIVATE).getString("token", null);
                if (!AppAuthSession.isCurrent(auth) || token == null || token.trim().isEmpty())
                    return Single.error(new IllegalStateException("Login required"));
                return Single.just(token);
            })).build();
            // hub is set before any handler is registered so current(connection) already holds
            // when pushes start; a builder failure goes to reconnect(null) with nothing to stop.
            hub = connection;
        } catch (RuntimeException ignored) { reconnect(null); return; }

        connection.on("ClassRoster", roster -> handler.post(() -> {
            if (!current(connection)) return;
            // Until Join completes, only the newest pushed roster is kept and applied afterwards.
            if (ready) applyRoster(roster);
            else if (roster != null && (joiningRoster == null || roster.revision > joiningRoster.revision)) joiningRoster = roster;
        }), Roster.class);
        connection.on("ClassMessage", message -> handler.post(() -> {
            if (!current(connection)) return;
            // Messages pushed before Join completes are buffered (at most 200) and replayed afterwards.
            if (ready) receive(message);
            else if (message != null) {
                // Bounded at 200 by dropping the oldest buffered push first.
                if (joiningMessages.size() == 200) joiningMessages.removeFirst();
                joiningMessages.addLast(message);
            }
        }), Message.class);
        connection.on("ClassRecording", snapshot -> handler.post(() -> {
            // Recording snapshots are forwarded even before Join completes, as long as they belong
            // to this class and session.
            if (current(connection) && snapshot != null && snapshot.validFor(classId, sessionId)) listener.recordingChanged(snapshot);
        }), LiveClassRecordingData.Snapshot.class);
        connection.on("ClassPlayback", state -> handler.post(() -> { if (current(connection)) applyPlayback(state); }), LiveClassPlayback.class);
        connection.on("ClassPdf", state -> handler.post(() -> { if (current(connection)) applyPdf(state); }), LiveClassPdfState.class);
        connection.on("ClassPdfInk", state -> handler.post(() -> {
            // Ink pushes are not gated on ready; only class and session must match.
            if (!current(connection) || state == null || state.classId != classId || state.sessionId != sessionId) return;
            listener.inkChanged(state);
        }), LiveClassPdfInk.class);
        connection.on("ClassPdfPointer", pointer -> handler.post(() -> {
            // A pointer is shown only for the active PDF's current file, page and revision, so one
            // sent before a page turn or revision change is dropped.
            if (!current(connection) || !ready || pointer == null || pdfState == null || !pdfState.active
                    || pointer.classId != classId || pointer.sessionId != sessionId
                    || pointer.fileId != pdfState.file.id || pointer.pageIndex != pdfState.pageIndex
                    || pointer.revision != pdfState.revision || pointer.sender == null) return;
            listener.pdfPointerChanged(pointer);
        }), LiveClassPdfPointer.class);
        connection.on("ClassClosed", reason -> handler.post(() -> {
            if (!current(connection)) return;
            // blocked is permanent for this instance: start, connect and reconnect all return
            // early afterwards.
            blocked = true;
            notice = "جلسه پایان یافته یا دسترسی گفت‌وگوی شما تغییر کرده است؛ دوباره وارد کلاس شوید.";
            dropTransport();
            listener.rosterChanged(members(), false);
        }), String.class);
        // dropTransport nulls hub before stopping the connection, so the closure it causes fails
        // current() and does not start a reconnect loop.
        connection.onClosed(error -> handler.post(() -> { if (current(connection)) reconnect(connection); }));
        connection.start().timeout(15, TimeUnit.SECONDS).subscribe(() -> handler.post(() -> {
            if (!current(connection)) return;
            // Join carries the current media state so the joined roster reflects it at once.
            Object[] args = new Object[]{classId, sessionId, microphoneOn, audioConnected};
            connection.invoke(Joined.class, "Join", args)
                .timeout(15, TimeUnit.SECONDS)
                .subscribe(joined -> handler.post(() -> {
                    if (!current(connection)) return;
                    // A Join reply without an identity or with a roster for another session counts
                    // as a failure and goes through backoff.
                    if (joined == null || joined.identity == null || joined.identity.isEmpty() || joined.roster == null || joined.roster.sessionId != sessionId) { reconnect(connection); return; }
                    // Both revisions are reset so the Join roster is accepted even when its
                    // revision is lower than one seen on an earlier connection.
                    identity = joined.identity; revision = -1; chatPolicyRevision = -1; ready = true; failures = 0;
                    applyRoster(joined.roster);
                    // Join history goes through receive(), where the seen set skips messages
                    // already in history from before a reconnect.
                    if (joined.messages != null) for (Message message : joined.messages) receive(message);
                    // The buffered roster is applied after the Join roster; applyRoster discards
                    // it when its revision is older.
                    if (joiningRoster != null) applyRoster(joiningRoster);
                    joiningRoster = null;
                    while (!joiningMessages.isEmpty()) receive(joiningMessages.removeFirst());
                    listener.recordingRefresh();
                    refreshPdf();
                    refreshPlayback();
                    // Posted rather than delayed, so the first Pulse runs right after Join
                    // handling finishes.
                    handler.post(heartbeat);
                }), error -> handler.post(() -> { if (current(connection)) reconnect(connection); }));
        }), error -> handler.post(() -> { if (current(connection)) reconnect(connection); }));
    }

    /**
     * expected is null only for a builder failure; otherwise a callback from a connection that is
     * no longer hub is ignored.
     */
    private void reconnect(HubConnection expected) {
        if (closed || blocked || (expected != null && hub != expected)) return;
        notice = "ارتباط گفت‌وگو قطع است؛ در حال اتصال دوباره به همین جلسه…";
        dropTransport(); listener.rosterChanged(members(), false);
        if (!AppAuthSession.isCurrent(auth)) { close(); return; }
        handler.removeCallbacks(retry);
        long[] delays = {1000, 2000, 5000, 10000, 15000};
        // Delay is chosen before failures is incremented: attempts 0 to 3 wait 1, 2, 5 and 10
        // seconds, and attempt 4 and later wait 15 seconds.
        handler.postDelayed(retry, delays[Math.min(failures++, delays.length - 1)]);
    }

    private void dropTransport() { dropTransport(false); }

    /**
     * Clears all per-connection state and reports in-flight writes as failed; playbackState,
     * pdfState, history and seen are kept for the next connection.
     */
    private void dropTransport(boolean leaveSession) {
        ready = false; pulseBusy = false; chatPolicyBusy = false; microphonePolicyBusy = false; cameraPolicyBusy = false; policyAvailable = false; localRole = 0;
        playbackReadBusy = false; playbackWriteBusy = false; String pendingPlayback = playbackRequest; playbackRequest = null;
        if (pendingPlayback != null) listener.playbackFinished(pendingPlayback, "ارتباط پخش قطع شد؛ وضعیت دوباره دریافت می‌شود.");
        pdfReadBusy = false; pdfWriteBusy = false; inkReadBusy = false; inkWriteBusy = false;
        String pendingInk = inkRequest; inkRequest = null;
        if (pendingInk != null) listener.inkFinished(pendingInk, "ارتباط قلم قطع شد؛ وضعیت دوباره دریافت می‌شود.");
        String pendingPdf = pdfRequest; pdfRequest = null;
        if (pendingPdf != null) listener.pdfFinished(pendingPdf, false);
        // Re-sends the last known PDF state so the listener can refresh its view after the busy
        // flags are cleared.
        if (pdfState != null) listener.pdfChanged(pdfState);
        members = Collections.emptyList(); joiningMessages.clear(); joiningRoster = null;
        handler.removeCallbacks(heartbeat);
        // hub is cleared before finishSend and stop so any late callback from the old connection
        // fails current().
        HubConnection old = hub; hub = null; finishSend(false);
        if (old != null) {
            // Only close() asks to leave: Leave gets two seconds, its errors are swallowed, and
            // the connection is stopped afterwards either way.
            if (leaveSession && old.getConnectionState() == HubConnectionState.CONNECTED) {
                old.invoke("Leave").timeout(2, TimeUnit.SECONDS).onErrorComplete()
                    .andThen(Completable.defer(old::stop))
                    .subscribe(() -> {}, error -> {});
                return;
            }
            old.stop().subscribe(() -> {}, error -> {});
        }
    }

    /**
     * microphoneOn is forced false while audio is disconnected, so (false, true) stores false; a
     * change triggers an immediate Pulse instead of waiting up to 10 seconds.
     */
    public void setMediaState(boolean localAudioConnected, boolean localMicrophoneOn) {
        boolean changed = audioConnected != localAudioConnected || microphoneOn != localMicrophoneOn;
        audioConnected = localAudioConnected; microphoneOn = localAudioConnected && localMicrophoneOn;
        if (changed && ready && !pulseBusy) { handler.removeCallbacks(heartbeat); pulse(); }
    }

    /**
     * Heartbeat that sends media state and gets back a roster; success applies it, refreshes the
     * PDF and schedules the next beat in 10 seconds, while an error or 12-second timeout
     * reconnects.
     */
    private void pulse() {
        // Cancels any scheduled beat first so direct calls from setMediaState or the policy
        // setters do not leave a second one queued.
        handler.removeCallbacks(heartbeat);
        HubConnection connection = hub;
        if (connection == null || !current(connection) || !ready || pulseBusy) return;
        pulseBusy = true;
        Object[] args = new Object[]{microphoneOn, audioConnected};
        connection.invoke(Roster.class, "Pulse", args)
            .timeout(12, TimeUnit.SECONDS)
            .subscribe(roster -> handler.post(() -> {
                if (!current(connection)) return;
                pulseBusy = false;
                applyRoster(roster);
                refreshPdf();
                handler.postDelayed(heartbeat, 10000);
            }), error -> handler.post(() -> { if (current(connection)) reconnect(connection); }));
    }

    /**
     * Rejects a roster for another session, one with an older revision or one with null members;
     * an equal revision is still applied.
     */
    private void applyRoster(Roster roster) {
        if (roster == null || roster.sessionId != sessionId || roster.revision < revision || roster.members == null) return;
        revision = roster.revision;
        ArrayList<LiveClassParticipant> next = new ArrayList<>();
        for (Person person : roster.members) {
            // Entries without identity or name, or with a role outside 1 to 3, are skipped rather
            // than failing the whole roster.
            if (person == null || person.identity == null || person.fullName == null || person.classRole < 1 || person.classRole > 3) continue;
            next.add(new LiveClassParticipant(person.identity, person.fullName, person.classRole,
                person.identity.equals(identity), person.microphoneOn, person.audioConnected,
                Boolean.TRUE.equals(person.microphoneAllowed), person.microphonePermissionRevision,
                person.microphonePermissionPending, person.microphoneAllowed != null,
                Boolean.TRUE.equals(person.cameraAllowed), person.cameraPermissionRevision,
                person.cameraPermissionPending, person.cameraAllowed != null, person.clientType));
        }
        // Reset to 0 first, so a roster that no longer lists the local user removes write and
        // management rights.
        localRole = 0;
        for (LiveClassParticipant member : next) if (member.isLocal()) { localRole = member.getClassRole(); break; }
        // Policy counts as present only with a non-null flag and a non-negative revision; with
        // stored revision 5, a roster carrying revision 4 and false leaves usersCanChat unchanged,
        // and an absent policy resets it to true.
        policyAvailable = roster.usersCanChat != null && roster.chatPolicyRevision >= 0;
        if (policyAvailable && roster.chatPolicyRevision >= chatPolicyRevision) {
            chatPolicyRevision = roster.chatPolicyRevision;
            usersCanChat = roster.usersCanChat;
        } else if (!policyAvailable) usersCanChat = true;
        members = next;
        listener.rosterChanged(members(), canWrite());
    }

    private void receive(Message message) {
        if (message == null || message.id == null || message.senderIdentity == null || message.senderName == null || message.classRole < 1 || message.classRole > 3) return;
        // Text that normalizeText rejects is dropped before anything else is recorded.
        if (LiveClassChatProtocol.normalizeText(message.text) == null) return;
        boolean mine = message.senderIdentity.equals(identity);
        // The key includes the sender, so equal ids from different senders remain distinct
        // messages.
        String key = message.senderIdentity + ":" + message.id;
        if (seen.add(key)) {
            if (seen.size() > 512) seen.remove(seen.iterator().next());
            LiveClassChatMessage item = new LiveClassChatMessage(message.id, message.senderIdentity,
                message.senderName, message.classRole, message.text, message.sentAt, mine);
            if (history.size() == 200) history.removeFirst();
            history.addLast(item);
            listener.messageReceived(item);
        }
        // Runs outside the dedupe check so the echo of an own message completes the pending send
        // even if a push already added it.
        if (mine && message.id.equals(pendingId)) finishSend(true);
    }

    /**
     * Returns false without calling the hub unless the caller can manage, no mic or camera request
     * is pending, and the target is a role-1 user with a policy and no pending change at exactly
     * targetRevision.
     */
    public boolean setUserMicrophone(String targetIdentity, boolean allowed, long targetRevision) {
        HubConnection connection = hub;
        if (connection == null || !current(connection) || !canManageMicrophones() || microphonePolicyBusy || cameraPolicyBusy || connection.getConnectionState() != HubConnectionState.CONNECTED) return false;
        LiveClassParticipant target = null;
        for (LiveClassParticipant member : members) if (member.getIdentity().equals(targetIdentity)) target = member;
        if (target == null || target.getClassRole() != 1 || !target.hasMediaPolicy() || target.isMicrophonePermissionPending() || target.getMicrophonePermissionRevision() != targetRevision) return false;
        microphonePolicyBusy = true;
        Object[] args = new Object[]{targetIdentity, allowed, targetRevision};
        connection.invoke(Roster.class, "SetUserMicrophone", args)
            .timeout(20, TimeUnit.SECONDS)
            .subscribe(roster -> handler.post(() -> {
                if (!current(connection)) return;
                microphonePolicyBusy = false;
                applyRoster(roster);
                // Success is judged from the roster afterwards: the permission must match and its
                // revision must exceed targetRevision, so a roster rejected by applyRoster counts
                // as not applied.
                boolean applied = false;
                for (LiveClassParticipant member : members) {
                    if (member.getIdentity().equals(targetIdentity)) {
                        applied = member.hasMediaPolicy()
                            && !member.isMicrophonePermissionPending()
                            && member.isMicrophoneAllowed() == allowed
                            && member.getMicrophonePermissionRevision() > targetRevision;
                    }
                }
                listener.microphoneControlFinished(applied);
            }), error -> handler.post(() -> {
                if (!current(connection)) return;
                microphonePolicyBusy = false;
                listener.microphoneControlFinished(false);
                // After a failure an immediate Pulse fetches a fresh roster so the listener sees
                // the real permission state.
                if (ready && !pulseBusy) { handler.removeCallbacks(heartbeat); pulse(); }
            }));
        return true;
    }

    /**
     * Same rules and completion check as setUserMicrophone, but for the camera permission and its
     * revision.
     */
    public boolean setUserCamera(String targetIdentity, boolean allowed, long targetRevision) {
        HubConnection connection = hub;
        if (connection == null || !current(connection) || !canManageMicrophones() || cameraPolicyBusy || microphonePolicyBusy || connection.getConnectionState() != HubConnectionState.CONNECTED) return false;
        LiveClassParticipant target = null;
        for (LiveClassParticipant member : members) if (member.getIdentity().equals(targetIdentity)) target = member;
        if (target == null || target.getClassRole() != 1 || !target.hasCameraPolicy() || target.isCameraPermissionPending() || target.getCameraPermissionRevision() != targetRevision) return false;
        cameraPolicyBusy = true;
        Object[] args = new Object[]{targetIdentity, allowed, targetRevision};
        connection.invoke(Roster.class, "SetUserCamera", args)
            .timeout(20, TimeUnit.SECONDS)
            .subscribe(roster -> handler.post(() -> {
                if (!current(connection)) return;
                cameraPolicyBusy = false;
                applyRoster(roster);
                boolean applied = false;
                for (LiveClassParticipant member : members) {
                    if (member.getIdentity().equals(targetIdentity)) {
                        applied = member.hasCameraPolicy()
                            && !member.isCameraPermissionPending()
                            && member.isCameraAllowed() == allowed
                            && member.getCameraPermissionRevision() > targetRevision;
                    }
                }
                listener.cameraControlFinished(applied);
            }), error -> handler.post(() -> {
                if (!current(connection)) return;
                cameraPolicyBusy = false;
                listener.cameraControlFinished(false);
                if (ready && !pulseBusy) { handler.removeCallbacks(heartbeat); pulse(); }
            }));
        return true;
    }

    /**
     * Fire-and-forget for roles 2 and 3, sent only for the active file and page and tagged with
     * the known PDF revision; send errors are swallowed.
     */
    public void sendPdfPointer(long targetFileId, int page, Float x, Float y) {
        HubConnection connection = hub;
        if (connection == null || !current(connection) || !ready || (localRole != 2 && localRole != 3)
                || pdfState == null || !pdfState.active || pdfState.file.id != targetFileId || pdfState.pageIndex != page) return;
        try { connection.send("UpdatePdfPointer", targetFileId, page, pdfState.revision, x, y); } catch (RuntimeException ignored) {}
    }

    /**
     * Returns false while another read is pending; the result arrives through inkChanged, and an
     * error only clears the busy flag without notifying the listener.
     */
    public boolean getInk(long expectedFileId, int expectedPage, long expectedRevision) {
        HubConnection connection = hub;
        if (connection == null || !current(connection) || !ready || inkReadBusy) return false;
        inkReadBusy = true;
        Object[] args = new Object[]{expectedFileId, expectedPage, expectedRevision};
        connection.invoke(LiveClassPdfInk.class, "GetPdfInk", args)
            .timeout(12, TimeUnit.SECONDS)
            .subscribe(state -> handler.post(() -> { if (current(connection)) { inkReadBusy = false; if (state != null) listener.inkChanged(state); } }),
                error -> handler.post(() -> { if (current(connection)) inkReadBusy = false; }));
        return true;
    }

    public boolean setInk(long expectedFileId, int expectedPage, long expectedRevision, String requestId, String strokesJson) {
        HubConnection connection = hub;
        // Only roles 2 and 3 may write ink, one write at a time.
        if (connection == null || !current(connection) || !ready || inkWriteBusy || (localRole != 2 && localRole != 3)) return false;
        inkWriteBusy = true; inkRequest = requestId;
        Object[] args = new Object[]{expectedFileId, expectedPage, expectedRevision, requestId, strokesJson};
        connection.invoke(LiveClassPdfInk.Result.class, "SetPdfInk", args)
            .timeout(15, TimeUnit.SECONDS)
            .subscribe(result -> handler.post(() -> {
                if (!current(connection)) return;
                inkWriteBusy = false; inkRequest = null; if (result != null && result.state != null) listener.inkChanged(result.state);
                // A null message reports success; otherwise the server's message or a default is
                // passed on.
                listener.inkFinished(requestId, result == null ? "تغییر قلم تأیید نشد؛ دوباره تلاش کنید." : result.success ? null : result.message != null ? result.message : "تغییر قلم تأیید نشد؛ دوباره تلاش کنید.");
            }), error -> handler.post(() -> { if (current(connection)) { inkWriteBusy = false; inkRequest = null; listener.inkFinished(requestId, "همگام‌سازی قلم انجام نشد؛ اتصال را بررسی و دوباره تلاش کنید."); } }));
        return true;
    }

    /**
     * A known playbackState is required because every write carries its generation and revision.
     */
    public boolean canSetPlayback() { return ready && playbackState != null && !playbackWriteBusy && (localRole == 2 || localRole == 3); }

    public void refreshPlayback() {
        HubConnection connection = hub;
        if (connection == null || !current(connection) || !ready || playbackReadBusy) return;
        playbackReadBusy = true;
        connection.invoke(LiveClassPlayback.class, "GetPlayback")
            .timeout(12, TimeUnit.SECONDS)
            .subscribe(state -> handler.post(() -> { if (!current(connection)) return; playbackReadBusy = false; applyPlayback(state); }),
                error -> handler.post(() -> { if (current(connection)) playbackReadBusy = false; }));
    }

    /**
     * A different generation replaces the state whatever its revision; in the same generation the
     * revision must be at least the stored one, so with generation A at 7, A at 6 is dropped and B
     * at 0 is accepted.
     */
    private void applyPlayback(LiveClassPlayback state) {
        if (state == null || !state.validFor(classId, sessionId)) return;
        if (playbackState == null || !state.generation.equals(playbackState.generation) || state.revision >= playbackState.revision) {
            playbackState = state; listener.playbackChanged(state);
        }
    }

    /**
     * Action "start" or "stop" selects its hub method; any other value sends SetPlayback with
     * position and playing flag.
     */
    public boolean playback(String action, long fileId, long positionMs, boolean playing, String requestId) {
        HubConnection connection = hub;
        if (connection == null || !current(connection) || !canSetPlayback()) return false;
        Object[] args; String method;
        if ("start".equals(action)) {
            method = "StartPlayback";
            args = new Object[]{fileId, playbackState.generation, playbackState.revision, requestId};
        } else if ("stop".equals(action)) {
            method = "StopPlayback";
            args = new Object[]{playbackState.generation, playbackState.revision, requestId};
        } else {
            method = "SetPlayback";
            args = new Object[]{positionMs, playing, playbackState.generation, playbackState.revision, requestId};
        }
        playbackWriteBusy = true; playbackRequest = requestId;
        // The 75-second limit is the longest of any call in the client.
        connection.invoke(LiveClassPlayback.Result.class, method, args)
            .timeout(75, TimeUnit.SECONDS)
            .subscribe(result -> handler.post(() -> {
                if (!current(connection)) return;
                playbackWriteBusy = false; playbackRequest = null; if (result != null) applyPlayback(result.state);
                listener.playbackFinished(requestId, result == null ? "تغییر پخش تأیید نشد؛ دوباره تلاش کنید." : result.success ? null : result.message != null ? result.message : "تغییر پخش تأیید نشد؛ دوباره تلاش کنید.");
            }), error -> handler.post(() -> {
                if (!current(connection)) return;
                playbackWriteBusy = false; playbackRequest = null;
                listener.playbackFinished(requestId, "پخش تأیید نشد؛ اتصال و آمادگی پخش سرور را بررسی کنید.");
                // After a failure the state is read again so the listener sees what the server
                // holds.
                refreshPlayback();
            }));
        return true;
    }

    public boolean canSetPdf() { return ready && pdfState != null && (localRole == 2 || localRole == 3) && !pdfWriteBusy; }

    public void refreshPdf() {
        HubConnection connection = hub;
        if (connection == null || !current(connection) || !ready || pdfReadBusy) return;
        pdfReadBusy = true;
        connection.invoke(LiveClassPdfState.class, "GetPdf")
            .timeout(12, TimeUnit.SECONDS)
            .subscribe(state -> handler.post(() -> { if (!current(connection)) return; pdfReadBusy = false; applyPdf(state); }),
                error -> handler.post(() -> { if (current(connection)) pdfReadBusy = false; }));
    }

    private void applyPdf(LiveClassPdfState state) {
        // Accepts equal or newer revisions; unlike playback there is no generation to compare.
        if (state == null || !state.validFor(classId, sessionId) || (pdfState != null && state.revision < pdfState.revision)) return;
        pdfState = state; listener.pdfChanged(state);
    }

    public boolean setPdf(long expectedFileId, int pageIndex, long expectedRevision, String requestId) {
        HubConnection connection = hub;
        // Rejects negative revision or file id and a page index outside 0 to 100000 before marking
        // busy.
        if (connection == null || !current(connection) || !canSetPdf() || expectedRevision < 0 || expectedFileId < 0 || pageIndex < 0 || pageIndex > 100000) return false;
        pdfWriteBusy = true; pdfRequest = requestId;
        Object[] args = new Object[]{expectedFileId, pageIndex, expectedRevision, requestId};
        connection.invoke(LiveClassPdfState.Result.class, "SetPdf", args)
            .timeout(15, TimeUnit.SECONDS)
            .subscribe(result -> handler.post(() -> {
                if (!current(connection)) return;
                pdfWriteBusy = false; pdfRequest = null; if (result != null) applyPdf(result.state);
                // Success also requires the returned state to echo this requestId, so a state
                // changed by someone else's request counts as not applied.
                boolean applied = result != null && result.success && result.state != null
                    && result.state.validFor(classId, sessionId) && requestId.equals(result.state.requestId);
                listener.pdfFinished(requestId, applied);
            }), error -> handler.post(() -> {
                if (!current(connection)) return;
                pdfWriteBusy = false; pdfRequest = null; listener.pdfFinished(requestId, false); refreshPdf();
            }));
        return true;
    }

    public boolean setUsersChatEnabled(boolean enabled) {
        HubConnection connection = hub;
        if (connection == null || !current(connection) || !canManageChat() || chatPolicyBusy || connection.getConnectionState() != HubConnectionState.CONNECTED) return false;
        // Notifies right away so the listener can show the busy state from isChatPolicyBusy.
        chatPolicyBusy = true; listener.rosterChanged(members(), canWrite());
        Object[] args = new Object[]{enabled};
        connection.invoke(Roster.class, "SetUsersChatEnabled", args)
            .timeout(12, TimeUnit.SECONDS)
            .subscribe(roster -> handler.post(() -> {
                if (!current(connection)) return;
                // applied needs a complete policy in the reply; applyRoster can still reject an
                // older revision, so the final check compares the resulting usersCanChat with
                // enabled.
                chatPolicyBusy = false; boolean applied = roster != null && roster.sessionId == sessionId
                    && roster.members != null && roster.usersCanChat != null && roster.chatPolicyRevision >= 0;
                if (applied) applyRoster(roster);
                listener.rosterChanged(members(), canWrite());
                listener.chatControlFinished(applied && policyAvailable && usersCanChat == enabled);
            }), error -> handler.post(() -> {
                if (!current(connection)) return;
                chatPolicyBusy = false; listener.rosterChanged(members(), canWrite()); listener.chatControlFinished(false);
                if (ready && !pulseBusy) { handler.removeCallbacks(heartbeat); pulse(); }
            }));
        return true;
    }
    /**
     * Allows one pending send at a time and at most one per second, and requires requestId in
     * canonical UUID form; an upper-case UUID fails because UUID.toString yields lower case.
     */
    public boolean sendMessage(String requestId, String text) {
        String normalized = LiveClassChatProtocol.normalizeText(text);
        HubConnection connection = hub;
        if (normalized == null || requestId == null || connection == null || !current(connection) || !canWrite() || pendingId != null || connection.getConnectionState() != HubConnectionState.CONNECTED) return false;
        // For example, a send at 5000 ms followed by another at 5600 ms is refused, as only 600 ms
        // passed.
        if (SystemClock.elapsedRealtime() - lastSentAt < 1000) return false;
        try {
            if (!UUID.fromString(requestId).toString().equals(requestId)) return false;
        } catch (IllegalArgumentException ignored) { return false; }
        pendingId = requestId; lastSentAt = SystemClock.elapsedRealtime();
        Object[] args = new Object[]{requestId, normalized};
        connection.invoke(Message.class, "Send", args)
            .timeout(12, TimeUnit.SECONDS).subscribe(message -> handler.post(() -> {
                // receive() completes the send with success when the reply carries this id; if
                // pendingId is still set afterwards the reply did not confirm it and it is failed.
                if (!current(connection)) return; receive(message);
                if (requestId.equals(pendingId)) finishSend(false);
            }), error -> handler.post(() -> { if (current(connection) && requestId.equals(pendingId)) finishSend(false); }));
        return true;
    }

    /**
     * pendingId is cleared before notifying, and nothing is reported after close, because close
     * sets closed before dropTransport calls here.
     */
    private void finishSend(boolean success) {
        String id = pendingId; pendingId = null; if (id == null || closed) return;
        listener.sendFinished(id, success);
    }

    /**
     * Permanent: cancels retries, leaves the session and clears history and dedupe keys; a new
     * instance is needed to reconnect.
     */
    public void close() { if (closed) return; closed = true; handler.removeCallbacks(retry); dropTransport(true); history.clear(); seen.clear(); }

    /**
     * A null usersCanChat or a negative chatPolicyRevision means the roster carries no chat
     * policy.
     */
    public static final class Roster { public long sessionId, revision, chatPolicyRevision; public Boolean usersCanChat; public Person[] members; }

    /**
     * A null microphoneAllowed or cameraAllowed means the server sent no policy for that user,
     * which applyRoster passes on as its has-policy flag.
     */
    public static final class Person { public String identity, fullName, clientType; public int classRole; public boolean microphoneOn, audioConnected, microphonePermissionPending; public Boolean microphoneAllowed; public Boolean cameraAllowed; public boolean cameraPermissionPending; public long microphonePermissionRevision, cameraPermissionRevision; }
    /**
     * Reply to Join: the server-assigned local identity, the current roster and recent chat
     * messages.
     */
    public static final class Joined { public Roster roster; public Message[] messages; public String identity; }
    /**
     * Wire form of a chat message; receive() validates it before building a LiveClassChatMessage.
     */
    public static final class Message {
        public String id, senderIdentity, senderName, text; public int classRole; public long sentAt;
    }
}
