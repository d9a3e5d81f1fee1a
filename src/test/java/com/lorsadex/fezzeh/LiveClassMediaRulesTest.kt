/*
 * Checks the rules the live class's media features rest on, in five tests that each stand alone.
 * The first checks file paths, headers and body sizes through the PDF support and the upload body.
 * The next three test ink, playback and recording calls against the server through hub connections
 * or HTTP, and each pairs them with the client model's own check of the state it receives. The
 * last drives the fullscreen controller's quality confirmation with a fake renderer. The three hub
 * tests run inside inSession, which opens a session with both roles' hub connections and ends it
 * in a finally block.
 */
package com.lorsadex.fezzeh

import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import com.lorsadex.fezzeh.LiveClassActivityTest.Companion.api
import com.lorsadex.fezzeh.LiveClassActivityTest.Companion.hub
import com.lorsadex.fezzeh.LiveClassActivityTest.Companion.post
import com.lorsadex.fezzeh.LiveClassActivityTest.Companion.token
import com.lorsadex.fezzeh.LiveClassMediaTest.Companion.CLASS
import com.lorsadex.fezzeh.LiveClassMediaTest.Companion.mp4
import com.lorsadex.fezzeh.LiveClassMediaTest.Companion.png
import com.lorsadex.fezzeh.LiveClassMediaTest.Companion.recordingCall
import com.lorsadex.fezzeh.LiveClassMediaTest.Companion.uploadAs
import com.lorsadex.fezzeh.Model.LiveClassPdfInk
import com.lorsadex.fezzeh.Model.LiveClassPlayback
import com.lorsadex.fezzeh.Model.LiveClassRecordingData
import com.lorsadex.fezzeh.Utility.LiveClassPdfSupport
import com.lorsadex.fezzeh.Utility.LiveClassScreenFullscreenController
import com.lorsadex.fezzeh.Utility.LiveClassUploadBody
import com.microsoft.signalr.HubConnection
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.Duration
import java.util.UUID

/** The rules the media jobs rest on: file checks, ink limits, playback and recording states, quality. */
@RunWith(RobolectricTestRunner::class)
class LiveClassMediaRulesTest {

