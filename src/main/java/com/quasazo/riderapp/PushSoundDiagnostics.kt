/*
 * Answers whether a push sound can be heard, checking the ringer mode, the notification volume,
 * the app's notification switch and, from Android O, the channel's importance and sound.
 * capturePosted and recordPlayback each store one timestamped JSON record in the "push-sound"
 * prefs. snapshot joins these stored records with a live check of every push channel plus
 * "bd_silent".
 */
package com.quasazo.riderapp

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

/**
 * Whether a push can sound on this device (ringer, notification volume, notifications and the
 * channel's own sound), and what was last posted and played, for getPushSoundStatus.
 */
object PushSoundDiagnostics {
    private const val PREFS = "push-sound"

    /** Records which of the app's notifications are showing, as the app comes to the front. */
    fun capturePosted(context: Context) {
        // If reading the active notifications throws, an empty array is used and the count is 0.
        val posted = runCatching { context.getSystemService(NotificationManager::class.java).activeNotifications }.getOrDefault(emptyArray())
        // Before Android O no channel ids are collected, so the list stays empty. distinct
        // collapses repeats: three order pushes showing on bd_order_new give one entry.
        val channels = JSONArray(posted.mapNotNull { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) it.notification.channelId else null }.distinct())
        prefs(context).edit()
            .putString("posted", JSONObject().put("at", System.currentTimeMillis()).put("count", posted.size).put("channels", channels).toString())
            .apply()
    }

    fun recordPlayback(context: Context, status: String) {
        prefs(context).edit()
            .putString("playback", JSONObject().put("at", System.currentTimeMillis()).put("status", status).toString())
            .apply()
    }

    /**
     * Checks run from the device-wide conditions to the channel: a non-normal ringer or a zero
     * notification volume fails first, then notifications switched off. Before O there are no
     * channels, so the answer is true. From O the channel must exist, have at least default
     * importance and have a sound. bd_silent was created with a null sound, so it is always false.
     */
    fun canPlay(context: Context, channel: String): Boolean {
        val audio = context.getSystemService(AudioManager::class.java)
        val manager = context.getSystemService(NotificationManager::class.java)
        if (audio.ringerMode != AudioManager.RINGER_MODE_NORMAL || audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0) return false
        if (!manager.areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        val found = manager.getNotificationChannel(channel) ?: return false
        return found.importance >= NotificationManager.IMPORTANCE_DEFAULT && found.sound != null
    }

    fun snapshot(context: Context): JSONObject {
        val audio = context.getSystemService(AudioManager::class.java)
        val manager = context.getSystemService(NotificationManager::class.java)
        val channels = JSONObject()
        (PushEventCatalog.events.values.map { it.channel } + "bd_silent").distinct().forEach { id ->
            val channel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.getNotificationChannel(id) else null
            channels.put(
                id,
                JSONObject()
                    .put("exists", channel != null)
                    .put("importance", channel?.importance ?: JSONObject.NULL)
                    .put("sound", channel?.sound != null)
                    .put("canPlay", canPlay(context, id)),
            )
        }
        val prefs = prefs(context)
        // posted and playback are null until capturePosted or recordPlayback has run once.
        return JSONObject()
            .put("ringerMode", audio.ringerMode)
            .put("notificationVolume", audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION))
            .put("notificationsEnabled", manager.areNotificationsEnabled())
            .put("channels", channels)
            .put("posted", prefs.getString("posted", null)?.let(::JSONObject) ?: JSONObject.NULL)
            .put("playback", prefs.getString("playback", null)?.let(::JSONObject) ?: JSONObject.NULL)
    }

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
