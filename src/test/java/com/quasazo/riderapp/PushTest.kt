/*
 * Exercises push handling on a freshly launched RiderApp per test. push() hands a RemoteMessage
 * straight to a newly created RiderMessagingService, then idles so posted work runs. Results are
 * read from the NotificationManager's active notifications, their content intents, the script
 * evaluated in the WebView and the push debug log fetched over the AppNative bridge. logIn()
 * grants POST_NOTIFICATIONS and records a verified login.
 */
package com.quasazo.riderapp

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.media.AudioManager
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(NotificationManager::class.java)
    private val app = RiderApp().apply { idle() }
    private val service get() = Robolectric.buildService(RiderMessagingService::class.java).create().get()

    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("to").setData(data.toMap()).build()).also { app.idle() }

    private fun logIn() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.ask("recordVerifiedLogin", JSONObject().put("riderId", "42"))
    }

    /**
     * Notifications are looked up by push_id.hashCode() as their id; single fails unless exactly
     * one matches.
     */
    private fun posted(id: String): Notification = manager.activeNotifications.single { it.id == id.hashCode() }.notification

    /**
     * Each entry becomes its kind plus its detail, trimmed, so an entry without detail reads as
     * its bare kind.
     */
    private fun log() = app.ask("getPushDebugLog").getJSONObject("data").getJSONArray("entries")
        .let { e -> (0 until e.length()).map { e.getJSONObject(it).run { "${get("kind")} ${optString("detail")}".trim() } } }

    private fun data(action: String, fields: JSONObject = JSONObject()) = app.ask(action, fields).getJSONObject("data")

    @Test
    fun launchCreatesEachEventsChannelWithItsSoundAndTheSilentChannel() {
        val sounds = listOf("bd_order_new", "bd_order_cancel", "bd_settlement", "bd_silent").map { manager.getNotificationChannel(it).sound }
        val raw = listOf("new_order", "order_canceled", "settlement").map { "android.resource://com.quasazo.riderapp/raw/$it" }
        // bd_silent has no sound, so its entry prints as null.
        assertEquals(raw + "null", sounds.map { "$it" })
    }

    @Test
    fun aPushInTheBackgroundPostsOnItsChannelTellsThePageAndATapMakesItThePendingPush() {
        logIn()
        // Pausing and stopping the activity puts the app in the background before the push
        // arrives.
        app.controller.pause().stop()
        push("type" to "order_new", "push_id" to "p1", "order_id" to "o7")
        val notification = posted("p1")
        assertEquals("bd_order_new", notification.channelId)
        // In the background the notification alerts by itself. A visible push is posted with
        // GROUP_ALERT_SUMMARY instead and sounded by the app's own playback.
        assertEquals(Notification.GROUP_ALERT_ALL, notification.groupAlertBehavior)
        val extras = shadowOf(notification.contentIntent).savedIntent
        assertEquals(listOf("order_new", "p1", "o7"), listOf("type", "push_id", "order_id").map { extras.getStringExtra(it) })
        // The page is told through an evaluated script naming the riderpush event and carrying the
        // push_id.
        assertTrue(shadowOf(app.webView).lastEvaluatedJavascript.run { contains("'riderpush'") && contains("\"push_id\":\"p1\"") })
        assertEquals(listOf("push_received", "notification_build sound_enabled", "notification_posted system_handles_sound"), log().drop(1))

        notification.contentIntent.send()
        // The activity intent started by the tap is fed back as a new intent, as the system would
        // deliver it.
        app.controller.newIntent(shadowOf(context).nextStartedActivity)
        assertEquals("{\"id\":\"p1\",\"type\":\"order_new\",\"order_id\":\"o7\"}", "${data("getPendingPush").get("pending")}")
        // consumePush clears only a matching id: p2 leaves p1 pending, and p1 clears it.
        data("consumePush", JSONObject().put("pending", "p2"))
        assertEquals("p1", data("getPendingPush").getJSONObject("pending").getString("id"))
        data("consumePush", JSONObject().put("pending", "p1"))
        assertTrue(data("getPendingPush").isNull("pending"))
    }

    @Test
    fun whileVisibleAPushIsSilentAndSoundsInAppAndAMutedTypeGoesToTheSilentChannel() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        context.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0)
        logIn()
        // No pause here, so the activity is visible when the push arrives.
        push("type" to "settle_done", "push_id" to "s1", "settle_id" to "9")
        val notification = posted("s1")
        assertEquals("bd_settlement", notification.channelId)
        assertEquals(Notification.GROUP_ALERT_SUMMARY, notification.groupAlertBehavior)
        assertEquals("9", shadowOf(notification.contentIntent).savedIntent.getStringExtra("settle_id"))
        assertTrue("push_playback played" in log())

        // With sound off for new orders, the push goes to bd_silent and no second playback is
        // logged.
        app.ask("updateSetting", JSONObject().put("key", "sound_new_order").put("value", false))
        push("type" to "order_new", "push_id" to "m1")
        assertEquals("bd_silent", posted("m1").channelId)
        assertEquals(1, log().count { it.startsWith("push_playback") })
    }

    @Test
    fun aPushOfAnUnknownTypeOrWhileLoggedOutPostsNothing() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Ignored before login as logged_out, then for an unknown type as unknown_type, then as
        // logged_out again after logout.
        push("type" to "order_new", "push_id" to "a")
        logIn()
        push("type" to "promo", "push_id" to "b")
        app.ask("logout")
        push("type" to "order_cancel", "push_id" to "c")
        assertEquals(0, manager.activeNotifications.size)
        assertEquals(listOf("logged_out", "unknown_type", "logged_out"), log().filter { it.startsWith("push_ignored") }.map { it.substringAfter(' ') })
    }

    @Test
    fun theBridgeAnswersThePushTokenAndTheRegistrationUntilLogout() {
        // Firebase is not configured here, yet onNewToken still stores a token, so hasToken turns
        // true.
        assertEquals("{\"configured\":false,\"reason\":\"firebase_not_configured\"}", "${data("getPushToken")}")
        service.onNewToken("t1")
        val confirm = JSONObject().put("token", "a".repeat(64)).put("account", "rider:42").put("push_token", "t1")
        assertTrue(app.ask("confirmLoginPush", confirm).getBoolean("ok"))
        val status = { data("getPushStatus").run { listOf(get("configured"), get("hasToken"), get("account"), get("confirmed")) } }
        assertEquals(listOf(false, true, "rider:42", true), status())
        app.ask("logout")
        // Logout clears the account and the confirmation but keeps the token.
        assertEquals(listOf(false, true, JSONObject.NULL, false), status())
        // A 5-character token is refused, while the 64-character one was accepted.
        assertEquals(false, app.ask("confirmLoginPush", confirm.put("token", "short")).getBoolean("ok"))
    }

    @Test
    fun notifyPostsAnEventAlertByItsKeyOrAnswersWhyNot() {
        fun notify(event: String = "new_order") = AppNotifications.notify(context, event, 7, "title", "body")
        // The reasons come in order: the type is checked first, then login, then the permission,
        // then whether notifications are enabled.
        assertEquals("unknown_type", notify("x"))
        assertEquals("logged_out", notify())
        app.ask("recordVerifiedLogin", JSONObject().put("riderId", "42"))
        assertEquals("permission_denied", notify())
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(manager).setNotificationsEnabled(false)
        assertEquals("notifications_disabled", notify())
        shadowOf(manager).setNotificationsEnabled(true)
        assertEquals("posted", notify())
        // notify posts on its own versioned channel, not on a bd_ push channel.
        assertEquals("event_new_order_v1_sound", manager.activeNotifications.single().notification.channelId)
    }
}
