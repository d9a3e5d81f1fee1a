// Stand-in for the LiveKit Android SDK, for this project: the LiveKit server's part, rooms in process memory keyed by url and room name; while a room is live it follows the app server (the stub) at the url's host.
package io.livekit.android.room

import android.os.Handler
import android.os.Looper
import io.livekit.android.ConnectOptions
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.ParticipantPermission
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.participant.VideoTrackPublishOptions
import io.livekit.android.room.track.AudioTrack
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * Checks the tokens (HS256 JWTs signed with the development key) and relays what one client does to
 * the others in its room. [deleteRoom], [removeParticipant] and [updateParticipant] stand for the
 * server's room service. While any room is live, a thread follows the app server (see [follow]):
 * it deletes the rooms the app server deleted and puts its playback workers in and out of rooms.
 */
object RoomServer {
    private const val FOLLOW_MS = 250L
    private val keys = mapOf("devkey" to "secret")
    private val rooms = HashMap<String, MutableList<Room>>()
    private var follower: Thread? = null
    private val workers = HashMap<String, Room>()

    private class Grant(
        val room: String,
        val identity: String,
        val name: String,
        val metadata: String,
        val permission: ParticipantPermission,
    )

    private fun key(url: String, room: String) = "$url#$room"

    private fun members(room: Room): List<Room> = room.key?.let { rooms[it] }.orEmpty()

    @Synchronized
    internal fun join(room: Room, url: String, token: String, options: ConnectOptions) {
        val grant = try {
            verify(token)
        } catch (e: Exception) {
            room.emit(RoomEvent.FailedToConnect(room, e))
            throw e
        }
        val key = key(url, grant.room)
        rooms[key]?.firstOrNull { it.localParticipant.identity?.value == grant.identity }
            ?.let { leave(it, DisconnectReason.DUPLICATE_IDENTITY) }
        val members = rooms.getOrPut(key) { mutableListOf() }
        room.key = key
        room.autoSubscribe = options.autoSubscribe
        room.localParticipant.apply {
            identity = Participant.Identity(grant.identity)
            sid = Participant.Sid("PA_" + UUID.randomUUID())
            name = grant.name
            metadata = grant.metadata
            permissions = grant.permission
        }
        room.stateFlow.value = Room.State.CONNECTED
        room.emit(RoomEvent.Connected(room))
        for (other in members) {
            addRemote(room, other, announce = false)
            addRemote(other, room, announce = true)
        }
        members += room
        if (follower == null) follower = thread(isDaemon = true, name = "RoomServer follower") { follow() }
    }

    @Synchronized
    internal fun leave(room: Room, reason: DisconnectReason) {
        val members = room.key?.let { rooms[it] }
        if (members == null || !members.remove(room)) return
        // A room is dropped as soon as its last client leaves, so a later join starts it afresh.
        // The LiveKit server keeps an empty room until its empty timeout runs out.
        if (members.isEmpty()) rooms.remove(room.key)
        val identity = room.localParticipant.identity!!
        for (other in members) {
            val remote = other.remotes.remove(identity) ?: continue
            remote.publications.toList().forEach { dropRemote(other, remote, it as RemoteTrackPublication) }
            other.emit(RoomEvent.ParticipantDisconnected(other, remote))
        }
        room.key = null
        room.remotes.clear()
        room.localParticipant.publications.clear()
        room.stateFlow.value = Room.State.DISCONNECTED
        room.audioSwitchHandler?.stop()
        room.emit(RoomEvent.Disconnected(room, null, reason))
    }

    @Synchronized
    internal fun publish(room: Room, publication: LocalTrackPublication) {
        room.localParticipant.publications += publication
        room.emit(RoomEvent.TrackPublished(room, publication, room.localParticipant))
        for (other in members(room)) {
            if (other === room) continue
            val remote = other.remotes[room.localParticipant.identity] ?: continue
            addRemotePublication(other, remote, publication)
        }
    }

    @Synchronized
    internal fun unpublish(room: Room, publication: LocalTrackPublication) {
        if (!room.localParticipant.publications.remove(publication)) return
        room.emit(RoomEvent.TrackUnpublished(room, publication, room.localParticipant))
        forEachRemoteCopy(room, publication) { other, remote, copy -> dropRemote(other, remote, copy) }
    }

    @Synchronized
    internal fun mute(room: Room, publication: LocalTrackPublication, muted: Boolean) {
        if (publication.isMuted == muted) return
        publication.isMuted = muted
        room.emit(mutedEvent(room, publication, room.localParticipant, muted))
        forEachRemoteCopy(room, publication) { other, remote, copy ->
            copy.isMuted = muted
            other.emit(mutedEvent(other, copy, remote, muted))
        }
    }

