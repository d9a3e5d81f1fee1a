/*
 * Drives the live class's media features end to end in three tests. Each starts a session of the
 * class through the API and opens LiveClassActivity for one side, while the other side acts
 * through a hub connection, HTTP calls or a LiveKit Room. Hub events heard by listen collect in a
 * shared list that await scans, and UI steps go through the companion's dialog, popup and
 * view-tree helpers. Each test ends its session in a finally block after stopping its hub and,
 * where one was opened, disconnecting its room. The companion also builds the test files: a white
 * PNG and an MP4 holding only the boxes up to its movie header.
 */
package com.lorsadex.fezzeh

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.SystemClock
import android.provider.OpenableColumns
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorsadex.fezzeh.LiveClassActivityTest.Companion.api
import com.lorsadex.fezzeh.LiveClassActivityTest.Companion.bindMediaService
import com.lorsadex.fezzeh.LiveClassActivityTest.Companion.clickDialog
import com.lorsadex.fezzeh.LiveClassActivityTest.Companion.hub
import com.lorsadex.fezzeh.LiveClassActivityTest.Companion.open
import com.lorsadex.fezzeh.LiveClassActivityTest.Companion.room
import com.lorsadex.fezzeh.LiveClassActivityTest.Companion.texts
import com.lorsadex.fezzeh.LiveClassActivityTest.Companion.token
import com.lorsadex.fezzeh.Utility.LiveClassPdfCanvas
import com.lorsadex.fezzeh.livekit.LiveClassScreenQuality
import com.microsoft.signalr.HubConnection
import io.livekit.android.room.Room
import io.livekit.android.room.participant.VideoTrackPublishOptions
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

