/*
 * Checks the live class rules: a local check of prepare replies, then runs against a server
 * reached through APIClient and the helpers imported from LiveClassActivityTest. The controllers
 * report to test Host objects that append event strings to thread-safe lists, and the test waits
 * on those lists with AppTestSupport.await. LiveClassEntryFlow runs with no real timer: its Host
 * keeps the scheduled Runnable and delay, and the test runs retries by hand. The roster test
 * starts a manager's session and ends it in a finally block.
 */
package com.lorsadex.fezzeh

import androidx.activity.ComponentActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorsadex.fezzeh.Interfaces.APIInterface
import com.lorsadex.fezzeh.LiveClassActivityTest.Companion.api
import com.lorsadex.fezzeh.LiveClassActivityTest.Companion.classUrl
import com.lorsadex.fezzeh.LiveClassActivityTest.Companion.hub
import com.lorsadex.fezzeh.LiveClassActivityTest.Companion.token
import com.lorsadex.fezzeh.Model.LiveClassChatMessage
import com.lorsadex.fezzeh.Model.LiveClassJoinResponse
import com.lorsadex.fezzeh.Model.LiveClassParticipant
import com.lorsadex.fezzeh.Model.LiveClassPrepareResponse
import com.lorsadex.fezzeh.Model.LiveClassResolveRequest
import com.lorsadex.fezzeh.Utility.APIClient
import com.lorsadex.fezzeh.Utility.AppAuthSession
import com.lorsadex.fezzeh.Utility.LiveClassAdmissionController
import com.lorsadex.fezzeh.Utility.LiveClassChatProtocol
import com.lorsadex.fezzeh.Utility.LiveClassEntryFlow
import com.lorsadex.fezzeh.Utility.LiveClassSessionController
import com.lorsadex.fezzeh.signaling.LiveClassRealtimeClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** The rules the live class jobs rest on: admission, session replies and retries, roster and chat. */
@RunWith(RobolectricTestRunner::class)
class LiveClassRulesTest {

    @Test
    fun admissionNeedsARegisteredMemberOfALiveClass() {
        // A reply that passes; each assertion below changes one field in a fresh copy, and valid()
        // returns what validPrepared says about the result.
        val good = """{"success":true,"useLiveClass":true,"registered":true,
            "liveClass":{"liveClassId":501,"title":"Calculus 1","academicYear":1404,"semester":1},
            "member":{"liveClassMemberId":9,"userId":1001,"fullName":"Ali","roleName":"Talabe","classRole":1}}"""
        // The empty change leaves the reply as it is, so it must pass.
        assertTrue(valid(good) {})
        // Only the class role is changed from 1 to 2, and that alone makes the reply fail.
        assertFalse(valid(good) { it.getAsJsonObject("member").addProperty("classRole", 2) })
        // A name made only of whitespace is refused, not just an empty one.
        assertFalse(valid(good) { it.getAsJsonObject("member").addProperty("fullName", " ") })
        // A user id of 0 counts as missing.
        assertFalse(valid(good) { it.getAsJsonObject("member").addProperty("userId", 0) })
        // Semester 1 passes and semester 3 fails.
        assertFalse(valid(good) { it.getAsJsonObject("liveClass").addProperty("semester", 3) })
        assertFalse(valid(good) { it.addProperty("registered", false) })
        // A reply without the flag at all is refused, not treated as true.
        assertFalse(valid(good) { it.remove("useLiveClass") })

        // Against the server: a student of another class gets its reason; an unknown class page stays on Adobe.
        login("student3", "pass3", "40003")
        val api = APIClient.getClient("https://api.portal.example/api/", RuntimeEnvironment.getApplication())
            .create(APIInterface::class.java)
        // Callbacks may come on another thread, so a copy-on-write list keeps the appends visible
        // to the polling test, in order of arrival.
        val events = CopyOnWriteArrayList<String>()
        val host = object : LiveClassAdmissionController.Host {
            // isCurrent is always true, so no reply is dropped as out of date.
            override fun isCurrent() = true
            override fun busy(busy: Boolean) {}
            override fun prepared(response: LiveClassPrepareResponse) { events += "prepared" }
            override fun unavailable() { events += "unavailable" }
            override fun error(message: String) { events += "error $message" }
        }
        // The first start pairs a course page with the URL of class 301.
        LiveClassAdmissionController(api, host)
            .start(LiveClassResolveRequest("https://lms.example/course/view.php?id=12", classUrl(301)))
        // Waiting for the first event before the second start fixes the order of the list checked
        // below.
        AppTestSupport.await({ events.size == 1 }, 20000)
        // Class 399 is used as both the course page and the class URL.
        LiveClassAdmissionController(api, host).start(LiveClassResolveRequest(classUrl(399), classUrl(399)))
        AppTestSupport.await({ events.size == 2 }, 20000)
        // The error callback's message is appended after "error ".
        assertEquals(listOf("error You are not registered in this class.", "unavailable"), events)
    }

