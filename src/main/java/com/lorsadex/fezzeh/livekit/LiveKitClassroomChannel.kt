/*
 * Joins a LiveKit Room with a LiveClassRealtimeClient to form one classroom channel for chat,
 * roster, media permissions, recording, playback, PDF pages, ink and pointer. configureSignalR
 * builds the client once. Its inner listener passes each callback on to whichever listener field
 * is set at that moment, caches the latest recording, playback and PDF state, and reports local
 * microphone and camera permission only when it changes. Local media state goes to the client at
 * setup and again on room connection and track events. Setters store callbacks and replay cached
 * state, and command methods delegate to the client. close turns later calls into no-ops and tears
 * everything down.
 */
package com.lorsadex.fezzeh.livekit

import android.content.Context

import com.lorsadex.fezzeh.Model.LiveClassChatMessage
import com.lorsadex.fezzeh.Model.LiveClassParticipant
import com.lorsadex.fezzeh.Model.LiveClassPdfInk
import com.lorsadex.fezzeh.Model.LiveClassPdfPointer
import com.lorsadex.fezzeh.Model.LiveClassPdfState
import com.lorsadex.fezzeh.Model.LiveClassPlayback
import com.lorsadex.fezzeh.Model.LiveClassRecordingData
import com.lorsadex.fezzeh.signaling.LiveClassRealtimeClient

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track

import java.util.function.BiConsumer
import java.util.function.Consumer
import java.util.function.IntConsumer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * Room is taken at construction, while the realtime client is created later by configureSignalR,
 * so most methods return defaults until then.
 */
class LiveKitClassroomChannel(private val room: Room) {
  interface Listener {
    fun rosterChanged(members: List<LiveClassParticipant>, canSend: Boolean)
    fun messageReceived(message: LiveClassChatMessage)
    fun sendFinished(requestId: String, success: Boolean)
  }

  /**
   * SupervisorJob keeps one failed child from cancelling the scope; Main.immediate runs collectors
   * on the main thread. close cancels this scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  /**
   * Stays null until configureSignalR and becomes null again in close, which is why every delegate
   * uses a safe call.
   */
  private var client: LiveClassRealtimeClient? = null
  private var listener: Listener? = null
  /**
   * Once set by close it is never reset, so each setter and command checks it first.
   */
  private var closed = false
  private var chatControlListener: Consumer<Boolean>? = null
  private var microphoneControlListener: Consumer<Boolean>? = null
  private var localMicrophonePermissionListener: Consumer<Boolean>? = null
  private var cameraControlListener: Consumer<Boolean>? = null
  private var localCameraPermissionListener: Consumer<Boolean>? = null
  /**
   * Null means nothing has been reported yet, so the first computed permission is always delivered
   * even if it is false.
   */
  private var lastLocalMicrophonePermission: Boolean? = null
  private var lastLocalCameraPermission: Boolean? = null
  private var recordingListener: Consumer<LiveClassRecordingData.Snapshot>? = null
  private var recordingRefresh: Runnable? = null
  /**
   * Latest accepted snapshot, replayed to a listener registered later through
   * setRecordingListener.
   */
  private var recording: LiveClassRecordingData.Snapshot? = null
  private var playbackListener: Consumer<LiveClassPlayback>? = null
  private var playbackFinished: BiConsumer<String, String?>? = null
  private var inkListener: Consumer<LiveClassPdfInk>? = null
  private var inkFinished: BiConsumer<String, String?>? = null
  private var pdfPointerListener: Consumer<LiveClassPdfPointer>? = null
  private var pdfListener: Consumer<LiveClassPdfState>? = null
  private var pdfFinished: BiConsumer<String, Boolean>? = null
  private var playback: LiveClassPlayback? = null
  private var pdf: LiveClassPdfState? = null

