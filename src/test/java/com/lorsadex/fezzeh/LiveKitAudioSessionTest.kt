/*
 * Connects LiveKitAudioSession instances to a LiveKit server using tokens from the app's token
 * endpoint, and records selected listener callbacks as strings that the tests poll. One test
 * follows a whole session: connect as identity 1001, turn the microphone on, see a second
 * participant 1002 join and leave, then have the server remove 1001 and expect a terminal
 * disconnect. The other test expects a refused token to produce exactly one failed callback and
 * nothing else.
 */
package com.lorsadex.fezzeh

import android.app.Activity
import com.lorsadex.fezzeh.livekit.LiveKitAudioSession
import com.lorsadex.fezzeh.livekit.LiveKitClassroomChannel
import com.lorsadex.fezzeh.signaling.LiveKitApi
import io.livekit.android.room.RoomServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveKitAudioSessionTest {

    /**
     * Records only the connected, disconnected, failed and microphone callbacks; participant,
     * playback and classroom callbacks are dropped, so they never appear in seen.
     */
    private class Events : LiveKitAudioSession.Listener {
        /**
         * Entries look like "connected 1001" or "disconnected true", so the tests can match a
         * whole event with a single in check.
         */
        val seen = mutableListOf<String>()
        override fun connected(identity: String?) { seen += "connected $identity" }
        override fun disconnected(terminal: Boolean) { seen += "disconnected $terminal" }
        override fun failed(message: String) { seen += "failed" }
        override fun participantsChanged(count: Int) {}
        override fun playbackChanged(enabled: Boolean, communication: Boolean) {}
        override fun microphoneChanged(enabled: Boolean) { seen += "microphone $enabled" }
        override fun classroomReady(channel: LiveKitClassroomChannel) {}
    }

    @Test
    fun connectsWithStubTokenSeesSecondParticipantAndIsRemoved() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val student = AppTestSupport.login(activity, "student1", "pass1", "40001")
        // blockingGet waits for the token request; the result carries both the server url and the
        // token for room lk-session-test.
        val config = LiveKitApi.getToken(activity, "https://app.example", student, "lk-session-test").blockingGet()
        val first = Events()
        val session = LiveKitAudioSession(activity, first)
        session.connect(config.url, config.token)
        // The connected identity must be student1's user id, 1001.
        AppTestSupport.await({ "connected 1001" in first.seen }, 10000)

        session.setMicrophoneEnabled(true)
        AppTestSupport.await({ "microphone true" in first.seen }, 10000)

        val other = AppTestSupport.login(activity, "student2", "pass2", "40002")
        val second = LiveKitAudioSession(activity, Events())
        // The second session gets its own token for the same room through tokenFor, so both
        // sessions join one room under different identities.
        second.connect(config.url, tokenFor(other, "lk-session-test"))
        // room is nullable; the !! holds because the first session has already connected.
        AppTestSupport.await({ session.room!!.remoteParticipants.values.any { it.identity?.value == "1002" } }, 10000)
        second.close()
        // Closing the second session must remove it from the first session's remote participants.
        AppTestSupport.await({ session.room!!.remoteParticipants.isEmpty() }, 10000)

        // A removal by the server must reach the listener as disconnected with terminal set to
        // true.
        RoomServer.removeParticipant(config.url, "lk-session-test", "1001")
        AppTestSupport.await({ "disconnected true" in first.seen }, 10000)
    }

    @Test
    fun refusedTokenIsReportedAsFailure() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val events = Events()
        val session = LiveKitAudioSession(activity, events)
        // The token is malformed, so the connect must end in failure alone, with no connected or
        // disconnected entry.
        session.connect("wss://livekit.app.example", "eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiJ4In0.bad")
        AppTestSupport.await({ events.seen.isNotEmpty() }, 10000)
        assertEquals(listOf("failed"), events.seen)
    }

    /**
     * Posts the room name as JSON with the bearer header, asserts success and returns the token
     * field; use closes the response even when the assertion throws.
     */
    private fun tokenFor(bearer: String, room: String): String {
        val request = Request.Builder().url("https://app.example/api/getlivekittoken")
            .header("Authorization", "Bearer $bearer")
            .post(JSONObject().put("room", room).toString().toRequestBody("application/json".toMediaType()))
            .build()
        OkHttpClient().newCall(request).execute().use { response ->
            assertTrue(response.isSuccessful)
            return JSONObject(response.body!!.string()).getString("token")
        }
    }
}