    @Test
    fun pdfAndImageFilesAreCheckedWhenUploadedAndWhenFetched() {
        // Fetched: only this class's folder on the API's own host, a 32-hex name, a known type.
        val base = "https://backend.example/api/"
        // A 32-character lowercase hex name, the only shape of stored file name the url check
        // accepts; the uppercase variant below is rejected.
        val name = "0123456789abcdef0123456789abcdef"
        // A relative path in this class's folder is resolved against the base's host, so the /api/
        // part of the base does not appear in the result.
        assertEquals("https://backend.example/upload/LiveClassFiles/505/$name.pdf",
            LiveClassPdfSupport.url(base, "/upload/LiveClassFiles/505/$name.pdf", CLASS).toString())
        // Each bad path breaks one rule: another host, another class folder (506), a query string,
        // uppercase hex, an extension the check refuses, and dot segments; each must throw
        // IOException, with the path as the failure message.
        for (bad in listOf("https://other.example/upload/LiveClassFiles/505/$name.pdf", "/upload/LiveClassFiles/506/$name.pdf",
            "/upload/LiveClassFiles/505/$name.pdf?x=1", "/upload/LiveClassFiles/505/${name.uppercase()}.pdf",
            "/upload/LiveClassFiles/505/$name.gif", "/upload/LiveClassFiles/505/../505/x.pdf")) {
            assertThrows(bad, IOException::class.java) { LiveClassPdfSupport.url(base, bad, CLASS) }
        }
        // Nine bytes; this header matches type 1, the type the server reports for a PDF upload
        // below, and not type 4.
        val pdf = "%PDF-1.4\n".toByteArray()
        // Twenty bytes of RIFF/WEBP/VP8X header with zeroed size fields; the byte appended below
        // sits at index 20, the VP8X flags byte, and 21 is passed as the number of bytes read.
        val webp = "RIFF\u0000\u0000\u0000\u0000WEBPVP8X\u0000\u0000\u0000\u0000".toByteArray()
        assertTrue(LiveClassPdfSupport.headerMatches(1, pdf, pdf.size))
        assertFalse(LiveClassPdfSupport.headerMatches(4, pdf, pdf.size))
        // A generated PNG with only its first 32 bytes counted as read is enough to match type 4.
        assertTrue(LiveClassPdfSupport.headerMatches(4, png(2, 2), 32))
        assertTrue(LiveClassPdfSupport.headerMatches(4, webp + byteArrayOf(0), 21))
        // Value 2 sets the animation bit of the VP8X flags, so the header is refused even though
        // the rest matches.
        assertFalse("animated", LiveClassPdfSupport.headerMatches(4, webp + byteArrayOf(2), 21))
        // The body: at most 50 MiB, and as long as announced.
        val sink = ByteArrayOutputStream()
        // An announced length one byte over MAX_BYTES is refused, whatever the stream actually
        // holds.
        assertThrows(IOException::class.java) {
            LiveClassPdfSupport.copy(ByteArrayInputStream(pdf), sink, LiveClassPdfSupport.MAX_BYTES + 1, { true }, { _, _ -> })
        }
        // An announced 100 bytes against a 9-byte stream fails, so a short body is not taken as
        // complete.
        assertThrows(IOException::class.java) { LiveClassPdfSupport.copy(ByteArrayInputStream(pdf), sink, 100, { true }, { _, _ -> }) }
        // With -1 no length is announced, and copy returns the bytes it moved, here 9.
        assertEquals(pdf.size.toLong(), LiveClassPdfSupport.copy(ByteArrayInputStream(pdf), sink, -1, { true }, { _, _ -> }))
        // Sent: a picture's body stops past 5 MiB; the server checks content, size and role.
        val image = LiveClassUploadBody({ ByteArrayInputStream(ByteArray(6 shl 20)) }, -1, "image/png", { true }, { _, _ -> },
            LiveClassUploadBody.MAX_IMAGE_BYTES)
        // The supplier yields 6 MiB (6 shl 20 = 6,291,456 bytes) with no announced length, so only
        // the cap passed last, MAX_IMAGE_BYTES, can stop the write, and it does so by throwing
        // TooLarge.
        assertThrows(LiveClassUploadBody.TooLarge::class.java) { image.writeTo(Buffer()) }
        // The body keeps that outcome after writeTo has thrown, so it can be asked afterwards.
        assertTrue(image.wasTooLarge())
        val teacher = token("karmand1", "karmand1")
        // On the server, text named as a PDF fails the content check with 400, and so does an .exe
        // name carrying a real PDF body.
        assertEquals(400, upload(teacher, "notes.pdf", "hello".toByteArray()))
        assertEquals(400, upload(teacher, "notes.exe", pdf))
        // A 2x2 PNG followed by 5 MiB of zeros is over the image limit, which gives 413 rather
        // than 400.
        assertEquals(413, upload(teacher, "big.png", png(2, 2) + ByteArray(5 shl 20)))
        // A student's token is refused with 403 even for a valid PDF.
        assertEquals(403, upload(token("student3", "pass3"), "notes.pdf", pdf))
        // Only the teacher's valid PDF is stored, and it is reported as fileType 1.
        assertEquals(1, uploadAs(teacher, "notes.pdf", pdf).get("fileType").asInt)
    }

