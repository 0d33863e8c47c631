package com.quasazo.riderapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import org.json.JSONObject

/**
 * Push state of the running app: the notification channels, whether the app is visible, the page
 * to tell about pushes, and the pending push of a tapped notification, kept in the "push-runtime"
 * prefs until the page consumes it.
 */
object PushRuntime {
    private const val PREFS = "push-runtime"
    private val main = Handler(Looper.getMainLooper())

    @Volatile
    private var foreground = false
    private var page: WebView? = null

    /** True between the activity's onStart and onStop. */
    val visible: Boolean get() = foreground

    fun setVisible(value: Boolean) {
        foreground = value
    }

    /** Creates each push event's channel with its sound, and the silent channel "bd_silent". */
    fun channels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java)
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        PushEventCatalog.events.values.forEach { event ->
            val importance = if (event.orderChannel) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT
            manager.createNotificationChannel(
                NotificationChannel(event.channel, NotificationCatalog.types[event.alert]?.label ?: event.type, importance).apply {
                    setSound(Uri.parse("android.resource://${context.packageName}/${event.sound}"), attributes)
                },
            )
        }
        manager.createNotificationChannel(
            NotificationChannel("bd_silent", "무음 알림", NotificationManager.IMPORTANCE_DEFAULT).apply { setSound(null, null) },
        )
    }

    /** Keeps the push of a tapped notification (its extras type and push_id) as the pending push. */
    fun capture(context: Context, intent: Intent?) {
        val id = intent?.getStringExtra("push_id") ?: return
        val type = intent.getStringExtra("type") ?: return
        val pending = JSONObject().put("id", id).put("type", type)
        intent.getStringExtra("order_id")?.let { pending.put("order_id", it) }
        intent.getStringExtra("settle_id")?.let { pending.put("settle_id", it) }
        prefs(context).edit().putString("pending", pending.toString()).apply()
        PushDebugLog.record(context, "push_opened", type, id)
        received(mapOf("type" to type, "push_id" to id, "opened" to "true"))
    }

    fun pending(context: Context): JSONObject? =
        prefs(context).getString("pending", null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    /** Removes the pending push only when its id is the one the page consumed. */
    fun consume(context: Context, id: String) {
        if (pending(context)?.optString("id") == id) prefs(context).edit().remove("pending").apply()
    }

    fun attach(view: WebView) {
        page = view
    }

    fun detach() {
        page = null
    }

    /** Tells the attached page, on the main thread, as a "riderpush" event whose detail is the data. */
    fun received(data: Map<String, String>) {
        val detail = JSONObject(data).toString()
        main.post {
            page?.evaluateJavascript("window.dispatchEvent(new CustomEvent('riderpush', {detail: $detail}))", null)
        }
    }

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