    /** Ends the room for everyone in it, who are disconnected with [DisconnectReason.ROOM_DELETED]. */
    @Synchronized
    fun deleteRoom(url: String, room: String) {
        rooms[key(url, room)]?.toList()?.forEach { leave(it, DisconnectReason.ROOM_DELETED) }
    }

    /** Disconnects [identity] with [DisconnectReason.PARTICIPANT_REMOVED]. */
    @Synchronized
    fun removeParticipant(url: String, room: String, identity: String) {
        rooms[key(url, room)]?.firstOrNull { it.localParticipant.identity?.value == identity }
            ?.let { leave(it, DisconnectReason.PARTICIPANT_REMOVED) }
    }

    /** Changes the metadata and/or the permissions of [identity]; every client in the room is told. */
    @Synchronized
    fun updateParticipant(
        url: String,
        room: String,
        identity: String,
        metadata: String? = null,
        permission: ParticipantPermission? = null,
    ) {
        val target = rooms[key(url, room)]?.firstOrNull { it.localParticipant.identity?.value == identity } ?: return
        for (viewer in members(target)) {
            val participant = if (viewer === target) target.localParticipant else viewer.remotes[target.localParticipant.identity]
            if (participant == null) continue
            if (metadata != null) {
                val previous = participant.metadata
                participant.metadata = metadata
                viewer.emit(RoomEvent.ParticipantMetadataChanged(viewer, participant, previous))
            }
            if (permission != null) {
                val previous = participant.permissions
                participant.permissions = permission
                viewer.emit(RoomEvent.ParticipantPermissionsChanged(viewer, participant, permission, previous))
            }
        }
    }

    private fun addRemote(viewer: Room, member: Room, announce: Boolean) {
        val local = member.localParticipant
        val remote = RemoteParticipant().apply {
            identity = local.identity
            sid = local.sid
            name = local.name
            metadata = local.metadata
            permissions = local.permissions
        }
        viewer.remotes[local.identity!!] = remote
        if (announce) viewer.emit(RoomEvent.ParticipantConnected(viewer, remote))
        local.publications.forEach { addRemotePublication(viewer, remote, it as LocalTrackPublication) }
    }

    private fun addRemotePublication(viewer: Room, remote: RemoteParticipant, publication: LocalTrackPublication) {
        val copy = RemoteTrackPublication(publication.name, publication.source, publication.dimensions, publication.sid, publication.layers)
        copy.isMuted = publication.isMuted
        remote.publications += copy
        viewer.emit(RoomEvent.TrackPublished(viewer, copy, remote))
        // Only the viewer's autoSubscribe decides here, and the viewer's canSubscribe permission
        // is not consulted. The LiveKit server subscribes no participant whose grant denies
        // subscribing.
        if (!viewer.autoSubscribe) return
        val track = when (publication.source) {
            Track.Source.CAMERA, Track.Source.SCREEN_SHARE -> VideoTrack(publication.name).also { it.layer = copy.layer }
            else -> AudioTrack(publication.name)
        }
        copy.track = track
        viewer.emit(RoomEvent.TrackSubscribed(viewer, track, copy, remote))
    }

    private fun dropRemote(viewer: Room, remote: RemoteParticipant, copy: RemoteTrackPublication) {
        remote.publications.remove(copy)
        copy.track?.let { viewer.emit(RoomEvent.TrackUnsubscribed(viewer, it, copy, remote)) }
        copy.track = null
        viewer.emit(RoomEvent.TrackUnpublished(viewer, copy, remote))
    }

    private fun forEachRemoteCopy(
        room: Room,
        publication: LocalTrackPublication,
        action: (Room, RemoteParticipant, RemoteTrackPublication) -> Unit,
    ) {
        for (other in members(room)) {
            if (other === room) continue
            val remote = other.remotes[room.localParticipant.identity] ?: continue
            val copy = remote.publications.firstOrNull { it.sid == publication.sid } as? RemoteTrackPublication ?: continue
            action(other, remote, copy)
        }
    }

    /** What the app server says of a live room: deleted or not, and the playback worker (identity, token) that belongs in it. */
    private class Order(val room: String, val deleted: Boolean, val worker: String?, val token: String?)

    /**
     * Until no room is live, asks the app server at each url's host about the live rooms there
     * every [FOLLOW_MS], and has the main thread, where the clients act, carry out the answer; one
     * the main thread does not come to within a second is dropped, and the next asking repeats it.
     */
    private fun follow() {
        while (true) {
            val live = synchronized(this) {
                if (rooms.isEmpty()) {
                    follower = null
                    return
                }
                rooms.keys.groupBy({ it.substringBefore('#') }, { it.substringAfter('#') })
            }
            for ((url, names) in live) {
                try {
                    val orders = orders(url, names)
                    val task = FutureTask { carryOut(url, orders) }
                    Handler(Looper.getMainLooper()).post(task)
                    try {
                        task.get(1, TimeUnit.SECONDS)
                    } finally {
                        task.cancel(false)
                    }
                } catch (e: Exception) {
                    // The server out of reach, or an order that failed: asked again next time.
                }
            }
            Thread.sleep(FOLLOW_MS)
        }
    }