    @Test
    fun inkIsDrawnOnlyOnTheSharedPageAtTheHeldRevisionWithinItsLimits() = inSession { teacher, student ->
        val image = uploadAs(token("karmand1", "karmand1"), "ink.png", png(4, 3)).get("liveClassFileId").asLong
        val pdf = teacher.invoke(JsonObject::class.java, "GetPdf").blockingGet()
        // SetPdf needs the revision just read from GetPdf, and its last argument is a fresh
        // request id.
        assertTrue(call(teacher, "SetPdf", image, 0, pdf.get("revision").asLong, UUID.randomUUID().toString()).get("success").asBoolean)
        // Ink on page 1 while page 0 is shared is refused; on the next line, revision 5 against
        // the held 0 is refused as a changed drawing.
        assertEquals("The page has changed meanwhile.", ink(teacher, image, 1, 0, stroke("a")).get("message").asString)
        assertEquals("The drawing has changed meanwhile.", ink(teacher, image, 0, 5, stroke("a")).get("message").asString)
        // A student's ink call is refused outright.
        assertFalse(ink(student, image, 0, 0, stroke("a")).get("success").asBoolean)
        // The bad operations are a named color instead of hex, a coordinate of 1.5 outside 0..1, a
        // single coordinate, and an unknown kind; the expected message depends on whether the
        // operation is an add.
        for (bad in listOf(stroke("a", "red"), stroke("a", points = "[0.1,0.2,1.5,0.2]"), stroke("a", points = "[0.1]"),
            "{\"kind\":\"move\"}")) {
            assertEquals(bad, "The stroke is not valid.".takeIf { bad.contains("add") } ?: "Unknown drawing operation.",
                ink(teacher, image, 0, 0, bad).get("message").asString)
        }
        // Each accepted add moves the revision by one, so stroke n is sent with revision n; after
        // 128 adds the held revision is 128.
        for (n in 0 until 128) assertTrue(ink(teacher, image, 0, n.toLong(), stroke("s$n")).get("success").asBoolean)
        // The 129th add is refused at the page's limit and leaves the revision alone, which is why
        // the erase below still sends 128.
        val full = ink(teacher, image, 0, 128, stroke("s128"))
        assertEquals("A page holds at most 128 strokes.", full.get("message").asString)
        val erased = ink(teacher, image, 0, 128, "{\"kind\":\"erase\",\"ids\":[\"s0\",\"s1\"]}")
        // Erasing two ids leaves 128 - 2 = 126 strokes and moves the revision to 129.
        assertEquals(126, erased.getAsJsonObject("state").getAsJsonArray("strokes").size())
        // s0 is already gone, so this erase is refused.
        assertEquals("Nothing to erase.", ink(teacher, image, 0, 129, "{\"kind\":\"erase\",\"ids\":[\"s0\"]}").get("message").asString)
        // Asking at revision 129 reports unchanged, which shows that the refused erase did not
        // move the revision.
        val unchanged = teacher.invoke(JsonObject::class.java, "GetPdfInk", image, 0, 129L).blockingGet()
        assertTrue(unchanged.get("unchanged").asBoolean)
        // The viewer refuses a page with more strokes than the limit.
        val page = LiveClassPdfInk().apply { classId = CLASS; sessionId = 1; fileId = 2; pageIndex = 0 }
        page.strokes = MutableList(128) { LiveClassPdfInk.Stroke() }
        // Exactly 128 strokes pass; one more fails.
        assertTrue(page.validFor(CLASS, 1, 2, 0))
        page.strokes.add(LiveClassPdfInk.Stroke())
        assertFalse(page.validFor(CLASS, 1, 2, 0))
    }

