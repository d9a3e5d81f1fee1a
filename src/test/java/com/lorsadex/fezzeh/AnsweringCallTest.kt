/*
 * Drives the app's online answering call end to end under Robolectric against stub servers. Each
 * test logs a student in through AppTestSupport, while the Support helper uses its own hub
 * connection to invite, command and read the call's state. Assertions follow what the app
 * produces: the invitation dialog and vibrator, notifications, the foreground AnsweringCallService
 * and its audio routes, and the command records the stub keeps. Calls are started as the
 * invitation's accept starts them, and the service is then built from the next started intent, as
 * Android would build it. Waits go through AppTestSupport.await with timeouts in milliseconds.
 */
package com.lorsadex.fezzeh

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Looper
import android.os.VibratorManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorsadex.fezzeh.Utility.AnsweringRecordingPlayer
import com.lorsadex.fezzeh.Utility.AppAuthSession
import com.lorsadex.fezzeh.Utility.RealtimeConnectionNotice
import com.microsoft.signalr.HubConnectionBuilder
import com.twilio.audioswitch.AudioDevice
import com.microsoft.signalr.HubConnectionState
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import io.livekit.android.room.RoomServer
import io.livekit.android.room.track.Track
import io.reactivex.rxjava3.core.Single
import java.lang.ref.WeakReference
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer

/** The answering voice call against the stub server; support is a second hub connection and a second Room. */
@RunWith(RobolectricTestRunner::class)
class AnsweringCallTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * RealtimeConnectionNotice follows the activities of the first Application only (one per
     * process on Android); each test here has its own, so it is registered again.
     */
    @Before
    fun followThisTestsActivities() {
        // Both fields are static, so set(null, value) writes the class-wide value. The names must
        // match the private fields exactly, or getDeclaredField throws NoSuchFieldException.
        for ((name, value) in listOf("application" to null, "resumed" to WeakReference<Activity>(null))) {
            RealtimeConnectionNotice::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        RealtimeConnectionNotice.init(app)
    }

    @Test
    fun invitedUserAcceptsJoinsWithMicrophoneAndHangUpEndsTheCallOnBothSides() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Login waits until AppAuthSession is no longer clearing, so the new session is not
        // cleared out from under it.
        AppTestSupport.await({ !AppAuthSession.isClearing() }, 10000)
        AppTestSupport.login(main.get(), "student3", "pass3", "40003")
        // The invitations below reach the user through this hub, so it must be connected before
        // support sends any.
        AppTestSupport.await({ MainActivity.getAnsweringHub()?.state() == HubConnectionState.CONNECTED }, 20000)
        // In vibrate mode the ringing shows up on the shadow vibrator, which the assertions check.
        app.getSystemService(AudioManager::class.java)!!.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        val support = Support()
        // Support ends a first call before it is answered: the ringing stops.
        val missed = support.invite(7101, 1003, 6101)
        AppTestSupport.await({ ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }, 10000)
        assertTrue(vibrator.isVibrating)
        val first = ShadowAlertDialog.getLatestAlertDialog()
        // The call is ended with reason "support" before it is answered, so the first dialog has
        // to close and the vibration has to stop.
        support.command(7101, "endCall", missed["sessionKey"].asString, missed["callKey"].asString, "support")
        AppTestSupport.await({ !first.isShowing && !vibrator.isVibrating }, 10000)

        val invite = support.invite(7101, 1003, 6101)
        // The second invitation is recognised as a new dialog object that is different from the
        // first and showing.
        AppTestSupport.await({ ShadowAlertDialog.getLatestAlertDialog().let { it != first && it.isShowing } }, 10000)
        assertTrue(vibrator.isVibrating)
        // The button is found by its content description. The vibration is checked right after the
        // click, so accepting stops it synchronously.
        click(ShadowAlertDialog.getLatestAlertDialog(), "پذیرش تماس")
        assertFalse(vibrator.isVibrating)
        val service = startedService()
        // Support joins the same room with a token of its own. The user counts as in the call once
        // participant "1003" publishes a microphone track.
        val room = support.join(7101, invite)
        AppTestSupport.await({ room.remoteParticipants.values.any { it.identity?.value == "1003" && it.getTrackPublication(Track.Source.MICROPHONE) != null } }, 20000)
        // The stub's call state is read through support's "state" command. The test expects 3
        // while both sides are in and 4 after the hang-up.
        assertEquals(3, support.call(7101)["state"].asInt)

        val notification = shadowOf(service.get()).lastForegroundNotification
        // The notification opens the question for the source 6101, not for the register 7101.
        assertEquals(6101, shadowOf(notification.contentIntent).savedIntent.getIntExtra("AnsweringRegisterId", 0))
        // The first action's intent is delivered to the same service as a second start command
        // with startId 2. That is how it hangs up.
        service.withIntent(shadowOf(notification.actions[0].actionIntent).savedIntent).startCommand(0, 2)
        // The wait needs three things: support's room has emptied, the OnlineAnsweringChanged
        // event for 7101 has reached support.changed, and the call state is 4.
        AppTestSupport.await({ room.remoteParticipants.isEmpty() && 7101 in support.changed && support.call(7101)["state"].asInt == 4 }, 20000)
        assertEquals("hangup", support.call(7101)["reason"].asString)
        AppTestSupport.await({ shadowOf(service.get()).isStoppedBySelf }, 10000)
        // Support's room and the activity are torn down so that nothing carries over into the next
        // test.
        room.disconnect()
        main.get().finish()
        main.pause().stop().destroy()
    }

    @Test
    fun inviteWithNoScreenShownPostsTheSupportReadyNotification() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        AppTestSupport.await({ !AppAuthSession.isClearing() }, 10000)
        AppTestSupport.login(main.get(), "student2", "pass2", "40002")
        AppTestSupport.await({ MainActivity.getAnsweringHub()?.state() == HubConnectionState.CONNECTED }, 20000)
        // Pausing and stopping leaves no screen shown, so the invitation is expected as
        // notification 9001 and not as a dialog.
        main.pause().stop()
        Support().invite(7501, 1002, 6501)

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        AppTestSupport.await({ notifications.getNotification(9001) != null }, 10000)
        val open = shadowOf(notifications.getNotification(9001).contentIntent).savedIntent
        assertEquals(AnsweringUserQuestionActivity::class.java.name, open.component!!.className)
        assertEquals(6501, open.getIntExtra("AnsweringRegisterId", 0))
        // The 1 matches the last argument that Support.invite sends.
        assertEquals(1, open.getIntExtra("DepartmentId", 0))
        main.get().finish()
        main.destroy()
    }

    @Test
    fun recordingOfAnEndedCallPlaysInTheQuestionDetail() {
        // A bare Activity is enough to log in. The returned token is used to create an answered
        // question for this user.
        val token = AppTestSupport.login(Robolectric.buildActivity(Activity::class.java).setup().get(), "student3", "pass3", "40003")
        val question = AnsweringUserQuestionActivityTest.answeredQuestion(token, false)
        val support = Support()
        // The register is derived as question + 5000 and the source is the question itself. The
        // call is then ended at once with reason "hangup".
        val invite = support.invite(question + 5000, 1003, question)
        support.command(question + 5000, "endCall", invite["sessionKey"].asString, invite["callKey"].asString, "hangup")
        // Every media source reports a duration of 2000 ms and no preparation delay, so playback
        // can start under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }

        val detail = Robolectric.buildActivity(AnsweringUserQuestionActivity::class.java, Intent()
            .putExtra("DepartmentId", 1).putExtra("AnsweringType", 1).putExtra("AnsweringRegisterId", question)).setup().get()
        val list = detail.findViewById<RecyclerView>(R.id.recyclerView)!!
        AppTestSupport.await({ player(list) != null }, 20000)
        val play = find(player(list)!!) { it is ImageButton } as ImageButton
        // The button's description changes from the play text to the pause text. That change is
        // the only sign here that playback has started.
        assertEquals("پخش صوت", play.contentDescription)
        play.performClick()
        AppTestSupport.await({ play.contentDescription == "مکث صوت" }, 20000)
    }

    @Test
    fun audioOutputChoiceMovesTheCallBetweenSpeakerEarpieceAndHeadset() {
        // With the telephony feature set, exactly two devices are expected, and the earpiece is
        // selected first.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        AppTestSupport.login(Robolectric.buildActivity(Activity::class.java).setup().get(), "student3", "pass3", "40003")
        val invite = Support().invite(7601, 1003, 6601)
        val call = invite["callKey"].asString
        val service = startCall(7601, invite["sessionKey"].asString, call)
        AppTestSupport.await({ AnsweringCallService.getAudioRoutes(call)?.devices?.size == 2 }, 20000)
        assertTrue(AnsweringCallService.getAudioRoutes(call)!!.selected is AudioDevice.Earpiece)
        // CopyOnWriteArrayList lets the listener add entries while the await lambda reads the
        // list.
        val changes = CopyOnWriteArrayList<String>()
        val listener = AnsweringCallService.AudioRouteListener { changes += it }
        AnsweringCallService.setAudioRouteListener(listener)
        val speaker = AnsweringCallService.getAudioRoutes(call)!!.devices.first { it is AudioDevice.Speakerphone }
        AnsweringCallService.selectAudioDevice(call, speaker)
        // The listener reports the key of the call whose route changed.
        AppTestSupport.await({ AnsweringCallService.getAudioRoutes(call)!!.selected == speaker && call in changes }, 10000)
        // A headset-plug broadcast with state 1 has to add a WiredHeadset to the call's devices.
        app.sendBroadcast(Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("name", "headset"))
        AppTestSupport.await({ AnsweringCallService.getAudioRoutes(call)!!.devices.any { it is AudioDevice.WiredHeadset } }, 10000)
        val headset = AnsweringCallService.getAudioRoutes(call)!!.devices.first { it is AudioDevice.WiredHeadset }
        AnsweringCallService.selectAudioDevice(call, headset)
        AppTestSupport.await({ AnsweringCallService.getAudioRoutes(call)!!.selected == headset }, 10000)
        // A call key that is not known gives null and does not throw.
        assertEquals(null, AnsweringCallService.getAudioRoutes(UUID.randomUUID().toString()))

        // The online chat's menu item moves the sound between earpiece and speaker.
        val chat = Robolectric.buildActivity(AnsweringTalabeActivity::class.java, Intent()
            .putExtra("AnsweringId", 7601).putExtra("AnsweringDate", "2030-01-01T10:00:00")).setup().get()
        val audio = app.getSystemService(AudioManager::class.java)!!
        // The call is left on the headset. The first menu click leaves the speakerphone off, and
        // the second turns it on.
        shadowOf(chat).clickMenuItem(R.id.action_speaker)
        assertFalse(audio.isSpeakerphoneOn)
        shadowOf(chat).clickMenuItem(R.id.action_speaker)
        assertTrue(audio.isSpeakerphoneOn)
        // Removing the task ends the call, and the service stops itself. The route listener is
        // cleared afterwards so that no later test receives its callbacks.
        service.get().onTaskRemoved(null)
        AppTestSupport.await({ shadowOf(service.get()).isStoppedBySelf }, 20000)
        AnsweringCallService.clearAudioRouteListener(listener)
        service.destroy()
    }

    @Test
    fun stateRepliesThatEndTheCallStopItWithoutEndCall() {
        AppTestSupport.login(Robolectric.buildActivity(Activity::class.java).setup().get(), "student2", "pass2", "40002")
        val support = Support()
        val invite = support.invite(7201, 1002, 6201)
        val session = invite["sessionKey"].asString
        val call = invite["callKey"].asString
        // No session for the register (failure), another session key, another call key.
        for ((register, s, c) in listOf(Triple(7299, session, call), Triple(7201, "other", call), Triple(7201, session, UUID.randomUUID().toString()))) {
            val service = startCall(register, s, c)
            AppTestSupport.await({ shadowOf(service.get()).isStoppedBySelf }, 20000)
            service.destroy()
        }
        // The failed starts leave the call at state 1.
        assertEquals(1, support.call(7201)["state"].asInt)
        // State 4: support ends the call the user is in.
        val service = startCall(7201, session, call)
        AppTestSupport.await({ AnsweringCallService.getAudioRoutes(call) != null }, 20000)
        support.command(7201, "endCall", session, call, "support")
        AppTestSupport.await({ shadowOf(service.get()).isStoppedBySelf }, 20000)
        // The only endCall record is support's. The service stopped on the state reply and sent no
        // endCall of its own.
        assertEquals(listOf("support"), records(7201, "endCall").map { it["reason"].asString })
        service.destroy()
    }

    @Test
    fun lostRoomConnectionAndTaskRemovalEndTheCallWithTheirReasons() {
        AppTestSupport.login(Robolectric.buildActivity(Activity::class.java).setup().get(), "student1", "pass1", "40001")
        val support = Support()
        val (lost, first) = connectedCall(support, 7301, 6301)
        // The user "1001" is removed from the room named "answering-" plus the call key on the
        // LiveKit stub. The service must then end the call with reason "connectionLost".
        RoomServer.removeParticipant("wss://livekit.app.example", "answering-" + lost["callKey"].asString, "1001")
        AppTestSupport.await({ shadowOf(first.get()).isStoppedBySelf }, 20000)
        assertEquals("connectionLost", support.call(7301)["reason"].asString)
        first.destroy()

        // This second call reuses the source 6301 under the new register 7302.
        val second = connectedCall(support, 7302, 6301).second
        second.get().onTaskRemoved(null)
        AppTestSupport.await({ shadowOf(second.get()).isStoppedBySelf }, 20000)
        assertEquals("hangup", support.call(7302)["reason"].asString)
        second.destroy()
    }

    @Test
    fun aCallAcceptedWhileThePreviousOneIsEndingStarts() {
        AppTestSupport.login(Robolectric.buildActivity(Activity::class.java).setup().get(), "student1", "pass1", "40001")
        val support = Support()
        val service = connectedCall(support, 7501, 6501).second
        // The user hangs up, then accepts the next call before the reply to endCall is handled.
        service.get().onTaskRemoved(null)
        val next = support.invite(7502, 1001, 6501)
        // The next call's start has to be accepted even though the previous call is still ending.
        assertTrue(AnsweringCallService.start(app, 7502, 6000, 1, next["sessionKey"].asString, next["callKey"].asString))
        // The new intent goes to the same service controller with startId 2, so one service
        // instance handles both calls.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        AppTestSupport.await({ AnsweringCallService.getAudioRoutes(next["callKey"].asString) != null }, 20000)
        // The first call was still recorded as ended by "hangup", even though the next call
        // started over it.
        assertEquals("hangup", support.call(7501)["reason"].asString)
        service.get().onTaskRemoved(null)
        AppTestSupport.await({ shadowOf(service.get()).isStoppedBySelf }, 20000)
        service.destroy()
    }

    @Test
    fun readyIsSentAtMostOnceIn12Seconds() {
        AppTestSupport.login(Robolectric.buildActivity(Activity::class.java).setup().get(), "student1", "pass1", "40001")
        val support = Support()
        val invite = support.invite(7401, 1001, 6401)
        val call = invite["callKey"].asString
        val service = startCall(7401, invite["sessionKey"].asString, call)
        // The service is let settle until at least three state records exist. Only then is the
        // count of ready records checked.
        AppTestSupport.await({ AnsweringCallService.getAudioRoutes(call) != null && records(7401, "state").size >= 3 }, 20000)
        assertEquals(1, records(7401, "ready").size)

        // Idling 16 seconds runs past the 12-second window, so exactly one more ready goes out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        AppTestSupport.await({ records(7401, "ready").size == 2 }, 20000)
        service.get().onTaskRemoved(null)
        AppTestSupport.await({ shadowOf(service.get()).isStoppedBySelf }, 20000)
        service.destroy()
    }

    /** Support invites student1 (1001) and the call is accepted; returns once its audio is up. */
    private fun connectedCall(support: Support, register: Int, source: Int): Pair<JsonObject, ServiceController<AnsweringCallService>> {
        // User 1001 is student1, whom the callers have logged in.
        val invite = support.invite(register, 1001, source)
        val service = startCall(register, invite["sessionKey"].asString, invite["callKey"].asString)
        AppTestSupport.await({ AnsweringCallService.getAudioRoutes(invite["callKey"].asString) != null }, 20000)
        return invite to service
    }

    /** Starts the call as the invitation's accept does, then runs the service as Android would. */
    private fun startCall(register: Int, session: String, call: String): ServiceController<AnsweringCallService> {
        // start must report true. The intent it records is then consumed by startedService.
        assertTrue(AnsweringCallService.start(app, register, 6000, 1, session, call))
        return startedService()
    }

    private fun startedService(): ServiceController<AnsweringCallService> {
        // nextStartedService removes the intent that the shadow application recorded. The intent
        // must target AnsweringCallService, which is then created and given start command 1.
        val intent = shadowOf(app).nextStartedService
        assertEquals(AnsweringCallService::class.java.name, intent.component!!.className)
        return Robolectric.buildService(AnsweringCallService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * The stub keeps each record as a JSON string. Records are matched on both registerId and cmd.
     */
    private fun records(register: Int, cmd: String) = AppTestSupport.stubRecords("answeringCalls")
        .map { JsonParser.parseString(it).asJsonObject }
        .filter { it["registerId"].asInt == register && it["cmd"].asString == cmd }

    private fun click(dialog: AlertDialog, description: String) {
        // The dialog's buttons are found by their content description inside the window's decor
        // view.
        find(dialog.window!!.decorView) { it.contentDescription == description }!!.performClick()
    }

    private fun player(list: RecyclerView) = find(list) { it is AnsweringRecordingPlayer } as AnsweringRecordingPlayer?

    private fun find(view: View, test: (View) -> Boolean): View? {
        // The search is depth-first and checks a parent before its children. It returns the first
        // match, or null when there is none.
        if (test(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), test)?.let { return it }
        return null
    }

    /** Support: support1 on its own answering hub connection. */
    private inner class Support {
        /**
         * Collects the register ids from OnlineAnsweringChanged. The list is written from hub
         * callbacks while the test reads it.
         */
        val changed = CopyOnWriteArrayList<Int>()
        /**
         * Declared before hub, so the token exists when the hub's initializer builds the
         * connection.
         */
        private val token = supportToken()
        private val hub = HubConnectionBuilder.create("https://server.example/answeringHub")
            .withAccessTokenProvider(Single.just(token)).build().also {
                // Int::class.javaObjectType is the boxed Integer class that the handler's payload
                // is declared with.
                it.on("OnlineAnsweringChanged", { id: Int -> changed += id }, Int::class.javaObjectType)
                // The start blocks, so a Support object is already connected once it is
                // constructed.
                it.start().blockingAwait()
            }

        /**
         * The reply carries the sessionKey and callKey that the tests pass on to command and join.
         */
        fun invite(register: Int, user: Int, source: Int): JsonObject =
            hub.invoke(JsonObject::class.java, "InviteOnlineAnswering", register, user, source, 1).blockingGet()

        fun command(register: Int, cmd: String, session: String?, call: String?, reason: String?): JsonObject =
            hub.invoke(JsonObject::class.java, "OnlineAnsweringCommand", register, cmd, session, call, reason).blockingGet()

        /**
         * Reads the "call" object from the reply to a state command that has no session, call or
         * reason.
         */
        fun call(register: Int): JsonObject = command(register, "state", null, null, null).getAsJsonObject("call")

        /** Support's own Room in the call's room. */
        fun join(register: Int, invite: JsonObject): Room {
            // The reply gives the room's url and a join token for support.
            val access = hub.invoke(JsonObject::class.java, "OnlineAnsweringCallToken", register,
                invite["sessionKey"].asString, invite["callKey"].asString).blockingGet()
            val room = LiveKit.create(app)
            // connect is a suspend function, so the test thread blocks until the room is joined.
            runBlocking { room.connect(access["url"].asString, access["token"].asString) }
            return room
        }

        private fun supportToken(): String {
            val request = Request.Builder().url("https://campus-server.example/api/ehrazlogin")
                .post("{\"UserName\":\"support1\",\"Password\":\"support1\",\"SiteName\":\"\"}".toRequestBody("application/json".toMediaType()))
                .build()
            OkHttpClient().newCall(request).execute().use {
                // The login reply is a JSON array, and the token is the "result" field of its
                // first element.
                return JsonParser.parseString(it.body!!.string()).asJsonArray[0].asJsonObject["result"].asString
            }
        }
    }
}