    @Test
    fun sessionRepliesFollowTheServerAndTransientErrorsRetryThreeTimes() {
        // The staff login passes an empty admission value.
        val token = login("karmand1", "karmand1", "")
        // The raw reply from the api helper is parsed again through Gson into the model the
        // session controller takes.
        val prepared = Gson().fromJson(api(token, "prepareliveclass",
            "{\"courseUrl\":\"https://lms.example/course/view.php?id=16\",\"classUrl\":\"${classUrl(305)}\"}").toString(),
            LiveClassPrepareResponse::class.java)
        val events = CopyOnWriteArrayList<String>()
        val session = LiveClassSessionController(
            APIClient.getClient("https://app.example/api/", RuntimeEnvironment.getApplication()).create(APIInterface::class.java),
            prepared, object : LiveClassSessionController.Host {
                override fun isCurrent() = true
                override fun busy(value: Boolean) {}
                override fun disabled() { events += "disabled" }
                override fun waiting() { events += "waiting" }
                override fun waiting(liveClassSessionId: Long?) { events += "waiting $liveClassSessionId" }
                override fun ready(response: LiveClassJoinResponse) { events += "ready ${response.session.liveClassSessionId}" }
                override fun ended() { events += "ended" }
                override fun startAlreadyEnded() { events += "already ended" }
                override fun recoverySession(liveClassSessionId: Long) { events += "recovery $liveClassSessionId" }
                override fun started(liveClassSessionId: Long) { events += "started $liveClassSessionId" }
                override fun error(message: String, code: Int) { events += "error $code" }
                override fun error(message: String) { events += "error" }
            })
        // Counts the events, runs the action, waits up to 20 s for a new one and returns the
        // latest, which is the action's reply when each action adds one event.
        fun step(action: () -> Unit): String {
            val before = events.size
            action()
            AppTestSupport.await({ events.size > before }, 20000)
            return events.last()
        }
        val first = UUID.randomUUID().toString()
        // Joining with no session id before any start goes to the waiting overload that takes an
        // id, with null.
        assertEquals("waiting null", step { session.join(null) })
        val started = step { session.start(first) }
        // The session id is read back out of the "started <id>" event.
        val id = started.removePrefix("started ").toLong()
        // The same request again (its id in capitals) is the same session; another request gives way to it.
        assertEquals(started, step { session.start(first.uppercase()) })
        assertEquals("recovery $id", step { session.start(UUID.randomUUID().toString()) })
        // A join naming an id that is not the started one comes back through the two-argument
        // error with code 409.
        assertEquals("error 409", step { session.join(id + 1) })
        assertEquals("ready $id", step { session.join(id) })
        assertEquals("ended", step { session.end(id) })
        // After the end, the first request id no longer starts a session; it reports the session
        // as already ended.
        assertEquals("already ended", step { session.start(first) })

        // EntryFlow: codes 0, 408, 429 and 5xx retry after 2, 4 and 6 s, then wait for the user;
        // 409 does not retry; waiting polls every 3 s.
        val delays = mutableListOf<Long>()
        // Holds the last Runnable handed to later; cancelTimer clears it, so null means no timer
        // is pending.
        var task: Runnable? = null
        val flow = LiveClassEntryFlow(object : LiveClassEntryFlow.Host {
            override fun current() = true
            override fun manager() = false
            override fun canEnd() = false
            override fun request(action: LiveClassEntryFlow.Action) {}
            override fun leave() {}
            override fun cancelTimer() { task = null }
            // Records the delay and keeps the Runnable instead of scheduling it.
            override fun later(next: Runnable, delayMillis: Long) { delays += delayMillis; task = next }
            override fun show(t: String, m: String?, p: Boolean, a: String?, aa: Runnable?, b: String?, ba: Runnable?, c: String?, ca: Runnable?) {}
            override fun hide() {}
        })
        flow.begin(LiveClassEntryFlow.Action.JOIN)
        // Four 503 errors with each pending task run in between: the first three schedule 2000,
        // 4000 and 6000 ms, and the fourth schedules nothing, so only three delays are recorded.
        repeat(4) {
            flow.error("x", 503)
            task?.run()
        }
        assertEquals(listOf(2000L, 4000L, 6000L), delays)
        // A 409 leaves no timer pending, as the null task shows.
        flow.error("x", 409)
        assertNull(task)
        // Waiting without a session schedules the next poll 3000 ms later.
        flow.waiting(false)
        assertEquals(3000L, delays.last())
    }