    @Test
    fun playbackChangesNeedTheHeldGenerationAndRevision() = inSession { teacher, _ ->
        val owner = token("karmand1", "karmand1")
        // mp4(20) writes a 20-second movie header, which the server reads the length from; the Ogg
        // file is only its four-byte magic, so no length can be read from it.
        val video = uploadAs(owner, "clip.mp4", mp4(20)).get("liveClassFileId").asLong
        val noise = uploadAs(owner, "noise.ogg", "OggS".toByteArray()).get("liveClassFileId").asLong
        // The idle state's generation is the one a first start must hold.
        val idle = teacher.invoke(JsonObject::class.java, "GetPlayback").blockingGet()
        val first = idle.get("generation").asString
        // A random generation is refused as a changed playback.
        assertEquals("The playback has changed meanwhile.",
            call(teacher, "StartPlayback", video, UUID.randomUUID().toString(), 0L, UUID.randomUUID().toString()).get("message").asString)
        assertEquals("The file's length could not be read.",
            call(teacher, "StartPlayback", noise, first, 0L, UUID.randomUUID().toString()).get("message").asString)
        // Both starts below share one request id, so the second is answered with the first's
        // result.
        val request = UUID.randomUUID().toString()
        val started = call(teacher, "StartPlayback", video, first, 0L, request).getAsJsonObject("state")
        // A start issues a new generation and resets the revision to 0.
        assertNotEquals(first, started.get("generation").asString)
        assertEquals(0, started.get("revision").asLong)
        // Repeating the request with the now stale generation still returns the same state,
        // because the request id matches.
        val again = call(teacher, "StartPlayback", video, first, 0L, request).getAsJsonObject("state")
        assertEquals(started.get("generation").asString, again.get("generation").asString)
        val g = started.get("generation").asString
        // The arguments are position in ms, playing flag, generation, held revision and request
        // id; pausing at 5000 ms moves revision 0 to 1.
        val paused = call(teacher, "SetPlayback", 5000L, false, g, 0L, UUID.randomUUID().toString()).getAsJsonObject("state")
        assertEquals(1, paused.get("revision").asLong)
        assertEquals(5000, paused.get("positionMs").asLong)
        // Revision 0 is stale now, so this change is refused.
        assertFalse(call(teacher, "SetPlayback", 0L, true, g, 0L, UUID.randomUUID().toString()).get("success").asBoolean)
        // Stopping with revision 1 ends the playback and moves it to revision 2.
        val stopped = call(teacher, "StopPlayback", g, 1L, UUID.randomUUID().toString()).getAsJsonObject("state")
        assertFalse(stopped.get("active").asBoolean)
        assertEquals(2, stopped.get("revision").asLong)
        // The client takes only states that hold together: a 36-character generation, a position
        // within the length, an audio or video file while active.
        val state = com.google.gson.Gson().fromJson(paused, LiveClassPlayback::class.java)
        assertTrue(state.validFor(CLASS, paused.get("sessionId").asLong))
        // apply mutates the same object, so each line restores the field the previous one broke.
        // Here the generation is cut to 35 characters; next, g is put back while the position goes
        // 1 ms past the length; last, the position returns to 0 while fileType becomes 4, the
        // picture type.
        assertFalse(state.apply { generation = generation.drop(1) }.validFor(CLASS, paused.get("sessionId").asLong))
        assertFalse(state.apply { generation = g; positionMs = durationMs + 1 }.validFor(CLASS, paused.get("sessionId").asLong))
        assertFalse(state.apply { positionMs = 0; fileType = 4 }.validFor(CLASS, paused.get("sessionId").asLong))
    }

