package com.quasazo.riderapp

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

/**
 * The device's FCM token and the session it was registered for, in the "push-registration" prefs,
 * whose "token" DeviceIdentity also reads and writes.
 */
object PushRegistration {
    private const val PREFS = "push-registration"

    /** Keeps a given token; without one, asks Firebase for the current token when it is configured. */
    fun sync(context: Context, token: String? = null) {
        if (token != null) {
            prefs(context).edit().putString("token", token).apply()
            return
        }
        if (FirebaseApp.getApps(context).isEmpty()) return
        FirebaseMessaging.getInstance().token.addOnSuccessListener { sync(context, it) }
    }

    fun session(context: Context, token: String, riderId: String) {
        prefs(context).edit().putString("session_token", token).putString("rider_id", riderId).apply()
    }

    /** Records the account whose login the server confirmed, and the push token it confirmed. */
    fun confirmLogin(context: Context, token: String, account: String, pushToken: String?) {
        prefs(context).edit()
            .putString("session_token", token)
            .putString("account", account)
            .putString("confirmed_token", pushToken ?: prefs(context).getString("token", null))
            .putLong("confirmed_at", System.currentTimeMillis())
            .apply()
    }

    /** Forgets the session's registration; the device's token stays. */
    fun clear(context: Context) {
        prefs(context).edit()
            .remove("session_token")
            .remove("rider_id")
            .remove("account")
            .remove("confirmed_token")
            .remove("confirmed_at")
            .apply()
    }

    fun status(context: Context): JSONObject {
        val prefs = prefs(context)
        val token = prefs.getString("token", null)
        return JSONObject()
            .put("configured", FirebaseApp.getApps(context).isNotEmpty())
            .put("hasToken", token != null)
            .put("riderId", prefs.getString("rider_id", null) ?: JSONObject.NULL)
            .put("account", prefs.getString("account", null) ?: JSONObject.NULL)
            .put("confirmed", token != null && prefs.getString("confirmed_token", null) == token)
            .put("confirmedAt", if (prefs.contains("confirmed_at")) prefs.getLong("confirmed_at", 0) else JSONObject.NULL)
    }

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
