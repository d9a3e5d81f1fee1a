/*
 * Runs the live class flows end to end in Robolectric through LiveClassActivity, against the stub
 * server, the realtime hub and LiveKit, from either the student's or the teacher's side. The
 * companion plays the other side directly: it logs in over HTTP, calls the class API, and connects
 * its own LiveKit Room and hub connection. That lets a test watch what the screen's actions reach.
 * bindMediaService makes a LiveClassMediaService instance the binding target before a screen
 * opens, so tests can read its state. Tests that start a session end it in finally, since class
 * 501 is started by two tests.
 */
package com.lorsadex.fezzeh

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorsadex.fezzeh.Utility.AppAuthSession
import com.lorsadex.fezzeh.Utility.LiveClassWebViewRouter
import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import io.reactivex.rxjava3.core.Single
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** The live class jobs through LiveClassActivity, against the stub server and the LiveKit stand-in. */
@RunWith(RobolectricTestRunner::class)
class LiveClassActivityTest {

    @Test
    fun studentTapsClassLinkWaitsAndJoinsWhenTeacherStarts() {
        // The WebView is hosted in a plain ComponentActivity, and the app's login runs before the
        // router is used.
        val page = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        AppTestSupport.login(page, "student1", "pass1", "40001")
        val web = WebView(page)
        page.setContentView(web)
        val router = LiveClassWebViewRouter(page) {}

        // A class that is not a live class: the Adobe navigation goes on.
        web.loadUrl(classUrl(399))
        var adobe = false
        // intercept claims the Adobe navigation in both cases, and the page is then asked by
        // script. The test answers that script by hand through the shadow's last evaluation
        // callback.
        assertTrue(router.intercept(web, "https://adobe-one.example/other") { adobe = true })
        // A null result means the page names no live class, so the router goes on with the Adobe
        // navigation callback.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        AppTestSupport.await({ adobe }, 20000)

        // The live class: the page's script names the course from its breadcrumb.
        web.loadUrl(classUrl(301))
        // The Adobe callback throws here, since a live class must not fall through to it.
        assertTrue(router.intercept(web, "https://adobe-one.example/calculus") { throw AssertionError("Adobe opened") })
        // evaluateJavascript returns a JSON string literal, so the object text is encoded once
        // more with Gson before it is passed in.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(Gson().toJson(
            "{\"pageUrl\":\"${classUrl(301)}\",\"courseUrl\":\"https://lms.example/course/view.php?id=12\"}"))
        var started: Intent? = null
        // The screen is started after work on another thread, so the looper is stepped until a
        // started intent is recorded, which is then kept.
        AppTestSupport.await({ shadowOf(page).nextStartedActivity?.also { started = it } != null }, 20000)
        assertEquals("https://lms.example/course/view.php?id=12", started!!.getStringExtra(LiveClassActivity.EXTRA_COURSE_URL))

        // The service binding is registered before the screen is built, so the screen's bind
        // reaches this instance.
        val service = bindMediaService()
        val screen = Robolectric.buildActivity(LiveClassActivity::class.java, started).setup()
        val room = screen.get()
        // With no session running, the screen shows the waiting dialog, while its title already
        // comes from the prepared class.
        AppTestSupport.await({ dialogTitle() == "منتظر شروع کلاس" }, 20000)
        assertEquals("Calculus 1", room.requireViewById<TextView>(R.id.live_class_title).text.toString())

        val teacher = token("ostad1", "ostad1")
        // A random startRequestId makes each start a new request, and the session id is kept so
        // finally can end it.
        val session = api(teacher, "startliveclasssession",
            "{\"liveClassId\":501,\"startRequestId\":\"${UUID.randomUUID()}\"}").get("liveClassSessionId").asLong
        try {
            // Once joined, the student appears in the user list under the seeded name. The
            // participant count and the closed waiting dialog confirm the join.
            AppTestSupport.await({ texts(room, R.id.live_class_user_list).any { it.startsWith("Ali Rezaei (شما)") } }, 30000)
            assertEquals("1 نفر", room.requireViewById<TextView>(R.id.live_class_participants).text.toString())
            assertFalse(ShadowDialog.getLatestDialog().isShowing)

            // Back asks for confirmation, and confirming the exit must finish the screen and leave
            // the media service disconnected.
            room.onBackPressedDispatcher.onBackPressed()
            clickDialog("بله، خارج می‌شوم")
            assertTrue(room.isFinishing)
            assertFalse(service.state().connected)
            screen.destroy()
        } finally {
            // Ending runs even after a failed assertion, so the next test that starts class 501
            // finds no session running.
            api(teacher, "endliveclasssession", "{\"liveClassSessionId\":$session}")
        }
    }

    @Test
    fun teacherStartsTheClassTurnsTheMicrophoneOnAndEndsItForAll() {
        val service = bindMediaService()
        // The microphone permission is granted before the screen opens, and the teacher's
        // microphone button must then be enabled.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The teacher has no admission id, so an empty one is passed.
        val screen = open("ostad1", "ostad1", "", 502)
        val room = screen.get()
        AppTestSupport.await({ texts(room, R.id.live_class_teacher_list).any { it.startsWith("Dr. Reza Ahmadi (شما)") } }, 30000)
        val microphone = room.requireViewById<View>(R.id.live_class_microphone)
        assertTrue(microphone.isEnabled)
        microphone.performClick()
        // The test waits until the button is selected and the service reports the microphone on,
        // both checked together.
        AppTestSupport.await({ microphone.isSelected && service.state().microphoneOn }, 10000)

        // For the teacher, back offers to end the class for all, and that choice asks once more
        // before ending.
        room.onBackPressedDispatcher.onBackPressed()
        clickDialog("پایان کلاس برای همه")
        clickDialog("بله، پایان کلاس")
        // After the end, the screen shows the class dialog and the service is disconnected. A
        // student who then joins 502 is told to wait for the teacher, which shows the session is
        // over on the server as well.
        AppTestSupport.await({ dialogTitle() == "کلاس برخط" }, 20000)
        assertFalse(service.state().connected)
        val join = api(token("student1", "pass1"), "joinliveclass", "{\"liveClassId\":502}")
        assertTrue(join.get("waitingForTeacher").asBoolean)

        // The screen finishes only after this dialog's return button is clicked.
        clickDialog("بازگشت")
        assertTrue(room.isFinishing)
        screen.destroy()
    }

    @Test
    fun teacherEndsTheClassForAllAndTheStudentsScreenEnds() {
        // Here the teacher starts the session before the student opens the screen, so the student
        // is expected to join without waiting.
        val teacher = token("ostad1", "ostad1")
        val session = api(teacher, "startliveclasssession",
            "{\"liveClassId\":501,\"startRequestId\":\"${UUID.randomUUID()}\"}").get("liveClassSessionId").asLong
        val service = bindMediaService()
        val screen = open("student1", "pass1", "40001", 501)
        val room = screen.get()
        try {
            AppTestSupport.await({ texts(room, R.id.live_class_user_list).any { it.startsWith("Ali Rezaei (شما)") } }, 30000)
            assertTrue(service.state().connected)

            // The teacher's other device ends the class for everyone, as its end button does.
            api(teacher, "endliveclasssession", "{\"liveClassSessionId\":$session}")
            // The dialog must carry the ended-for-all notice and must not offer the label that the
            // chat test finds after a user's own disconnect. The service must be disconnected and
            // must have stopped itself.
            AppTestSupport.await({
                dialogTitle() == "کلاس برخط" && texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("کلاس برای همهٔ اعضا پایان یافت.")
            }, 20000)
            assertFalse(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("بررسی دوبارهٔ کلاس"))
            assertFalse(service.state().connected)
            assertTrue(shadowOf(service).isStoppedBySelf)
            room.finish()
        } finally {
            // pause, stop and destroy run the screen's teardown even on failure. The second end
            // call must still answer 2xx, because api asserts it.
            screen.pause().stop().destroy()
            api(teacher, "endliveclasssession", "{\"liveClassSessionId\":$session}")
        }
    }

    @Test
    fun studentAndTeacherChatTheTeacherClosesUsersChatAndTheNoticeDisconnects() {
        val teacher = token("ostad1", "ostad1")
        val session = api(teacher, "startliveclasssession",
            "{\"liveClassId\":503,\"startRequestId\":\"${UUID.randomUUID()}\"}").get("liveClassSessionId").asLong
        // The teacher's own Room is joined with the connection from joinliveclass, so the student
        // can be checked as a remote participant.
        val teacherRoom = room(teacher, 503)
        val received = CopyOnWriteArrayList<String>()
        // The ClassMessage handler is added before the hub starts. received is a copy-on-write
        // list because hub callbacks and the test's reads can come from different threads.
        val hub = hub(teacher, 503, session) { it.on("ClassMessage", { m: JsonObject -> received += m.get("text").asString }, JsonObject::class.java) }
        try {
            val service = bindMediaService()
            val screen = open("student2", "pass2", "40002", 503)
            val room = screen.get()
            AppTestSupport.await({ texts(room, R.id.live_class_teacher_list).any { it.startsWith("Dr. Reza Ahmadi") } }, 30000)
            // The count includes the teacher's room and the student, and the teacher's room must
            // see the student under identity 1002.
            assertEquals("2 نفر", room.requireViewById<TextView>(R.id.live_class_participants).text.toString())
            assertTrue(teacherRoom.remoteParticipants.values.any { it.identity?.value == "1002" })

            room.requireViewById<TextView>(R.id.live_class_chat_input).text = "سلام استاد"
            room.requireViewById<View>(R.id.live_class_chat_send).performClick()
            // The student's text must reach the teacher's hub handler.
            AppTestSupport.await({ "سلام استاد" in received }, 15000)
            // Send takes a client message id, random here, and the text, and blockingGet waits for
            // the hub's reply.
            hub.invoke(JsonObject::class.java, "Send", UUID.randomUUID().toString(), "سلام، خوش آمدید").blockingGet()
            val list = room.requireViewById<RecyclerView>(R.id.live_class_chat_list)
            // The list must hold exactly two items, the student's message and the teacher's reply,
            // and the input must be empty after sending.
            AppTestSupport.await({ list.adapter!!.itemCount == 2 && texts(room, R.id.live_class_chat_list).contains("سلام، خوش آمدید") }, 15000)
            assertEquals("", room.requireViewById<TextView>(R.id.live_class_chat_input).text.toString())

            // Closing users' chat must hide the student's composer and show the notice text in its
            // place.
            hub.invoke(JsonObject::class.java, "SetUsersChatEnabled", false).blockingGet()
            AppTestSupport.await({ room.requireViewById<View>(R.id.live_class_chat_composer).visibility == View.GONE }, 15000)
            assertEquals("نوشتن پیام برای کاربران توسط استاد یا کارشناس بسته شده است.",
                room.requireViewById<TextView>(R.id.live_class_chat_notice).text.toString())

            // "Disconnect me" in the service's notice: the student has left and is not joined again.
            val stop = shadowOf(service).lastForegroundNotification.actions[0].actionIntent
            // The first action of the service's foreground notification is used here. Its
            // PendingIntent's saved intent is delivered straight to onStartCommand, as a tap on
            // that action would deliver it.
            service.onStartCommand(shadowOf(stop).savedIntent, 0, 2)
            AppTestSupport.await({ dialogTitle() == "کلاس برخط" }, 10000)
            // A hundred more steps, five seconds of looper time, give any rejoin the chance to
            // happen before the test asserts there was none.
            repeat(100) { AppTestSupport.step() }
            assertFalse(service.state().connected)
            // After the user's own disconnect, the dialog offers the label that the ended-for-all
            // test asserts is absent.
            assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("بررسی دوبارهٔ کلاس"))
            room.finish()
            screen.pause().stop().destroy()
        } finally {
            // The hub, the teacher's room and the session are closed even when an assertion fails.
            hub.stop().blockingAwait()
            teacherRoom.disconnect()
            api(teacher, "endliveclasssession", "{\"liveClassSessionId\":$session}")
        }
    }

    @Test
    fun teacherGivesAStudentTheMicrophoneFromTheParticipantMenu() {
        bindMediaService()
        // The teacher opens 504 first. The student then joins over the API with its own Room and a
        // hub that records every ClassRoster broadcast.
        val screen = open("ostad1", "ostad1", "", 504)
        val room = screen.get()
        AppTestSupport.await({ texts(room, R.id.live_class_teacher_list).any { it.startsWith("Dr. Reza Ahmadi") } }, 30000)
        val student = token("student3", "pass3")
        val session = api(student, "joinliveclass", "{\"liveClassId\":504}").get("liveClassSessionId").asLong
        val studentRoom = room(student, 504)
        val rosters = CopyOnWriteArrayList<JsonObject>()
        val hub = hub(student, 504, session) { it.on("ClassRoster", { r: JsonObject -> rosters += r }, JsonObject::class.java) }
        try {
            val users = room.requireViewById<LinearLayout>(R.id.live_class_user_list)
            // The single user row must be laid out with a height before a click can reach it.
            AppTestSupport.await({ users.childCount == 1 && users.getChildAt(0).height > 0 }, 30000)
            users.getChildAt(0).performClick()
            // The row's menu is a PopupWindow whose content is a ScrollView around a LinearLayout
            // of TextView items, and its first item grants the microphone.
            val menu = ((shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ScrollView).getChildAt(0) as LinearLayout)
            val give = menu.getChildAt(0) as TextView
            assertEquals("دادن دسترسی میکروفون", give.text.toString())
            give.performClick()
            // The grant must reach the student's hub as a roster in which identity 1003 has
            // microphoneAllowed set and permission revision 1.
            AppTestSupport.await({
                rosters.any { r -> r.getAsJsonArray("members").map { it.asJsonObject }.any {
                    it.get("identity").asString == "1003" && it.get("microphoneAllowed").asBoolean
                        && it.get("microphonePermissionRevision").asLong == 1L } }
            }, 15000)
        } finally {
            hub.stop().blockingAwait()
            studentRoom.disconnect()
            // A fresh teacher token is fetched here, because open does not return the token it
            // used.
            api(token("ostad1", "ostad1"), "endliveclasssession", "{\"liveClassSessionId\":$session}")
            screen.pause().stop().destroy()
        }
    }

    companion object {
        private val HTTP = OkHttpClient()

        /**
         * Builds the class page URL the router matches, from a page id such as 301.
         */
        fun classUrl(module: Int) = "https://lms.example/mod/adobeconnect/view.php?id=$module"

        /** The stub's login, as another device would do it; returns the token. */
        fun token(user: String, password: String): String {
            // SiteName is empty for this login. The reply is a JSON array, and the result field of
            // its first object holds the token.
            val body = "{\"UserName\":\"$user\",\"Password\":\"$password\",\"SiteName\":\"\"}"
            return (JsonParser.parseString(post("https://campus-server.example/api/ehrazlogin", null, body).second) as JsonArray)
                .get(0).asJsonObject.get("result").asString
        }

        fun api(token: String, path: String, json: String): JsonObject {
            val (code, body) = post("https://app.example/api/$path", token, json)
            // Any non-2xx fails with the path, code and body, and a successful body must parse as
            // a JSON object.
            assertTrue("$path: $code $body", code in 200..299)
            return JsonParser.parseString(body).asJsonObject
        }

        fun post(url: String, token: String?, json: String): Pair<Int, String> {
            val request = Request.Builder().url(url).post(json.toRequestBody("application/json".toMediaType()))
            if (token != null) request.header("Authorization", "Bearer $token")
            // use closes the response after the body is read. The code and body are returned
            // together so callers can check the status themselves.
            HTTP.newCall(request.build()).execute().use { return it.code to it.body!!.string() }
        }

        /** The user's own Room of the stand-in, with the connection that joinliveclass gives. */
        fun room(token: String, classId: Int): Room {
            // connection holds the room url and access token from joinliveclass. runBlocking waits
            // for connect to return, so the Room has connected by the time room returns.
            val connection = api(token, "joinliveclass", "{\"liveClassId\":$classId}").getAsJsonObject("connection")
            val room = LiveKit.create(RuntimeEnvironment.getApplication())
            runBlocking { room.connect(connection.get("url").asString, connection.get("token").asString) }
            return room
        }

        /** A hub connection of another member, joined to the session; listen adds its handlers first. */
        fun hub(token: String, classId: Int, session: Long, listen: (HubConnection) -> Unit): HubConnection {
            val hub = HubConnectionBuilder.create("https://app.example/liveClassRealtimeHub?clientType=android")
                .withAccessTokenProvider(Single.just(token)).build()
            // listen runs before start, so its handlers are registered before the connection
            // starts, and Join then adds this member to the class session.
            listen(hub)
            hub.start().blockingAwait()
            hub.invoke(JsonObject::class.java, "Join", classId, session, false, true).blockingGet()
            return hub
        }

        /** Android binds the app's service: here the stand-in binding hands over a real service's binder. */
        fun bindMediaService(): LiveClassMediaService {
            val app = RuntimeEnvironment.getApplication()
            // create runs the service's onCreate. Its binder is registered for bindService on the
            // service's component, so the screen and the test share one instance's state.
            val service = Robolectric.buildService(LiveClassMediaService::class.java).create().get()
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LiveClassMediaService::class.java), service.onBind(null))
            return service
        }

        /**
         * state is read through the LocalBinder that onBind returns, with the same null intent
         * used at registration.
         */
        fun LiveClassMediaService.state() = (onBind(null) as LiveClassMediaService.LocalBinder).state()

        /** Logs in through the app and opens the class screen as the router does, with prepareliveclass's reply. */
        fun open(user: String, password: String, admission: String, classId: Int): ActivityController<LiveClassActivity> {
            // Seed: class 50n has course page id 1(n+1) and class page id 30n.
            val login = Robolectric.buildActivity(ComponentActivity::class.java).setup()
            val token = AppTestSupport.login(login.get(), user, password, admission)
            login.destroy()
            // Worked through: class 501 gives course page id 12 and class page id 301, the URLs
            // the router flow in the first test uses.
            val course = "https://lms.example/course/view.php?id=${classId - 489}"
            val prepared = api(token, "prepareliveclass", "{\"courseUrl\":\"$course\",\"classUrl\":\"${classUrl(classId - 200)}\"}")
            val intent = Intent(RuntimeEnvironment.getApplication(), LiveClassActivity::class.java)
                .putExtra(LiveClassActivity.EXTRA_PREPARED, prepared.toString())
                .putExtra(LiveClassActivity.EXTRA_AUTH_GENERATION, AppAuthSession.generation())
            return Robolectric.buildActivity(LiveClassActivity::class.java, intent).setup()
        }

        fun texts(root: android.app.Activity, id: Int): List<String> = texts(root.requireViewById<View>(id))

        /**
         * Texts are collected depth-first in child order. Buttons are TextViews, so their labels
         * are included.
         */
        fun texts(view: View): List<String> = when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }

        /** The title of the shown flow dialog (its second text), or null when none is shown. */
        fun dialogTitle(): String? {
            // The latest dialog may already be dismissed, which gives null. The title is the
            // second text in tree order.
            val dialog = ShadowDialog.getLatestDialog() ?: return null
            return if (dialog.isShowing) texts(dialog.window!!.decorView).getOrNull(1) else null
        }

        fun clickDialog(label: String) {
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue("dialog shown for $label", dialog.isShowing)
            // Only a visible TextView whose text equals the label exactly can match, so a hidden
            // view with the same text is skipped.
            val button = find(dialog.window!!.decorView) { it is TextView && it.visibility == View.VISIBLE && it.text.toString() == label }
            assertTrue("no button $label in ${texts(dialog.window!!.decorView)}", button != null)
            button!!.performClick()
            // One step runs the work the click posted, such as the next dialog, before the caller
            // checks the result.
            AppTestSupport.step()
        }

        private fun find(view: View, test: (View) -> Boolean): View? {
            if (test(view)) return view
            // A pre-order search that returns the first matching view, checking a view before its
            // children.
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), test)?.let { return it }
            return null
        }
    }
}
