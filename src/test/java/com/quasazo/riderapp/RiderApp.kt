package com.quasazo.riderapp

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.quasazo.riderapp.stubs.AndroidKeyStoreStandIn
import com.quasazo.riderapp.stubs.Page
import com.quasazo.riderapp.stubs.ShadowPageWebView
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * MainActivity launched as the device launches it, with the stand-ins of stubs/, and the bundled
 * page's side of its two channels. startupDone marks the one-time startup prompts as already seen.
 */
class RiderApp(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), startupDone: Boolean = true) {
    init {
        AndroidKeyStoreStandIn.install()
        // A device starts a new process with a new application; the settings store cached by the
        // last test's application is dropped as that process would drop it.
        AppNotifications::class.java.getDeclaredField("db").apply { isAccessible = true }.set(AppNotifications, null)
        if (startupDone) {
            context.getSharedPreferences("startup-permissions", Context.MODE_PRIVATE).edit()
                .putBoolean("notification_asked", true).putBoolean("battery_guide_seen", true).commit()
        }
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity get() = controller.get()
    val webView get() = Page.webView(activity)

    /** Lets the main looper's clock run: by default long enough for the page to load. */
    fun idle(millis: Long = ShadowPageWebView.LOAD_MILLIS) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Posts an AppNative request as the page does and answers the parsed reply. */
    fun ask(action: String, fields: JSONObject = JSONObject()): JSONObject {
        val replies = Page.post(webView, "AppNative", fields.put("requestId", "r1").put("action", action).toString())
        idle()
        return JSONObject(replies.single())
    }

    /** Posts a RiderNative message as the page does and answers the replies that came. */
    fun rider(message: JSONObject): List<String> = Page.post(webView, "RiderNative", message.toString()).also { idle() }

    companion object {
        val context: Context get() = RuntimeEnvironment.getApplication()
    }
}