    @Test
    fun recordingMovesOnByRecordingThenRevision() = inSession { _, _ ->
        val teacher = token("karmand1", "karmand1")
        // inSession stores the session id in the companion's sessionId before running the body, so
        // it is read from there.
        val session = sessionId
        // The recording endpoints are plain HTTP, where .first is the status; a student's start is
        // refused with 403.
        assertEquals(403, post("https://api.example/api/startliveclassrecording", token("student3", "pass3"),
            "{\"liveClassId\":$CLASS,\"liveClassSessionId\":$session,\"startRequestId\":\"${UUID.randomUUID()}\",\"recordingMode\":1}").first)
        val request = UUID.randomUUID().toString()
        // A started recording reports state 3.
        val started = recordingCall(teacher, session, "start", "\"startRequestId\":\"$request\"")
        assertEquals(3, started.get("state").asInt)
        // The same startRequestId returns the same recording rather than a second one.
        assertEquals(started.get("liveClassRecordingId"), recordingCall(teacher, session, "start", "\"startRequestId\":\"$request\"").get("liveClassRecordingId"))
        // A new request id while a recording runs conflicts with 409.
        assertEquals(409, post("https://api.example/api/startliveclassrecording", teacher,
            "{\"liveClassId\":$CLASS,\"liveClassSessionId\":$session,\"startRequestId\":\"${UUID.randomUUID()}\",\"recordingMode\":1}").first)
        val id = started.get("liveClassRecordingId").asLong
        // Stopping an id other than the running one also conflicts.
        assertEquals(409, post("https://api.example/api/stopliveclassrecording", teacher,
            "{\"liveClassId\":$CLASS,\"liveClassSessionId\":$session,\"liveClassRecordingId\":${id + 1},\"recordingMode\":1}").first)
        // Stopping the right id reports state 5 at revision 2.
        val saved = recordingCall(teacher, session, "stop", "\"liveClassRecordingId\":$id")
        assertEquals(5, saved.get("state").asInt)
        assertEquals(2, saved.get("revision").asLong)
        // The student may read the recording but is not allowed to manage it.
        val seen = api(token("student3", "pass3"), "getliveclassrecording", "{\"liveClassId\":$CLASS,\"liveClassSessionId\":$session,\"recordingMode\":1}")
        assertFalse(seen.get("canManage").asBoolean)
        // The client: which snapshots hold together, and which one is newer.
        val gson = com.google.gson.Gson()
        val snapshot = { json: JsonObject -> gson.fromJson(json, LiveClassRecordingData.Snapshot::class.java) }
        val running = snapshot(started)
        val done = snapshot(saved)
        // Both snapshots pass, and only the saved one is terminal.
        assertTrue(running.validFor(CLASS, session) && done.validFor(CLASS, session) && done.terminal())
        assertTrue(done.newerThan(running) && !running.newerThan(done))
        // Each flag is set against its state: state 3 with isRecording false, saved state 5 marked
        // pending, and state 2 on the running snapshot all fail.
        assertFalse(snapshot(started).apply { isRecording = false }.validFor(CLASS, session))
        assertFalse(snapshot(saved).apply { isPending = true }.validFor(CLASS, session))
        assertFalse(snapshot(started).apply { state = 2 }.validFor(CLASS, session))
        // Recording ids are compared before revisions: id + 1 at revision 1 counts as newer than
        // the saved id at revision 2.
        assertTrue(snapshot(started).apply { liveClassRecordingId = id + 1; revision = 1 }.newerThan(done))
    }

    @Test
    fun aQualityIsConfirmedByFramesOfItsSizeOrRolledBackAfterTwentySeconds() {
        // A bare activity given the room layout supplies the views the controller looks up.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.setContentView(R.layout.live_class_room)
        // A fake renderer. setQuality changes the current height, confirmQuality records the
        // confirmed one and restoreQuality goes back to it, and every call is logged in calls for
        // the assertions. Its expected short edge follows the current quality.
        val renderer = object : LiveClassScreenFullscreenController.Renderer {
            var quality = 480
            var confirmed = 480
            val calls = mutableListOf<String>()
            override fun attach(video: FrameLayout) = true
            override fun setQuality(height: Int): Boolean { quality = height; calls += "set $height"; return true }
            override fun confirmQuality(height: Int): Boolean { confirmed = height; calls += "confirm $height"; return true }
            override fun restoreQuality(): Boolean { quality = confirmed; calls += "restore"; return true }
            override fun quality() = quality
            override fun expectedShortEdge() = quality
            override fun availableShortEdge(height: Int) = height
            override fun detach() {}
        }
        // The controller works on the layout's screen container; the test marks video as available
        // before clicking the fullscreen button.
        val screen = LiveClassScreenFullscreenController(activity, activity.requireViewById(R.id.live_class_screen_container), null)
        screen.setRenderer(renderer)
        screen.setVideoAvailable(true)
        activity.requireViewById<View>(R.id.live_class_screen_fullscreen).performClick()
        val fullscreen = ShadowDialog.getLatestDialog()
        // Opens the quality menu from the fullscreen dialog and clicks one row; the renderer's log
        // shows that index 1 asks for 720 and index 0 for 480.
        fun choose(index: Int) {
            fullscreen.findViewById<View>(R.id.live_class_fullscreen_quality)!!.performClick()
            val menu = ShadowDialog.getLatestDialog() as AlertDialog
            menu.listView.performItemClick(menu.listView.getChildAt(index), index, index.toLong())
        }
        fun status() = fullscreen.findViewById<TextView>(R.id.live_class_quality_status_text)!!.text.toString()
        // Advances the main looper's clock, which runs the controller's delayed work.
        fun idle(ms: Long) = shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

        // 720 asked for; frames of 720 confirm it after the change has shown for 650 ms.
        choose(1)
        // Right after the choice the status shows the changing text, and only setQuality has run.
        assertEquals("در حال تغییر کیفیت تصویر…", status())
        idle(100)
        // A 1280x720 frame arrives 100 ms after the change; its short edge of 720 matches the
        // request.
        screen.onQualityFrame(1280, 720, SystemClock.uptimeMillis(), true)
        // 100 + 600 = 700 ms is past the 650 ms the change must have shown, so confirmQuality(720)
        // follows.
        idle(600)
        assertEquals(listOf("set 720", "confirm 720"), renderer.calls)
        assertEquals("کیفیت 720p اعمال شد.", status())
        // 480 asked for, but frames stay at 720: after 20 s it goes back to the confirmed 720.
        choose(0)
        idle(100)
        // The frame's 720 short edge does not match the 480 asked for, so nothing confirms it.
        screen.onQualityFrame(1280, 720, SystemClock.uptimeMillis(), true)
        // After 20 s restoreQuality runs, and the renderer goes back to the confirmed 720.
        idle(20_000)
        assertEquals(listOf("set 720", "confirm 720", "set 480", "restore"), renderer.calls)
        assertEquals(720, renderer.quality())
        assertEquals("کیفیت 480p نرسید؛ به کیفیت قبلی برگشت.", status())
        screen.destroy()
    }