    @Test
    fun aManagersRestartConfirmationHoldsTheRetryAndEachEndForAllPollsAgain() {
        var task: Runnable? = null
        val requests = mutableListOf<LiveClassEntryFlow.Action>()
        // Label to action for the dialog now shown; show rebuilds it and keeps only buttons with
        // both a label and an action.
        val buttons = mutableMapOf<String, Runnable>()
        val flow = LiveClassEntryFlow(object : LiveClassEntryFlow.Host {
            override fun current() = true
            override fun manager() = true
            override fun canEnd() = true
            override fun request(action: LiveClassEntryFlow.Action) { requests += action }
            override fun leave() {}
            override fun cancelTimer() { task = null }
            override fun later(next: Runnable, delayMillis: Long) { task = next }
            override fun show(t: String, m: String?, p: Boolean, a: String?, aa: Runnable?, b: String?, ba: Runnable?, c: String?, ca: Runnable?) {
                buttons.clear()
                for ((label, action) in listOf(a to aa, b to ba, c to ca)) if (label != null && action != null) buttons[label] = action
            }
            override fun hide() {}
        })
        // As manager, join then fail with 503, which schedules a retry and offers a restart
        // button.
        flow.begin(LiveClassEntryFlow.Action.JOIN)
        flow.error("x", 503)
        // No retry fires while the restart confirmation is open.
        buttons.getValue("پایان جلسهٔ قبلی و شروع دوباره").run()
        // Opening the confirmation cleared the pending retry.
        assertNull(task)
        buttons.getValue("بله، شروع دوباره").run()
        // Confirming the restart asks the host to END the old session first.
        assertEquals(LiveClassEntryFlow.Action.END, requests.last())
        // An end never confirmed stops after 60 polls; ending for all again polls anew.
        repeat(61) { flow.endingPending() }
        assertNull(task)
        // canEnd is true, so the exit dialog offers ending the class for all.
        flow.requestExit()
        buttons.getValue("پایان کلاس برای همه").run()
        buttons.getValue("بله، پایان کلاس").run()
        // One poll after confirming again schedules a timer, so the poll count started over.
        flow.endingPending()
        assertNotNull(task)
    }

