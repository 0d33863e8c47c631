/*
 * Tears down a rider session and leaves a message to show later. invalidate clears push
 * registration, the stored session and notification state, stops LocationService, and saves up to
 * 500 characters of the message in the "push-runtime" preferences. takeNotice returns that message
 * once and then removes it.
 */
package com.quasazo.riderapp

import android.content.Context
import android.content.Intent

object SessionInvalidation {
    fun invalidate(c: Context, message: String) {
        PushRegistration.clear(c)
        RiderSessionStore.clear(c)
        AppNotifications.stop()
        AppNotifications.settings(c).logout()
        AppNotifications.cancelEventNotifications(c)
        c.stopService(Intent(c, LocationService::class.java))
        c.getSharedPreferences("push-runtime", Context.MODE_PRIVATE)
            .edit()
            .putString("session_notice", message.take(500))
            .apply()
        PushRuntime.received(emptyMap())
    }

    fun takeNotice(c: Context): String? {
        val preferences = c.getSharedPreferences("push-runtime", Context.MODE_PRIVATE)
        // Returns null when no notice is pending, so a second call after a hit also returns null.
        val notice = preferences.getString("session_notice", null) ?: return null
        preferences.edit().remove("session_notice").apply()
        return notice
    }
}