    companion object {
        /**
         * One client for every upload these tests send.
         */
        private val HTTP = OkHttpClient()
        /**
         * Set by inSession for the running session and read by the recording test.
         */
        private var sessionId = 0L

        /** A running session of class 505 with the manager's and the student's hub connections. */
        fun inSession(body: (HubConnection, HubConnection) -> Unit) {
            // The session is started through the API with a fresh start request id, and its id is
            // kept in sessionId for the body.
            val owner = token("karmand1", "karmand1")
            sessionId = api(owner, "startliveclasssession",
                "{\"liveClassId\":$CLASS,\"startRequestId\":\"${UUID.randomUUID()}\"}").get("liveClassSessionId").asLong
            // Both hub connections join the same session with no handlers registered.
            val teacher = hub(owner, CLASS, sessionId) {}
            val student = hub(token("student3", "pass3"), CLASS, sessionId) {}
            // The finally block stops both connections and ends the session even when an assertion
            // in the body fails, so a failed test does not leave the session running.
            try {
                body(teacher, student)
            } finally {
                teacher.stop().blockingAwait()
                student.stop().blockingAwait()
                api(owner, "endliveclasssession", "{\"liveClassSessionId\":$sessionId}")
            }
        }

        /**
         * Invokes a hub method and blocks for its JSON reply, from which the tests read success,
         * message and state.
         */
        fun call(hub: HubConnection, method: String, vararg args: Any): JsonObject =
            hub.invoke(JsonObject::class.java, method, *args).blockingGet()

        /**
         * SetPdfInk takes the file, the page, the held revision, a fresh request id and the
         * operation JSON.
         */
        fun ink(hub: HubConnection, file: Long, page: Int, revision: Long, operation: String) =
            call(hub, "SetPdfInk", file, page, revision, UUID.randomUUID().toString(), operation)

        /**
         * An add operation for one stroke; color and points default to valid values, and each
         * invalid case overrides one of them.
         */
        fun stroke(id: String, color: String = "#212121", points: String = "[0.1,0.2,0.3,0.4]") =
            "{\"kind\":\"add\",\"stroke\":{\"id\":\"$id\",\"color\":\"$color\",\"width\":0.003,\"points\":$points}}"

        /** The status of an upload to class 505. */
        fun upload(token: String, name: String, bytes: ByteArray): Int {
            // A multipart form with the file under the field name file; unlike uploadAs, it
            // returns only the status, so refusals can be checked.
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", name, bytes.toRequestBody("application/octet-stream".toMediaType())).build()
            return HTTP.newCall(Request.Builder().url("https://files.example/api/uploadliveclassfile?liveClassId=$CLASS")
                .header("Authorization", "Bearer $token").post(body).build()).execute().use { it.code }
        }
    }
}