    @Test
    fun rosterChatPolicyAndPermissionRevisionsAndChatLimits() {
        val manager = token("karmand1", "karmand1")
        // The manager starts a session on class 506 with a fresh request id; the client and hub
        // use this id, and finally ends it.
        val sessionId = api(manager, "startliveclasssession",
            "{\"liveClassId\":506,\"startRequestId\":\"${UUID.randomUUID()}\"}").get("liveClassSessionId").asLong
        // The student logs in after the manager's token is taken, and the realtime client is built
        // under this login.
        login("student3", "pass3", "40003")
        val sent = CopyOnWriteArrayList<String>()
        val client = LiveClassRealtimeClient(RuntimeEnvironment.getApplication(), 506, sessionId, AppAuthSession.generation(),
            object : LiveClassRealtimeClient.Listener {
                override fun rosterChanged(members: List<LiveClassParticipant>, writable: Boolean) {}
                override fun messageReceived(message: LiveClassChatMessage) {}
                override fun sendFinished(pendingId: String, success: Boolean) { sent += "$pendingId $success" }
            })
        val heard = CopyOnWriteArrayList<String>()
        // Declared outside try so finally can stop it only if it was created.
        var hub: com.microsoft.signalr.HubConnection? = null
        try {
            client.start()
            AppTestSupport.await({ client.isReady }, 20000)
            // The manager's hub collects the text of each ClassMessage it hears.
            hub = hub(manager, 506, sessionId) { it.on("ClassMessage", { m: JsonObject -> heard += m.get("text").asString }, JsonObject::class.java) }
            // Two members: the student's client and the manager's hub.
            AppTestSupport.await({ client.members().size == 2 }, 15000)

            // Chat limits: 1000 characters, a canonical (lower-case) UUID, one message in flight.
            assertFalse(client.sendMessage(UUID.randomUUID().toString(), "x".repeat(1001)))
            assertFalse(client.sendMessage(UUID.randomUUID().toString().uppercase(), "hello"))
            val id = UUID.randomUUID().toString()
            // The text heard below is trimmed, with CRLF turned into LF.
            assertTrue(client.sendMessage(id, "  سلام\r\nخوبید؟ "))
            // Refused while the first message has not finished sending.
            assertFalse(client.sendMessage(UUID.randomUUID().toString(), "again"))
            AppTestSupport.await({ "$id true" in sent && "سلام\nخوبید؟" in heard }, 15000)
            // A right-to-left override character makes the text invalid.
            assertNull(LiveClassChatProtocol.normalizeText("\u202Eabc"))
            // A high surrogate with no low surrogate after it makes the text invalid.
            assertNull(LiveClassChatProtocol.normalizeText("a\uD83D"))

            // The manager closes users' chat: the policy revision moves on and role 1 may not write.
            val before = client.members().size
            val closed = hub.invoke(JsonObject::class.java, "SetUsersChatEnabled", false).blockingGet()
            // The first policy change on this session yields revision 1.
            assertEquals(1L, closed.get("chatPolicyRevision").asLong)
            AppTestSupport.await({ !client.canWrite() && !client.usersCanChat() }, 15000)
            assertEquals("نوشتن پیام برای کاربران توسط استاد یا کارشناس بسته شده است.", client.unavailableMessage())
            assertFalse(client.sendMessage(UUID.randomUUID().toString(), "closed"))
            assertEquals(before, client.members().size)

            // Permission revisions: a change names the revision it saw, and a stale one is refused.
            val granted = hub.invoke(JsonObject::class.java, "SetUserMicrophone", "1003", true, 0L).blockingGet()
            // The revision returned here is above the one returned by the chat policy change.
            assertTrue(granted.get("revision").asLong > closed.get("revision").asLong)
            // The student sees its own member allowed to use the microphone at revision 1.
            AppTestSupport.await({ client.members().any { it.isLocal && it.isMicrophoneAllowed && it.microphonePermissionRevision == 1L } }, 15000)
            // Naming revision 0 after it moved to 1 is refused, and the blocking call throws.
            assertThrows(RuntimeException::class.java) {
                hub.invoke(JsonObject::class.java, "SetUserMicrophone", "1003", false, 0L).blockingGet()
            }
            // The same change from the student's own client returns false, even naming revision 1.
            assertFalse(client.setUserMicrophone("1003", false, 1L))
        } finally {
            // The client is closed and the hub stopped before the session is ended for all.
            client.close()
            hub?.stop()?.blockingAwait()
            api(manager, "endliveclasssession", "{\"liveClassSessionId\":$sessionId}")
        }
    }

    /**
     * Parses the sample, applies the change to the tree in place, then builds the model through
     * Gson so a missing field stays missing.
     */
    private fun valid(json: String, change: (JsonObject) -> Unit): Boolean {
        val o = JsonParser.parseString(json).asJsonObject
        change(o)
        return LiveClassAdmissionController.validPrepared(Gson().fromJson(o, LiveClassPrepareResponse::class.java))
    }

    /**
     * Builds a short-lived activity only to give AppTestSupport.login a screen, destroys it, then
     * returns the token.
     */
    private fun login(user: String, password: String, admission: String): String {
        val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val token = AppTestSupport.login(screen.get(), user, password, admission)
        screen.destroy()
        return token
    }
}