    /** GET /api/stub/livekitrooms?room=..., then the playback worker of each room's running class session. */
    private fun orders(url: String, names: List<String>): List<Order> {
        val server = "https://" + URI(url).host + "/api/stub/"
        val rooms = get(server + "livekitrooms?" + names.joinToString("&") { "room=" + URLEncoder.encode(it, "UTF-8") })
            .getJSONArray("rooms")
        return List(rooms.length()) { index ->
            val room = rooms.getJSONObject(index)
            val session = room.optLong("liveClassSessionId")
            val job = if (session == 0L) null
            else get(server + "liveclassplaybackworker?liveClassSessionId=$session").takeIf { it.getBoolean("active") }
            Order(room.getString("room"), room.getBoolean("deleted"), job?.getString("identity"), job?.getString("token"))
        }
    }

    private fun get(address: String): JSONObject {
        val connection = URL(address).openConnection() as HttpURLConnection
        connection.connectTimeout = 2000
        connection.readTimeout = 5000
        try {
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }

    /** Deletes a deleted room; a worker no longer named leaves, and the one named joins while the room is live. */
    @Synchronized
    private fun carryOut(url: String, orders: List<Order>) {
        for (order in orders) {
            if (order.deleted) deleteRoom(url, order.room)
            val key = key(url, order.room)
            val worker = workers.remove(key)?.takeIf { it.key == key }
            if (worker != null && worker.localParticipant.identity?.value == order.worker) {
                workers[key] = worker
                continue
            }
            worker?.disconnect()
            if (order.token != null && rooms.containsKey(key)) workers[key] = playbackWorker(url, order.token)
        }
    }

    /** The media server's playback worker: it joins with the server's token and publishes the file's video as a screen. */
    private fun playbackWorker(url: String, token: String): Room = Room(null).apply {
        runBlocking {
            connect(url, token)
            localParticipant.publishVideoTrack(
                localParticipant.createVideoTrack("class-file-video", LocalVideoTrackOptions()),
                VideoTrackPublishOptions(name = "class-file-video", source = Track.Source.SCREEN_SHARE),
            )
        }
    }

    private fun mutedEvent(room: Room, publication: TrackPublication, participant: Participant, muted: Boolean) =
        if (muted) RoomEvent.TrackMuted(room, publication, participant) else RoomEvent.TrackUnmuted(room, publication, participant)

    /** A refused token throws SecurityException; one that is not a JWT fails while it is decoded or parsed. */
    private fun verify(token: String): Grant {
        val parts = token.split('.')
        if (parts.size != 3) throw SecurityException("token is not a JWT")
        val decoder = Base64.getUrlDecoder()
        if (JSONObject(String(decoder.decode(parts[0]))).optString("alg") != "HS256") throw SecurityException("token is not HS256")
        val claims = JSONObject(String(decoder.decode(parts[1])))
        val secret = keys[claims.optString("iss")] ?: throw SecurityException("unknown API key")
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        if (!MessageDigest.isEqual(mac.doFinal("${parts[0]}.${parts[1]}".toByteArray()), decoder.decode(parts[2]))) {
            throw SecurityException("token signature is invalid")
        }
        val now = System.currentTimeMillis() / 1000
        if (claims.optLong("exp", 0) <= now) throw SecurityException("token has expired")
        if (claims.optLong("nbf", 0) > now) throw SecurityException("token is not valid yet")
        val video = claims.optJSONObject("video") ?: JSONObject()
        val room = video.optString("room")
        val identity = claims.optString("sub")
        if (!video.optBoolean("roomJoin") || room.isEmpty() || identity.isEmpty()) {
            throw SecurityException("token does not grant joining a room")
        }
        val sources = video.optJSONArray("canPublishSources")
        val permission = ParticipantPermission(
            canPublish = video.optBoolean("canPublish", true),
            canSubscribe = video.optBoolean("canSubscribe", true),
            canPublishData = video.optBoolean("canPublishData", true),
            canPublishSources = List(sources?.length() ?: 0) { index ->
                val source = sources!!.getString(index)
                Track.Source.entries.firstOrNull { it.name.equals(source, ignoreCase = true) } ?: Track.Source.UNKNOWN
            },
        )
        return Grant(room, identity, claims.optString("name"), claims.optString("metadata"), permission)
    }
}