/**
 * The live class's media jobs in class 505 between the employee karmand1 (a manager) and
 * student3, one of them in LiveClassActivity, the other a hub connection and a Room of the
 * stand-in. Pictures are decoded for real (native graphics); PdfRenderer has no Robolectric
 * implementation, so the pages drawn on are images, and the whiteboard PDF is checked as a file.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class LiveClassMediaTest {

    @Test
    fun teacherUploadsAnImageSharesAndDrawsOnItOpensTheWhiteboardRecordsAndDeletesTheImage() {
        // startAsTeacher starts the session through the API and returns the student's token
        // together with it.
        val (student, session) = startAsTeacher()
        // Hub handlers append to this list while await reads it, so it is a copy-on-write list.
        val events = CopyOnWriteArrayList<Pair<String, JsonObject>>()
        // The student hears every media event of the session through this hub connection.
        val hub = listen(student, session, events)
        try {
            val screen = open("karmand1", "karmand1", "", CLASS)
            val room = screen.get()
            // The teacher's own row in the employee list shows that the room has been joined.
            AppTestSupport.await({ texts(room, R.id.live_class_employee_list).any { it.startsWith("Sara Moradi (شما)") } }, 30000)

            // Upload: the share button's chooser, "PDF and picture", "picture", the system picker.
            upload(room, "board.png", png(400, 300), "پی دی اف و تصویر", "تصویر (JPG، PNG، WebP)")
            // The row menu's share item publishes a ClassPdf event, and the student hears it.
            fileMenu(room, "board.png", "اشتراک‌گذاری تصویر")
            val shared = await(events, "ClassPdf") { it.get("active").asBoolean }
            val image = shared.getAsJsonObject("file")
            assertEquals("board.png", image.get("originalFileName").asString)
            // The stored URL has the shape the url check accepts: this class's folder, 32
            // lowercase hex characters, then the extension.
            assertTrue(image.get("url").asString.matches(Regex("/upload/LiveClassFiles/$CLASS/[0-9a-f]{32}\\.png")))

            // Fullscreen with the ink dock: a pen stroke and the hand's pointer reach the student.
            val canvas = find(room.window.decorView) { it is LiveClassPdfCanvas } as LiveClassPdfCanvas
            AppTestSupport.await({ room.requireViewById<View>(R.id.live_class_screen_fullscreen).visibility == View.VISIBLE }, 20000)
            room.requireViewById<View>(R.id.live_class_screen_fullscreen).performClick()
            // The pen tool is looked up from the canvas's root view and is only clicked once it is
            // enabled.
            AppTestSupport.await({ canvas.width > 0 && canvas.isAttachedToWindow && tool(canvas, "قلم").isEnabled }, 20000)
            tool(canvas, "قلم").performClick()
            // The stroke runs from twenty pixels left of centre to twenty pixels right, and it
            // reaches the student as one stroke in ClassPdfInk.
            stroke(canvas, floatArrayOf(-20f, 20f))
            val ink = await(events, "ClassPdfInk") { it.getAsJsonArray("strokes").size() == 1 }
            assertEquals(image.get("liveClassFileId").asLong, ink.get("fileId").asLong)
            // With the whole-class pointer tool selected, the short stroke near the centre sends a
            // ClassPdfPointer with a non-null x.
            tool(canvas, "اشاره برای همهٔ کلاس").performClick()
            AppTestSupport.step()
            stroke(canvas, floatArrayOf(0f, 5f))
            val pointer = await(events, "ClassPdfPointer") { !it.get("x").isJsonNull }
            // The sender is the teacher's identity, the same 3002 that published() looks for.
            assertEquals("3002", pointer.get("sender").asString)
            // The exit button lives in the fullscreen dialog, which is the latest one shown.
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.live_class_fullscreen_exit)!!.performClick()
            AppTestSupport.step()

            // The whiteboard: the shared picture closes for everyone, a blank PDF is uploaded and shared.
            room.requireViewById<View>(R.id.live_class_screen_share).performClick()
            // The share button's chooser shows the whiteboard option once its dialog is showing.
            AppTestSupport.await({ buttons().contains("تخته سفید") }, 15000)
            button("تخته سفید")
            // await takes the first matching event, and the picture's earlier share was also
            // active; fileType 1, the PDF type, singles out the whiteboard.
            val board = await(events, "ClassPdf") { it.get("active").asBoolean && it.getAsJsonObject("file").get("fileType").asInt == 1 }
            // The whiteboard file is fetched without auth and must begin with the PDF magic.
            assertTrue(String(download(board.getAsJsonObject("file").get("url").asString).second!!).startsWith("%PDF-"))

            // Recording: started, then stopped after the confirmation; the class hears of both.
            room.requireViewById<View>(R.id.live_class_record).performClick()
            // The record button starts a recording, and the first ClassRecording with isRecording
            // true carries its id.
            val recording = await(events, "ClassRecording") { it.get("isRecording").asBoolean }
            AppTestSupport.step()
            // A second click asks for confirmation before stopping.
            room.requireViewById<View>(R.id.live_class_record).performClick()
            clickDialog("بله، توقف ضبط")
            // State 5 is the saved state, and the id must match the one started.
            val saved = await(events, "ClassRecording") { it.get("state").asInt == 5 }
            assertEquals(recording.get("liveClassRecordingId").asLong, saved.get("liveClassRecordingId").asLong)

            // Delete: the picture, no longer shared, leaves the list and the server.
            fileMenu(room, "board.png", "حذف فایل")
            // The delete needs the dialog's confirmation; the picture is no longer shared, because
            // the whiteboard replaced it.
            clickDialog("حذف دائمی")
            // The row is gone once no view's content description names the file, and the stored
            // URL then answers 404.
            AppTestSupport.await({ find(room.window.decorView) { it.contentDescription?.contains("board.png") == true } == null }, 15000)
            assertEquals(404, download(image.get("url").asString).first)
            // The activity is finished and its controller driven through pause, stop and destroy
            // before the session ends.
            room.finish()
            screen.pause().stop().destroy()
        } finally {
            // Runs whether or not the test passed: the listener stops first, then the session is
            // ended.
            hub.stop().blockingAwait()
            api(token("karmand1", "karmand1"), "endliveclasssession", "{\"liveClassSessionId\":$session}")
        }
    }

    @Test
    fun teacherPlaysAVideoForTheClassThenSharesTheScreenThenTheCamera() {
        val (student, session) = startAsTeacher()
        val events = CopyOnWriteArrayList<Pair<String, JsonObject>>()
        val hub = listen(student, session, events)
        // A LiveKit Room joined as the student, used to see what the teacher and the server's
        // worker publish.
        val studentRoom = room(student, CLASS)
        // Adds one front-facing camera, id 1, to the shadow camera manager, so the camera button
        // has a device to open.
        val cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
        shadowOf(cameras).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics().also {
            Shadow.extract<ShadowCameraCharacteristics>(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        })
        try {
            val screen = open("karmand1", "karmand1", "", CLASS)
            val room = screen.get()
            AppTestSupport.await({ texts(room, R.id.live_class_employee_list).any { it.startsWith("Sara Moradi (شما)") } }, 30000)

            // The video plays for the class: the server's worker joins the room as file_<id> with it, and leaves when it stops.
            upload(room, "lesson.mp4", mp4(90), "فیلم")
            fileMenu(room, "lesson.mp4", "پخش فیلم برای کلاس")
            // mp4(90) holds a 90-second header, so the server reports 90 × 1000 = 90000 ms.
            val playing = await(events, "ClassPlayback") { it.get("active").asBoolean }
            assertEquals(90000, playing.get("durationMs").asLong)
            // The worker's participant identity is file_ followed by the file id.
            val file = "file_" + playing.get("fileId").asLong
            AppTestSupport.await({ studentRoom.remoteParticipants.keys.any { it.value == file } }, 15000)
            // The playback overlay is found by its content description, and its stop control ends
            // the playback for everyone.
            val overlay = find(room.window.decorView) { it.contentDescription == "نمایش یا پنهان‌کردن کنترل پخش" }!!
            AppTestSupport.await({ overlay.visibility == View.VISIBLE && room.requireViewById<View>(R.id.live_class_screen_fullscreen).isEnabled }, 15000)
            find(overlay) { it.contentDescription == "پایان پخش فایل برای همهٔ کلاس" }!!.performClick()
            await(events, "ClassPlayback") { !it.get("active").asBoolean }
            // Stopping sends an inactive ClassPlayback, then the overlay hides and the worker
            // leaves the room.
            AppTestSupport.await({ overlay.visibility == View.GONE && studentRoom.remoteParticipants.keys.none { it.value == file } }, 15000)

            // The screen: the chooser's first option, the capture consent, then the student's room has it.
            room.requireViewById<View>(R.id.live_class_screen_share).performClick()
            AppTestSupport.await({ buttons().contains("اشتراک‌گذاری صفحه") }, 15000)
            button("اشتراک‌گذاری صفحه")
            // Screen capture goes through the system consent activity; answering RESULT_OK with an
            // empty intent grants it.
            val consent = shadowOf(room).nextStartedActivityForResult
            shadowOf(room).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
            // The student's room then sees the teacher's unmuted screen-share track named
            // class-screen.
            AppTestSupport.await({ published(studentRoom, Track.Source.SCREEN_SHARE) == "class-screen" }, 15000)
            val camera = room.requireViewById<View>(R.id.live_class_camera)
            // The camera button is disabled while the screen is shared and enabled again after the
            // share stops.
            assertFalse(camera.isEnabled)
            room.requireViewById<View>(R.id.live_class_screen_share).performClick()
            AppTestSupport.await({ buttons().contains("توقف اشتراک‌گذاری صفحه") }, 15000)
            button("توقف اشتراک‌گذاری صفحه")
            AppTestSupport.await({ published(studentRoom, Track.Source.SCREEN_SHARE) == null && camera.isEnabled }, 15000)

            // The camera: a private preview first (its tile and controls), shared on request.
            camera.performClick()
            // The first camera click opens a private preview, marked by its tile text, and
            // publishes nothing.
            AppTestSupport.await({ texts(room, R.id.live_class_screen_container).any { it.endsWith("پیش\u200cنمایش خصوصی") } }, 15000)
            assertTrue(published(studentRoom, Track.Source.CAMERA) == null)
            // The preview tile's share control publishes the camera once the control is enabled.
            val share = find(room.requireViewById(R.id.live_class_screen_container)) { it is TextView && it.text.toString() == "به اشتراک‌گذاری" }!!
            AppTestSupport.await({ share.isEnabled }, 15000)
            share.performClick()
            AppTestSupport.await({ published(studentRoom, Track.Source.CAMERA) == "class-camera" }, 15000)
            room.finish()
            screen.pause().stop().destroy()
        } finally {
            hub.stop().blockingAwait()
            studentRoom.disconnect()
            api(token("karmand1", "karmand1"), "endliveclasssession", "{\"liveClassSessionId\":$session}")
        }
    }

    @Test
    fun studentSeesTheSharedPageWithItsInkThePlaybackTheScreenAndTheRecording() {
        // Here the student opens the activity, while the teacher acts through the hub, HTTP and
        // its own Room.
        val (_, session) = startAsTeacher()
        val teacher = token("karmand1", "karmand1")
        // The teacher's hub; its events are collected but never read.
        val hub = listen(teacher, session, CopyOnWriteArrayList())
        val teacherRoom = room(teacher, CLASS)
        try {
            // The student's side passes a third argument to open, where the teacher's side passes
            // an empty string.
            val screen = open("student3", "pass3", "40003", CLASS)
            val room = screen.get()
            AppTestSupport.await({ texts(room, R.id.live_class_employee_list).any { it.startsWith("Sara Moradi") } }, 30000)
            val record = room.requireViewById<View>(R.id.live_class_record)
            // A recording started from the API makes the record view visible to the student.
            val recording = recordingCall(teacher, session, "start", "\"startRequestId\":\"${UUID.randomUUID()}\"")
            AppTestSupport.await({ record.visibility == View.VISIBLE }, 15000)

            // The page: the teacher shares a picture and draws a red line across its middle.
            val slide = uploadAs(teacher, "slide.png", png(400, 300)).get("liveClassFileId").asLong
            val pdf = hub.invoke(JsonObject::class.java, "GetPdf").blockingGet()
            // Shares page 0 of the picture at the revision read just before.
            val set = hub.invoke(JsonObject::class.java, "SetPdf", slide, 0, pdf.get("revision").asLong, UUID.randomUUID().toString()).blockingGet()
            assertTrue(set.toString(), set.get("success").asBoolean)
            val canvas = find(room.window.decorView) { it is LiveClassPdfCanvas } as LiveClassPdfCanvas
            // The canvas shows the page with no red pixels yet, so the count below measures only
            // the ink.
            AppTestSupport.await({ canvas.isShown && canvas.width > 0 && red(canvas) == 0 }, 20000)
            val line = "{\"kind\":\"add\",\"stroke\":{\"id\":\"${UUID.randomUUID()}\",\"color\":\"#D32F2F\",\"width\":0.02,\"points\":[0.1,0.5,0.9,0.5]}}"
            val drawn = hub.invoke(JsonObject::class.java, "SetPdfInk", slide, 0, 0L, UUID.randomUUID().toString(), line).blockingGet()
            assertTrue(drawn.toString(), drawn.get("success").asBoolean)
            // More than a third of the middle row's pixels must turn red.
            AppTestSupport.await({ red(canvas) > canvas.width / 3 }, 20000)

            // The playback: the worker's video shows inline under the class's playback overlay.
            val video = uploadAs(teacher, "talk.mp4", mp4(30)).get("liveClassFileId").asLong
            // StartPlayback needs the generation and revision of the idle state just read.
            val playback = hub.invoke(JsonObject::class.java, "GetPlayback").blockingGet()
            val start = hub.invoke(JsonObject::class.java, "StartPlayback", video, playback.get("generation").asString,
                playback.get("revision").asLong, UUID.randomUUID().toString()).blockingGet()
            assertTrue(start.toString(), start.get("success").asBoolean)
            val file = "file_$video"
            AppTestSupport.await({ teacherRoom.remoteParticipants.keys.any { it.value == file } }, 15000)
            val overlay = find(room.window.decorView) { it.contentDescription == "نمایش یا پنهان‌کردن کنترل پخش" }!!
            // The overlay shows the file's name while the worker plays it.
            AppTestSupport.await({ overlay.visibility == View.VISIBLE && texts(overlay).contains("talk.mp4") }, 15000)
            val state = start.getAsJsonObject("state")
            // Stopping uses the generation and revision from the start reply.
            hub.invoke(JsonObject::class.java, "StopPlayback", state.get("generation").asString, state.get("revision").asLong,
                UUID.randomUUID().toString()).blockingGet()
            AppTestSupport.await({ overlay.visibility == View.GONE && teacherRoom.remoteParticipants.keys.none { it.value == file } }, 15000)

            // The screen, shared as the app shares it, once the page is closed: inline behind the
            // loading layer, then fullscreen, where 720p is asked for and arrives.
            val closed = hub.invoke(JsonObject::class.java, "SetPdf", 0L, 0, set.getAsJsonObject("state").get("revision").asLong,
                UUID.randomUUID().toString()).blockingGet()
            // File id 0 closes the page, sent with the revision from SetPdf's reply; the canvas
            // then hides.
            assertTrue(closed.toString(), closed.get("success").asBoolean)
            AppTestSupport.await({ !canvas.isShown }, 15000)
            // Capture at 1280x720, and the same parameters give the simulcast layers, so the track
            // is published the way the app shares its screen.
            val capture = LiveClassScreenQuality.capture(1280, 720)
            runBlocking {
                teacherRoom.localParticipant.publishVideoTrack(
                    teacherRoom.localParticipant.createVideoTrack("class-screen", LocalVideoTrackOptions(isScreencast = true, captureParams = capture)),
                    VideoTrackPublishOptions(name = "class-screen", source = Track.Source.SCREEN_SHARE,
                        simulcastLayers = LiveClassScreenQuality.layers(capture)))
            }
            // The inline expand button becomes usable once the screen track is shown.
            val expand = room.requireViewById<View>(R.id.live_class_screen_fullscreen)
            AppTestSupport.await({ expand.isShown && expand.isEnabled }, 15000)
            // The loading layer goes once the renderer shows the first frame.
            val loading = room.requireViewById<View>(R.id.live_class_screen_container)
                .findViewById<View>(R.id.live_class_screen_loading_text)!!.parent as View
            // The loading layer is the text's parent view, which goes once the first frame
            // renders.
            AppTestSupport.await({ loading.visibility == View.GONE }, 15000)
            expand.performClick()
            AppTestSupport.step()
            val fullscreen = ShadowDialog.getLatestDialog()
            assertTrue(fullscreen.isShowing)
            fullscreen.findViewById<View>(R.id.live_class_fullscreen_quality)!!.performClick()
            AppTestSupport.step()
            val quality = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
            // Row 1 of the quality menu asks for 720p, which matches the capture's short edge.
            quality.listView.performItemClick(quality.listView.getChildAt(1), 1, 1)
            AppTestSupport.step()
            // The changing status appears right away, then the applied one; the slow-connection
            // warning must not appear.
            assertTrue(texts(fullscreen.window!!.decorView).contains("در حال تغییر کیفیت تصویر…"))
            AppTestSupport.await({ texts(fullscreen.window!!.decorView).contains("کیفیت 720p اعمال شد.") }, 15000)
            val fullscreenLoading = fullscreen.findViewById<View>(R.id.live_class_screen_loading_text)!!
            AppTestSupport.await({ (fullscreenLoading.parent as View).visibility == View.GONE }, 15000)
            assertFalse(texts(fullscreen.window!!.decorView).contains("دریافت تصویر طول کشیده است؛ اتصال را بررسی کنید."))
            fullscreen.findViewById<View>(R.id.live_class_fullscreen_exit)!!.performClick()
            AppTestSupport.step()
            assertFalse(fullscreen.isShowing)

            // Stopping the recording through the API hides the student's record view again.
            recordingCall(teacher, session, "stop", "\"liveClassRecordingId\":${recording.get("liveClassRecordingId").asLong}")
            AppTestSupport.await({ record.visibility == View.GONE }, 15000)
            room.finish()
            screen.pause().stop().destroy()
        } finally {
            hub.stop().blockingAwait()
            teacherRoom.disconnect()
            api(teacher, "endliveclasssession", "{\"liveClassSessionId\":$session}")
        }
    }

    companion object {
        /**
         * The class every test uses; server paths and payloads embed it.
         */
        const val CLASS = 505

        /** The recording call of class 505's session, as the teacher's other device makes it; its recording. */
        fun recordingCall(token: String, session: Long, call: String, extra: String): JsonObject =
            api(token, "${call}liveclassrecording", "{\"liveClassId\":$CLASS,\"liveClassSessionId\":$session,$extra,\"recordingMode\":1}")
                .getAsJsonObject("recording")

        /** How many pixels of the canvas's middle row are drawn red. */
        fun red(view: View): Int {
            // Draws the view into an ARGB bitmap and samples only its middle row.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            return (0 until view.width).count {
                val pixel = bitmap.getPixel(it, view.height / 2)
                // A pixel counts when its red channel is over 180 and its green under 100, which
                // leaves the white page out.
                android.graphics.Color.red(pixel) > 180 && android.graphics.Color.green(pixel) < 100
            }
        }
        /**
         * The shared client for downloads and uploads.
         */
        private val HTTP = OkHttpClient()

        /** Grants the permissions and binds the media service; returns student3's token. */
        fun prepare(): String {
            // Audio and camera permissions are granted before the activity needs them.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
            bindMediaService()
            return token("student3", "pass3")
        }

        /** The student's token and the session the teacher's screen will start (the app starts it). */
        fun startAsTeacher(): Pair<String, Long> {
            // prepare grants permissions and binds the media service before the session exists.
            val student = prepare()
            val teacher = token("karmand1", "karmand1")
            val session = api(teacher, "startliveclasssession",
                "{\"liveClassId\":$CLASS,\"startRequestId\":\"${UUID.randomUUID()}\"}").get("liveClassSessionId").asLong
            return student to session
        }

        /** A hub connection joined to the session that keeps every media event it hears. */
        fun listen(token: String, session: Long, events: MutableList<Pair<String, JsonObject>>): HubConnection =
            hub(token, CLASS, session) { hub ->
                for (name in listOf("ClassPdf", "ClassPdfInk", "ClassPdfPointer", "ClassPlayback", "ClassRecording")) {
                    // Each of the five event names appends (name, payload), and other hub messages
                    // are not kept.
                    hub.on(name, { value: JsonObject -> events += name to value }, JsonObject::class.java)
                }
            }

        /**
         * Polls for up to 20 s for the first event of that name that passes test, in arrival
         * order, and returns the payload captured when the poll matched.
         */
        fun await(events: List<Pair<String, JsonObject>>, name: String, test: (JsonObject) -> Boolean): JsonObject {
            var found: JsonObject? = null
            AppTestSupport.await({ events.firstOrNull { it.first == name && test(it.second) }?.also { found = it.second } != null }, 20000)
            return found!!
        }

        /** Picks a file through the share chooser and the system picker, and waits for its new row. */
        fun upload(room: Activity, name: String, bytes: ByteArray, vararg choices: String) {
            // A content URI whose cursor gives a display name and size, as the picker's result
            // would.
            val uri = Uri.parse("content://test.files/$name")
            val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
            resolver.setCursor(uri, RoboCursor().apply {
                setColumnNames(listOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
                setResults(arrayOf(arrayOf<Any>(name, bytes.size.toLong())))
            })
            // Each open of the URI gets a fresh stream of the same bytes.
            resolver.registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
            // Counts the views showing the name, so even a file name already listed is detected by
            // the count rising.
            val rows = { texts(room.window.decorView).count { it == name } }
            val before = rows()
            room.requireViewById<View>(R.id.live_class_screen_share).performClick()
            // Each chooser label is awaited in the latest dialog and clicked in the order given.
            for (choice in choices) {
                AppTestSupport.await({ buttons().contains(choice) }, 15000)
                button(choice)
            }
            // The picker must be an ACTION_OPEN_DOCUMENT request, and its result delivers the URI.
            val picker = shadowOf(room).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            shadowOf(room).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
            AppTestSupport.await({ rows() > before }, 20000)
        }

        /** Opens a file row's menu and taps one of its items. */
        fun fileMenu(room: Activity, name: String, item: String) {
            // The row is matched by a content description containing the file name; its click
            // opens a popup whose ScrollView holds a LinearLayout of item views.
            find(room.window.decorView) { it.contentDescription?.contains(name) == true }!!.performClick()
            val menu = (shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ScrollView).getChildAt(0) as LinearLayout
            (0 until menu.childCount).map { menu.getChildAt(it) }.first { it is TextView && it.text.toString() == item }.performClick()
            AppTestSupport.step()
        }

        fun buttons(): List<String> {
            // Returns an empty list when no dialog exists or the latest one is hidden, so awaits
            // on labels keep polling.
            val dialog = ShadowDialog.getLatestDialog() ?: return emptyList()
            return if (dialog.isShowing) texts(dialog.window!!.decorView) else emptyList()
        }

        fun button(label: String) {
            // Clicks the TextView with exactly that label in the latest dialog, then lets the main
            // thread run.
            find(ShadowDialog.getLatestDialog().window!!.decorView) { it is TextView && it.text.toString() == label }!!.performClick()
            AppTestSupport.step()
        }

        /**
         * Searches from the canvas's root view, so tools outside the canvas itself are found too.
         */
        fun tool(canvas: View, label: String): View =
            find(canvas.rootView) { it.contentDescription?.toString() == label }!!

        /** A one-finger stroke across the canvas's centre, from dx[0] to dx[1] pixels off it. */
        fun stroke(view: View, dx: FloatArray) {
            // Worked example: dx = [-20, 20] gives DOWN at centre - 20, MOVEs at -10, 0, 10 and 20
            // every 20 ms, and UP at +20 after 100 ms.
            val x = view.width / 2f
            val y = view.height / 2f
            val start = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x + dx[0], y, 0))
            for (step in 1..4) {
                view.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 20, MotionEvent.ACTION_MOVE,
                    x + dx[0] + (dx[1] - dx[0]) * step / 4, y, 0))
            }
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + 100, MotionEvent.ACTION_UP, x + dx[1], y, 0))
            AppTestSupport.step()
        }

        /**
         * Depth-first, with a parent checked before its children, so the first match in view order
         * wins, the root included.
         */
        fun find(view: View, test: (View) -> Boolean): View? {
            if (test(view)) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), test)?.let { return it }
            return null
        }

        /** GET of a stored file (no auth, as the app's viewer does): status and body. */
        fun download(path: String): Pair<Int, ByteArray?> =
            HTTP.newCall(Request.Builder().url("https://backend.example$path").build()).execute().use {
                // The body is read only on success; other responses return their code with null.
                it.code to (if (it.isSuccessful) it.body!!.bytes() else null)
            }

        fun png(width: Int, height: Int): ByteArray {
            // An RGB image filled white, so no pixel of the page counts as red.
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            val graphics = image.createGraphics()
            graphics.color = java.awt.Color.WHITE
            graphics.fillRect(0, 0, width, height)
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }

        /** An MP4's boxes up to its movie header: what the server reads the length from. */
        fun mp4(seconds: Int): ByteArray = ByteBuffer.allocate(16 + 8 + 108)
            .putInt(16).put("ftypisom".toByteArray()).putInt(0x200)
            .putInt(116).put("moov".toByteArray())
            .putInt(108).put("mvhd".toByteArray()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000)
            .array()

        /** The name of the teacher's (3002) publication of that source in the room, or null. */
        fun published(room: Room, source: Track.Source): String? =
            room.remoteParticipants.values.firstOrNull { it.identity?.value == "3002" }
                ?.getTrackPublication(source)?.takeUnless { it.muted }?.name

        /** Multipart upload of a file to the class, as the teacher's other device would. */
        fun uploadAs(token: String, name: String, bytes: ByteArray): JsonObject {
            // The same multipart form as a picker upload, sent straight to the files host with the
            // bearer token.
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", name, bytes.toRequestBody("application/octet-stream".toMediaType())).build()
            val request = Request.Builder().url("https://files.example/api/uploadliveclassfile?liveClassId=$CLASS")
                .header("Authorization", "Bearer $token").post(body).build()
            HTTP.newCall(request).execute().use {
                val text = it.body!!.string()
                // A failed upload fails the test with its status and body in the message.
                assertTrue("upload $name: ${it.code} $text", it.isSuccessful)
                // Returns only the reply's file object, which holds liveClassFileId, fileType,
                // originalFileName and the stored url.
                return JsonParser.parseString(text).asJsonObject.getAsJsonObject("file")
            }
        }
    }
}
