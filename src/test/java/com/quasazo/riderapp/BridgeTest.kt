/*
 * Drives the app's native bridge under Robolectric: each test starts a RiderApp, sends actions
 * through ask and reads each answer's data object. It then checks the stored settings, the rider
 * session, LocationService starting and stopping, notifications, sounds and the clipboard. The
 * private helpers read the shadow application's next started or stopped service, build JSON from
 * pairs and define one full session, so every test checks service state and session end in the
 * same way.
 */
package com.quasazo.riderapp

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.content.ClipboardManager
import android.media.AudioManager
import android.provider.Settings
import com.quasazo.riderapp.stubs.Page
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val context get() = RiderApp.context
    private val host get() = shadowOf(RuntimeEnvironment.getApplication())
    private val JSONObject.data get() = getJSONObject("data")
    private fun j(vararg fields: Pair<String, Any>) = JSONObject(fields.toMap())
    /**
     * Consumes the next recorded start, so each assertion matches one start in order.
     */
    private fun started() = host.nextStartedService.component?.className == LocationService::class.java.name
    private fun stopped() = host.nextStoppedService.component?.className == LocationService::class.java.name
    /**
     * The token is 64 repeated t's, so the check on the session prefs can look for a run of t's.
     */
    private fun session() = j("token" to "t".repeat(64), "riderId" to "42", "agreed" to true, "receiving" to true)
    /**
     * A session counts as ended only when the session store reads null and the settings store's
     * loginId is empty.
     */
    private fun ended() = RiderSessionStore.read(context) == null && AppNotifications.settings(context).loginId() == ""

    @Test
    fun settingsAndLoginsSurviveANewLaunch() {
        val app = RiderApp()
        // Renders the three sound settings in catalog order, then autoLogin and loginId. opt gives
        // null for a missing field, so an answer without those fields ends in "null null".
        fun state(d: JSONObject) = "${listOf("new_order", "order_canceled", "settlement").map { d.getJSONObject("settings")["sound_$it"] }} ${d.opt("autoLogin")} ${d.opt("loginId")}"
        val page = j("sound_new_order" to false)
        // The page's sound_new_order false is stored on the first launch and the others default to
        // on. loginId is still empty, so the line ends in a blank.
        assertEquals("[false, true, true] true ", state(app.ask("bootstrap", j("settings" to page, "autoLogin" to true)).data))
        assertEquals(false, app.ask("setAutoLogin", j("value" to false)).data["autoLogin"])
        // The spaces around the login id are stripped before it is stored.
        assertEquals("ab", app.ask("recordPreviewLogin", j("loginId" to " ab ")).data["loginId"])
        assertEquals("[false, true, false] null null", state(app.ask("updateSetting", j("key" to "sound_settlement", "value" to false)).data))
        app.ask("recordVerifiedLogin", j("riderId" to "42"))
        app.controller.pause().stop().destroy()
        // A new launch after the activity is destroyed offers settlement on and autoLogin on.
        // bootstrap keeps stored values, so settlement stays off and autoLogin stays false, and
        // the verified rider shows as rider:42.
        val again = RiderApp().ask("bootstrap", j("settings" to page.put("sound_settlement", true), "autoLogin" to true))
        assertEquals("[false, true, false] false rider:42", state(again.data))
    }

    @Test
    fun riderSessionDrivesLocationService() {
        val app = RiderApp()
        host.grantPermissions(ACCESS_FINE_LOCATION)
        app.ask("setAutoLogin", j("value" to true))
        // Location permission is granted first, so saving an agreed, receiving session enables
        // tracking and starts the service.
        assertEquals(true, app.ask("saveRiderSession", session()).data["enabled"])
        assertTrue(started())
        // The raw token must not appear in the rider-api-session prefs.
        assertFalse(context.getSharedPreferences("rider-api-session", 0).all.toString().contains("tttt"))
        assertEquals("42", app.ask("getRiderSession").data.getJSONObject("session")["riderId"])
        RiderSessionStore.update(context) { it.put("lastPoint", j("lat" to 37.5)).put("manualPaused", true) }
        assertEquals(37.5, app.ask("getLastLocation").data.getJSONObject("point")["lat"])
        assertEquals(LocationService.isActive(), app.ask("getTrackingState").data["enabled"])
        app.ask("pauseTracking")
        assertTrue(stopped())
        app.ask("resumeTracking")
        // Resume clears manualPaused before the service starts again.
        assertEquals(false, RiderSessionStore.read(context)!!["manualPaused"])
        assertTrue(started())
        RiderSessionStore.update(context) { it.put("receiving", false) }
        // Receiving is turned off in the store before the setReceiving message, after which the
        // service stops.
        app.rider(j("type" to "setReceiving", "enabled" to false))
        assertTrue(stopped())
    }

    @Test
    fun loginLogoutAndExpiryEndTheSession() {
        val app = RiderApp()
        app.ask("setAutoLogin", j("value" to true))
        for (end in listOf("beginLogin", "logout")) {
            app.ask("saveRiderSession", session())
            app.ask(end)
            assertTrue(stopped() && ended())
            // beginLogin keeps autoLogin on. logout clears the whole settings table, so autoLogin
            // reads false afterwards.
            assertEquals(end == "beginLogin", AppNotifications.settings(context).autoLogin())
        }
        app.ask("saveRiderSession", session())
        host.grantPermissions(POST_NOTIFICATIONS)
        // POST_NOTIFICATIONS is granted first so the notification is posted and can be counted
        // after expiry.
        assertEquals("posted", AppNotifications.notify(context, "new_order", 1, "t", "b"))
        app.rider(j("type" to "sessionExpired"))
        // An expired session ends like a logout: no riderId in the push status and no notification
        // left showing.
        assertTrue(stopped() && ended() && PushRegistration.status(context).isNull("riderId"))
        assertEquals(0, context.getSystemService(NotificationManager::class.java).activeNotifications.size)
    }

    @Test
    fun systemScreenActionsOpenTheirSettings() {
        val app = RiderApp()
        val opened = listOf("openLocationSettings", "openNotificationSettings", "openBatterySettings").map {
            app.ask(it)
            shadowOf(app.activity).nextStartedActivity.let { i -> "${i.action} ${i.dataString ?: i.getStringExtra(Settings.EXTRA_APP_PACKAGE)}" }
        }
        // The battery screen carries neither a data URI nor the package extra, so its entry ends
        // in null.
        assertEquals(listOf("${Settings.ACTION_APPLICATION_DETAILS_SETTINGS} package:${context.packageName}",
            "${Settings.ACTION_APP_NOTIFICATION_SETTINGS} ${context.packageName}", "${Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS} null"), opened)
    }

    @Test
    fun soundPreviewsAndAudioStatus() {
        // Every fake media file lasts 1000 ms, so idling 1000 ms lets one preview finish.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val app = RiderApp()
        app.ask("recordPreviewLogin", j("loginId" to "ab"))
        app.ask("updateSetting", j("key" to "sound_settlement", "value" to false))
        fun play(event: String, preview: Boolean = true) = app.ask("playSound", j("event" to event, "preview" to preview)).data.let { "${it["played"]} ${it["reason"]}" }
        fun completed() = PushDebugLog.snapshot(context).toString().split("playback_completed").size
        // Reasons in order: an unknown event, settlement muted by its setting, new_order outside
        // preview left to FCM, and a played preview.
        assertEquals(listOf("false unknown_type", "false muted_or_disabled", "false fcm_only", "true played"),
            listOf(play("nope"), play("settlement"), play("new_order", false), play("new_order")))
        app.idle(1000)
        // split gives 2 pieces for exactly one playback_completed entry.
        assertEquals(2, completed())
        play("new_order")
        app.ask("stopSound")
        app.idle(2000)
        // A stopped preview logs no completion, so the count stays the same even after 2000 ms.
        assertEquals(2, completed())
        context.getSystemService(AudioManager::class.java).apply { setStreamVolume(AudioManager.STREAM_NOTIFICATION, 3, 0); ringerMode = 1 }
        // Ringer mode 1 is reported as vibrate, alongside the notification volume of 3.
        assertEquals("""{"ringerMode":"vibrate","notificationVolume":3,"mediaVolume":0,"doNotDisturb":false}""", app.ask("getAudioStatus").data.toString())
        val status = app.ask("getPushSoundStatus").data
        // The order channel exists with importance 4 and a sound, yet canPlay is false because the
        // ringer is not in normal mode.
        assertEquals("""1 preview_played {"exists":true,"importance":4,"sound":true,"canPlay":false}""",
            "${status["ringerMode"]} ${status.getJSONObject("playback")["status"]} ${status.getJSONObject("channels")["bd_order_new"]}")
    }

    @Test
    fun installIdIsKeptAndNoticeAnswersOnce() {
        fun id() = RiderApp().ask("getLoginContext").data.getJSONObject("device")["id"]
        // Two separate launches report the same device id.
        assertEquals(id(), id())
        val app = RiderApp()
        SessionInvalidation.invalidate(context, "moved")
        assertEquals("moved", app.ask("getSessionNotice").data["message"])
        // The notice is answered once; the second ask returns a null message.
        assertTrue(app.ask("getSessionNotice").data.isNull("message"))
    }

    @Test
    fun pushDebugLogIsListedCopiedAndCleared() {
        val app = RiderApp()
        // The first logged entry is the app_opened record written at launch.
        assertEquals("app_opened", app.ask("getPushDebugLog").data.getJSONArray("entries").getJSONObject(0)["kind"])
        app.ask("copyPushDebugLog")
        assertTrue(context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.contains("app_opened"))
        app.ask("clearPushDebugLog")
        assertEquals(0, app.ask("getPushDebugLog").data.getJSONArray("entries").length())
    }

    @Test
    fun foreignOrBadMessagesAreRefused() {
        val app = RiderApp()
        val ok = j("requestId" to "r1", "action" to "bootstrap").toString()
        fun silent(data: String = ok, origin: String = Page.ORIGIN, main: Boolean = true) =
            Page.post(app.webView, "AppNative", data, origin, main).also { app.idle() }.isEmpty()
        fun reason(action: String, fields: JSONObject = JSONObject()) = app.ask(action, fields).let { "${it["ok"]} ${it.data["reason"]}" }
        // Only the well-formed message from the page origin in the main frame gets an answer. A
        // foreign origin, a subframe, non-JSON, a 16384-character pad and a requestId containing a
        // space all get none.
        assertEquals(listOf(false, true, true, true, true, true), listOf(silent(), silent(origin = "https://evil.example"), silent(main = false),
            silent("not json"), silent(JSONObject(ok).put("pad", "x".repeat(16384)).toString()), silent(JSONObject(ok).put("requestId", "a b").toString())))
        // A key that is not an alert setting fails updateSetting's check, and recordPreviewLogin
        // without a loginId fails as well; both report native_action_failed.
        assertEquals(listOf("false unknown_action", "false native_action_failed", "false native_action_failed"),
            listOf(reason("nope"), reason("updateSetting", j("key" to "loginId", "value" to true)), reason("recordPreviewLogin")))
        app.webView.loadUrl("https://appassets.androidplatform.net/index.html")
        // Once the view has loaded the asset-loader address, even the accepted message gets no
        // answer.
        assertTrue(silent())
    }
}