  /**
   * Creates and starts the client at most once per instance; count receives the roster size on
   * every roster update.
   */
  fun configureSignalR(
    context: Context,
    classId: Int,
    sessionId: Long,
    auth: Long,
    count: IntConsumer
  ) {
    // A second call, or a call after close, returns without creating another client or collector.
    if (closed || client != null) return
    lateinit var created: LiveClassRealtimeClient
    created =
      LiveClassRealtimeClient(
        context,
        classId,
        sessionId,
        auth,
        object : LiveClassRealtimeClient.Listener {
          override fun rosterChanged(members: List<LiveClassParticipant>, canSend: Boolean) {
            members.forEach {
              // Only the local participant with classRole 1 and a media policy drives the
              // microphone permission callback.
              if (
                it.isLocal &&
                  it.classRole == 1 &&
                  it.hasMediaPolicy()
              ) {
                // Permission counts as granted only when allowed and not pending; allowed=true
                // with pending=true gives false.
                val allowed = it.isMicrophoneAllowed && !it.isMicrophonePermissionPending
                // Repeated rosters with the same result are not re-sent, so listeners see only
                // transitions.
                if (lastLocalMicrophonePermission != allowed) {
                  lastLocalMicrophonePermission = allowed
                  localMicrophonePermissionListener?.accept(allowed)
                }
              }
            }
            // Same change detection as above, applied to the camera policy with its own last
            // value.
            members.forEach {
              if (
                it.isLocal &&
                  it.classRole == 1 &&
                  it.hasCameraPolicy()
              ) {
                val allowed = it.isCameraAllowed && !it.isCameraPermissionPending
                if (lastLocalCameraPermission != allowed) {
                  lastLocalCameraPermission = allowed
                  localCameraPermissionListener?.accept(allowed)
                }
              }
            }
            // The count consumer is called before the listener and does not depend on a listener
            // being attached.
            count.accept(members.size)
            listener?.rosterChanged(members, canSend)
          }

          override fun messageReceived(message: LiveClassChatMessage) {
            listener?.messageReceived(message)
          }

          override fun sendFinished(requestId: String, success: Boolean) {
            listener?.sendFinished(requestId, success)
          }

          override fun chatControlFinished(success: Boolean) {
            chatControlListener?.accept(success)
          }

          override fun microphoneControlFinished(success: Boolean) {
            microphoneControlListener?.accept(success)
          }

          override fun cameraControlFinished(success: Boolean) {
            cameraControlListener?.accept(success)
          }

          override fun recordingChanged(value: LiveClassRecordingData.Snapshot) {
            // Drops snapshots for another class or session and any that are not newer than the
            // cached one.
            if (value.validFor(classId, sessionId) && value.newerThan(recording)) {
              recording = value
              recordingListener?.accept(value)
            }
          }

          override fun recordingRefresh() {
            recordingRefresh?.run()
          }

          override fun inkChanged(value: LiveClassPdfInk) {
            inkListener?.accept(value)
          }

          override fun pdfPointerChanged(value: LiveClassPdfPointer) {
            pdfPointerListener?.accept(value)
          }

          override fun inkFinished(requestId: String, error: String?) {
            inkFinished?.accept(requestId, error)
          }

          override fun playbackChanged(value: LiveClassPlayback) {
            // Cached before forwarding so a playback listener set later still receives the current
            // state.
            playback = value
            playbackListener?.accept(value)
          }

          override fun playbackFinished(id: String, error: String?) {
            playbackFinished?.accept(id, error)
          }

          override fun pdfChanged(value: LiveClassPdfState) {
            // Cached for the same replay in setPdfListener.
            pdf = value
            pdfListener?.accept(value)
          }

          override fun pdfFinished(requestId: String, success: Boolean) {
            pdfFinished?.accept(requestId, success)
          }
        }
      )
    // Assigned before refreshLocalMedia, which returns early while client is null.
    client = created
    refreshLocalMedia()
    // Report local media state again whenever the room connection or tracks change
    scope.launch {
      // Collection lasts until scope is cancelled in close.
      room.events.events.collect { event ->
        if (
          event is RoomEvent.Connected ||
            event is RoomEvent.Reconnected ||
            event is RoomEvent.Reconnecting ||
            event is RoomEvent.Disconnected ||
            event is RoomEvent.TrackMuted ||
            event is RoomEvent.TrackUnmuted ||
            event is RoomEvent.TrackPublished ||
            event is RoomEvent.TrackUnpublished
        ) {
          refreshLocalMedia()
        }
      }
    }
    // The client is started only after the field is set and the room collector is launched.
    created.start()
  }

  /**
   * Reports connected only in Room.State.CONNECTED; the microphone counts as on only if a
   * MICROPHONE publication exists and is not muted. For example, connected with no published
   * microphone sends (true, false).
   */
  fun refreshLocalMedia() {
    if (closed) return
    val active = client ?: return
    val connected = room.state == Room.State.CONNECTED
    val microphone = room.localParticipant.getTrackPublication(Track.Source.MICROPHONE)
    active.setMediaState(connected, microphone != null && !microphone.muted)
  }

  fun localMicrophoneChanged() {
    refreshLocalMedia()
  }

  /**
   * Replays the current roster and chat history straight to the new listener; before
   * configureSignalR it gets an empty roster and canSend false.
   */
  fun start(listener: Listener) {
    if (closed) return
    this.listener = listener
    listener.rosterChanged(client?.members() ?: emptyList<LiveClassParticipant>(), client?.canWrite() == true)
    client?.history()?.forEach { listener.messageReceived(it) }
  }

  fun setChatControlListener(listener: Consumer<Boolean>?) {
    if (!closed) chatControlListener = listener
  }

  fun setMicrophoneControlListener(listener: Consumer<Boolean>?) {
    if (!closed) microphoneControlListener = listener
  }

  fun setLocalMicrophonePermissionListener(listener: Consumer<Boolean>?) {
    if (!closed) localMicrophonePermissionListener = listener
  }

  fun canManageMicrophones(): Boolean =
    client?.canManageMicrophones() == true

  fun isMicrophonePolicyBusy(): Boolean =
    client?.isMicrophonePolicyBusy() == true

  fun setUserMicrophone(identity: String, allowed: Boolean, revision: Long): Boolean =
    !closed && client?.setUserMicrophone(identity, allowed, revision) == true

