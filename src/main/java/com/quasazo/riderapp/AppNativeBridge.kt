/*
 * Connects a page loaded from the app's local asset origin to native Android features through a
 * JavaScript message channel, and decides which top-level navigations stay inside the WebView.
 * install attaches the push runtime, then registers a listener that filters each message by
 * origin, frame, current page URL, size, JSON shape and request id before dispatching on its
 * "action" field. Each handler answers through the local respond helper, which echoes the
 * requestId with an ok flag and a data object, so the page can match replies to requests. The host
 * reacts to session changes through the onLogout and onLoginRecorded callbacks. handleNavigation
 * is the companion routing check for links.
 */
package com.quasazo.riderapp

import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

object AppNativeBridge {
    /**
     * The only origin allowed to talk to the bridge. It is checked both against the reported
     * source origin and against the host of the WebView's current URL.
     */
    private const val ORIGIN = "https://appassets.androidplatform.net"

    fun install(
        view: WebView,
        onLogout: () -> Unit = {},
        onLoginRecorded: () -> Unit = {},
    ) {
        // Runs before the feature check, so the push runtime is attached even on WebViews where no
        // message channel can be added.
        PushRuntime.attach(view)
        // Without WEB_MESSAGE_LISTENER support no "AppNative" object is injected, so every page
        // request goes unanswered.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        WebViewCompat.addWebMessageListener(
            view,
            "AppNative",
            setOf(ORIGIN),
        ) { webView, message, sourceOrigin, isMainFrame, reply ->
            // Only accept messages from the main frame of the bundled local assets.
            if (!isMainFrame || sourceOrigin.toString().trimEnd('/') != ORIGIN) return@addWebMessageListener
            val trustedUri = Uri.parse(webView.url.orEmpty())
            if (trustedUri.scheme != "https" || trustedUri.host != "appassets.androidplatform.net" || trustedUri.path?.startsWith("/assets/") != true) return@addWebMessageListener
            val raw = message.data ?: return@addWebMessageListener
            // Messages longer than 16384 characters are dropped without a reply.
            if (raw.length > 16 * 1024) return@addWebMessageListener
            // Text that is not a JSON object is dropped silently, because no requestId is
            // available to reply to yet.
            val request = runCatching { JSONObject(raw) }.getOrNull() ?: return@addWebMessageListener
            val requestId = request.optString("requestId")
            // The id must be 1 to 80 letters, digits, underscores or hyphens. optString yields ""
            // when the field is missing, which fails the pattern, so no reply is sent.
            if (!requestId.matches(Regex("[A-Za-z0-9_-]{1,80}"))) return@addWebMessageListener

            // Wraps every reply as {"requestId", "ok", "data"}. Errors from postMessage are
            // swallowed. Some actions call this later from callbacks rather than inside the when
            // block.
            fun respond(data: JSONObject, ok: Boolean = true) {
                runCatching {
                    reply.postMessage(JSONObject().put("requestId", requestId).put("ok", ok).put("data", data).toString())
                }
            }

            // Moves handling onto the WebView's UI thread queue, so actions run after the listener
            // returns and in the order messages arrived.
            webView.post {
                runCatching {
                    val settings = AppNotifications.settings(webView.context)
                    when (request.optString("action")) {
                        "bootstrap" -> respond(JSONObject()
                            .put("settings", settings.bootstrap(request.optJSONObject("settings"), request.optBoolean("autoLogin")))
                            .put("autoLogin", settings.autoLogin())
                            .put("loginId", settings.loginId()))
                        "setAutoLogin" -> {
                            // getBoolean would also accept the strings "true" and "false". This
                            // check admits only a real JSON boolean. A failed require throws, and
                            // the exception is turned into a native_action_failed reply.
                            require(request.opt("value") is Boolean)
                            settings.setAutoLogin(request.getBoolean("value"))
                            respond(JSONObject().put("autoLogin", settings.autoLogin()))
                        }
                        "recordPreviewLogin" -> {
                            // getString throws when loginId is absent. The value is trimmed before
                            // the length check, so "  ab  " is stored as "ab".
                            val loginId = request.getString("loginId").trim()
                            require(loginId.isNotBlank() && loginId.length <= 200)
                            settings.recordPreviewLogin(loginId)
                            onLoginRecorded()
                            respond(JSONObject().put("loginId", loginId))
                        }
                        "updateSetting" -> {
                            require(request.opt("value") is Boolean)
                            val key = request.getString("key")
                            settings.updateSetting(key, request.getBoolean("value"))
                            // Notifies notification handling after the setting is stored, and the
                            // reply carries a fresh snapshot.
                            AppNotifications.settingsChanged(webView.context)
                            respond(JSONObject().put("settings", settings.snapshot()))
                        }
                        "recordVerifiedLogin" -> {
                            val riderId = request.getString("riderId").trim()
                            require(riderId.isNotBlank() && riderId.length <= 200)
                            // Stores the id twice, once with a prefix. riderId "42" becomes
                            // "rider:42" and "42".
                            settings.recordVerifiedLogin("rider:$riderId", riderId)
                            respond(JSONObject().put("riderId", riderId))
                        }
                        "saveRiderSession" -> {
                            // The session is saved first. Push registration and the login record
                            // then use the riderId and token read back from the stored result.
                            val session = RiderSessionStore.saveServerSession(webView.context, request)
                            PushRegistration.session(webView.context, session.getString("token"), session.getString("riderId"))
                            settings.recordVerifiedLogin(
                                "rider:${session.getString("riderId")}",
                                session.getString("riderId"),
                            )
                            onLoginRecorded()
                            respond(JSONObject().put("enabled", RiderSessionStore.enabled(session)))
                        }
                        "getRiderSession" -> respond(JSONObject().put(
                            "session",
                            if (settings.autoLogin()) RiderSessionStore.read(webView.context) ?: JSONObject.NULL else JSONObject.NULL,
                        ))
                        "openLocationSettings" -> {
                            // Opens the app's system details page. If startActivity throws, the
                            // reply is native_action_failed.
                            webView.context.startActivity(
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:${webView.context.packageName}"),
                                ),
                            )
                            respond(JSONObject())
                        }
                        "openNotificationSettings" -> {
                            // Android 8.0 and later has a per-app notification settings screen.
                            // Older versions fall back to the app details page.
                            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, webView.context.packageName)
                            } else {
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:${webView.context.packageName}"),
                                )
                            }
                            webView.context.startActivity(intent)
                            respond(JSONObject())
                        }
                        "openBatterySettings" -> {
                            StartupPermissions.openBatterySettings(webView.context)
                            respond(JSONObject())
                        }
                        "playSound" -> {
                            val preview = request.optBoolean("preview")
                            // Non-preview requests never play anything. They reply played false
                            // with reason "fcm_only".
                            if (!preview) {
                                respond(JSONObject().put("played", false).put("reason", "fcm_only"))
                            } else {
                                // The reply is sent when the status callback fires. played is true
                                // only when the status is exactly "played", and the raw status is
                                // passed on as the reason.
                                AppNotifications.playForeground(webView.context, request.optString("event"), true) { status ->
                                    respond(JSONObject().put("played", status == "played").put("reason", status))
                                }
                            }
                        }
                        "stopSound" -> {
                            AppNotifications.stop()
                            respond(JSONObject())
                        }
                        "confirmLoginPush" -> {
                            val token = request.getString("token")
                            val account = request.getString("account")
                            // token must be exactly 64 characters, and account must be non-blank
                            // and at most 200 characters. An empty push_token is passed as null.
                            require(token.length == 64 && account.isNotBlank() && account.length <= 200)
                            PushRegistration.confirmLogin(webView.context, token, account, request.optString("push_token").takeIf { it.isNotBlank() })
                            respond(JSONObject())
                        }
                        "getPushToken" -> {
                            // When no FirebaseApp is initialized, the bridge replies configured
                            // false and does not touch FirebaseMessaging.
                            if (FirebaseApp.getApps(webView.context).isEmpty()) {
                                respond(JSONObject().put("configured", false).put("reason", "firebase_not_configured"))
                            } else {
                                // Token retrieval is asynchronous. Success replies with the token,
                                // and failure replies with ok false and reason push_token_failed.
                                FirebaseMessaging.getInstance().token
                                    .addOnSuccessListener { respond(JSONObject().put("configured", true).put("token", it)) }
                                    .addOnFailureListener { respond(JSONObject().put("reason", "push_token_failed"), false) }
                            }
                        }
                        "getPushStatus" -> respond(PushRegistration.status(webView.context))
                        "getPushSoundStatus" -> respond(PushSoundDiagnostics.snapshot(webView.context))
                        "getSessionNotice" -> {
                            val message = SessionInvalidation.takeNotice(webView.context)
                            respond(JSONObject().put("message", message ?: JSONObject.NULL))
                        }
                        "getLoginContext" -> DeviceIdentity.loginContext(webView.context) { respond(it) }
                        "getPushDebugLog" -> respond(PushDebugLog.snapshot(webView.context))
                        "copyPushDebugLog" -> {
                            PushDebugLog.copy(webView.context)
                            respond(JSONObject())
                        }
                        "clearPushDebugLog" -> {
                            PushDebugLog.clear(webView.context)
                            respond(JSONObject())
                        }
                        "getPendingPush" -> {
                            respond(JSONObject().put("pending", PushRuntime.pending(webView.context) ?: JSONObject.NULL))
                        }
                        "consumePush" -> {
                            PushRuntime.consume(webView.context, request.optString("pending"))
                            respond(JSONObject())
                        }
                        "getLastLocation" -> {
                            // The reply is null when there is no stored session or it has no
                            // lastPoint object.
                            val point = RiderSessionStore.read(webView.context)?.optJSONObject("lastPoint") ?: JSONObject.NULL
                            respond(JSONObject().put("point", point))
                        }
                        "getAudioStatus" -> {
                            val audio = webView.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                            val notifications = webView.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                            // Ringer modes outside the three known constants are reported as
                            // "unknown".
                            val ringer = when (audio.ringerMode) {
                                AudioManager.RINGER_MODE_NORMAL -> "normal"
                                AudioManager.RINGER_MODE_VIBRATE -> "vibrate"
                                AudioManager.RINGER_MODE_SILENT -> "silent"
                                else -> "unknown"
                            }
                            // If reading the filter throws, it defaults to UNKNOWN. doNotDisturb
                            // is true only for a known filter other than ALL, such as PRIORITY,
                            // ALARMS or NONE.
                            val filter = runCatching { notifications.currentInterruptionFilter }.getOrDefault(NotificationManager.INTERRUPTION_FILTER_UNKNOWN)
                            respond(JSONObject()
                                .put("ringerMode", ringer)
                                .put("notificationVolume", audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION))
                                .put("mediaVolume", audio.getStreamVolume(AudioManager.STREAM_MUSIC))
                                .put("doNotDisturb", filter != NotificationManager.INTERRUPTION_FILTER_ALL && filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN))
                        }
                        "getTrackingState" -> respond(JSONObject().put("enabled", LocationService.isActive()))
                        "pauseTracking" -> {
                            // Only stops the service. The session flags are left unchanged.
                            webView.context.stopService(Intent(webView.context, LocationService::class.java))
                            respond(JSONObject())
                        }
                        "resumeTracking" -> {
                            // Clears both pause flags in the stored session, then calls
                            // onLoginRecorded.
                            RiderSessionStore.update(webView.context) { it.put("manualPaused", false).put("serverStopped", false) }
                            onLoginRecorded()
                            respond(JSONObject())
                        }
                        "beginLogin" -> {
                            // Resets push registration, host state and the stored session. Unlike
                            // logout, it leaves sound playback and posted event notifications
                            // alone.
                            PushRegistration.clear(webView.context)
                            onLogout()
                            RiderSessionStore.clear(webView.context)
                            // Keep the auto-login preference across the reset.
                            val autoLogin = settings.autoLogin()
                            settings.logout()
                            settings.setAutoLogin(autoLogin)
                            respond(JSONObject())
                        }
                        "logout" -> {
                            // Full sign-out: it clears push registration, notifies the host,
                            // deletes the session, stops sound, resets settings and cancels event
                            // notifications.
                            PushRegistration.clear(webView.context)
                            onLogout()
                            RiderSessionStore.clear(webView.context)
                            AppNotifications.stop()
                            settings.logout()
                            AppNotifications.cancelEventNotifications(webView.context)
                            respond(JSONObject())
                        }
                        else -> respond(JSONObject().put("reason", "unknown_action"), false)
                    }
                }.onFailure {
                    // Any exception thrown synchronously in a handler, including failed require
                    // checks and missing JSON fields, becomes an ok false reply.
                    respond(JSONObject().put("reason", "native_action_failed"), false)
                }
            }
        }
    }

    // Local asset pages stay in the WebView; other main-frame links are handed to external apps.
    fun handleNavigation(context: Context, request: WebResourceRequest): Boolean {
        // Subframe requests return false, so the WebView loads them itself.
        if (!request.isForMainFrame) return false
        val uri = request.url
        val localAsset = uri.scheme == "https" &&
            uri.host == "appassets.androidplatform.net" &&
            uri.path?.startsWith("/assets/") == true
        // Returning false lets the WebView load local asset pages normally.
        if (localAsset) return false

        // tel links open the dialer and web links open a browsable viewer. Any other scheme gets
        // no intent.
        val externalIntent = when (uri.scheme) {
            "tel" -> Intent(Intent.ACTION_DIAL, uri)
            "http", "https" -> Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
            else -> null
        }
        externalIntent?.let {
            // If no installed app can handle the intent, the navigation is silently ignored.
            try { context.startActivity(it) } catch (_: ActivityNotFoundException) {}
        }
        // Every non-local main-frame navigation is reported as handled, so the WebView never loads
        // it, even when no intent was started.
        return true
    }
}