  fun setCameraControlListener(listener: Consumer<Boolean>?) {
    if (!closed) cameraControlListener = listener
  }

  fun setLocalCameraPermissionListener(listener: Consumer<Boolean>?) {
    if (!closed) localCameraPermissionListener = listener
  }

  fun setUserCamera(identity: String, allowed: Boolean, revision: Long): Boolean =
    !closed && client?.setUserCamera(identity, allowed, revision) == true

  /**
   * Defaults to true when no client exists, unlike the other policy queries, which default to
   * false.
   */
  fun usersCanChat(): Boolean = client?.usersCanChat() ?: true
  fun hasChatPolicy(): Boolean = client?.hasChatPolicy() == true
  fun canManageChat(): Boolean = client?.canManageChat() == true
  fun isChatPolicyBusy(): Boolean = client?.isChatPolicyBusy() == true

  fun setUsersChatEnabled(enabled: Boolean): Boolean =
    !closed && client?.setUsersChatEnabled(enabled) == true

  /**
   * Falls back to a fixed message when there is no client or the client gives no message.
   */
  fun chatUnavailableMessage(): String = client?.unavailableMessage()
    ?: "در حال اتصال گفت\u200cوگو و فهرست حاضران…"

  fun sendMessage(requestId: String, text: String): Boolean =
    client?.sendMessage(requestId, text) == true

  /**
   * The refresh Runnable is stored even when listener is null and runs once immediately.
   */
  fun setRecordingListener(
    listener: Consumer<LiveClassRecordingData.Snapshot>?,
    refresh: Runnable?
  ) {
    if (closed) return
    recordingListener = listener
    recordingRefresh = refresh
    // Replays the cached snapshot, if any, to the new listener.
    recording?.let { listener?.accept(it) }
    refresh?.run()
  }

  fun setPlaybackListener(
    listener: Consumer<LiveClassPlayback>?,
    finished: BiConsumer<String, String?>?
  ) {
    if (closed) return
    playbackListener = listener
    playbackFinished = finished
    playback?.let { listener?.accept(it) }
    // Asks the client for fresh playback state only when a real listener is being set.
    if (listener != null) client?.refreshPlayback()
  }

  fun refreshPlayback() {
    if (!closed) client?.refreshPlayback()
  }

  fun canSetPlayback(): Boolean =
    !closed && client?.canSetPlayback() == true

  fun playback(
    operation: String,
    file: Long,
    position: Long,
    playing: Boolean,
    id: String
  ): Boolean = !closed &&
    client?.playback(operation, file, position, playing, id) == true

  fun setPdfListener(
    listener: Consumer<LiveClassPdfState>?,
    finished: BiConsumer<String, Boolean>?
  ) {
    if (closed) return
    pdfListener = listener
    pdfFinished = finished
    pdf?.let { listener?.accept(it) }
    // As with playback, the client is asked to refresh only for a non-null listener.
    if (listener != null) client?.refreshPdf()
  }

  /**
   * Ink is not cached, so nothing is replayed here; updates arrive only from later callbacks.
   */
  fun setInkListener(
    listener: Consumer<LiveClassPdfInk>?,
    finished: BiConsumer<String, String?>?
  ) {
    if (closed) return
    inkListener = listener
    inkFinished = finished
  }

  fun setPdfPointerListener(listener: Consumer<LiveClassPdfPointer>?) {
    if (!closed) pdfPointerListener = listener
  }

  /**
   * Null x and y are passed to the client unchanged.
   */
  fun sendPdfPointer(file: Long, page: Int, x: Float?, y: Float?) {
    if (!closed) client?.sendPdfPointer(file, page, x, y)
  }

  fun getInk(file: Long, page: Int, revision: Long): Boolean =
    !closed && client?.getInk(file, page, revision) == true

  fun setInk(file: Long, page: Int, revision: Long, requestId: String, operation: String): Boolean =
    !closed && client?.setInk(file, page, revision, requestId, operation) == true

  fun canSetPdf(): Boolean =
    !closed && client?.canSetPdf() == true

  fun setPdf(fileId: Long, page: Int, revision: Long, requestId: String): Boolean =
    !closed && client?.setPdf(fileId, page, revision, requestId) == true

  /**
   * Clears the callback fields assigned below but keeps the client and the cached recording,
   * playback and PDF state, so setters called later can still replay them.
   */
  fun detachListener() {
    playbackListener = null
    playbackFinished = null
    inkListener = null
    inkFinished = null
    pdfPointerListener = null
    pdfListener = null
    pdfFinished = null
    chatControlListener = null
    microphoneControlListener = null
    cameraControlListener = null
    listener = null
    recordingListener = null
    recordingRefresh = null
  }

  /**
   * Repeat calls return at once. Setting closed first makes callers that check it stop before
   * teardown begins.
   */
  fun close() {
    if (closed) return
    closed = true
    detachListener()
    recording = null
    pdf = null
    client?.close()
    client = null
    // Cancelling the scope stops the room event collector launched in configureSignalR.
    scope.cancel()
  }
}
