package com.quasazo.riderapp

import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import kotlin.jvm.internal.Ref
import org.json.JSONObject

@Composable
fun RiderWebView(
    modifier: Modifier = Modifier,
    onLoginRequest: (String, Boolean, (Boolean) -> Unit) -> Unit,
    onLogoutRequest: () -> Unit = {},
    onReceivingChanged: (Boolean) -> Unit = {},
    onFirstFrame: () -> Unit = {},
) {
    // A single slot holds the live WebView so the back handler and release can reach it; it is
    // null before creation and after release.
    val views = remember { arrayOfNulls<WebView>(1) }
    // These wrappers let the once-built view call the newest callbacks without being recreated.
    val currentOnFirstFrame = rememberUpdatedState(onFirstFrame)
    val firstFrameSent = remember { mutableStateOf(false) }
    val currentOnLoginRequest = rememberUpdatedState(onLoginRequest)
    val currentOnLogoutRequest = rememberUpdatedState(onLogoutRequest)
    val currentOnReceivingChanged = rememberUpdatedState(onReceivingChanged)
    val context = LocalContext.current
    val activity = context as ComponentActivity

    val onBack: () -> Unit = remember(views, activity) {
        {
            val wv = views[0]
            if (wv == null) {
                // 없음
            } else {
                // An open sheet is closed first; the script returns the string "true" only when it
                // clicked a close button.
                wv.evaluateJavascript(
                    """(function() {
    const close = document.querySelector('.sheet-overlay:not([hidden]) button[data-action^="close"]');
    if (close) { close.click(); return true; }
    return false;
})()""",
                ) { result ->
                    if (result != "true") {
                        // If no sheet was closed, go back in history, and only at the first page
                        // ask before finishing the activity.
                        if (wv.canGoBack()) {
                            wv.goBack()
                        } else {
                            AlertDialog.Builder(activity)
                                .setMessage("앱을 종료하시겠습니까?")
                                .setPositiveButton("종료") { _, _ -> activity.finish() }
                                .setNegativeButton("취소", null)
                                .show()
                        }
                    }
                }
            }
        }
    }

    BackHandler(onBack = onBack)

    val createView = remember(
        views,
        currentOnLogoutRequest,
        activity,
        currentOnReceivingChanged,
        currentOnLoginRequest,
        currentOnFirstFrame,
    ) {
        { ctx: Context ->
            val assetLoader = WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(ctx))
                .build()
            WebView(ctx).apply {
                views[0] = this
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // Local files and content URIs stay blocked; bundled pages are served over https
                // by the asset loader instead.
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.textZoom = 100
                AppNativeBridge.install(
                    webView = this,
                    onLogoutRequested = { currentOnLogoutRequest.value() },
                    onSessionChanged = { (activity as? MainActivity)?.refreshTrackingSession() },
                )
                // Without this feature no RiderNative listener is added, so login, session and
                // receiving messages never arrive.
                if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                    WebViewCompat.addWebMessageListener(
                        this,
                        "RiderNative",
                        setOf("https://appassets.androidplatform.net"),
                    ) { view, message, sourceOrigin, isMain, reply ->
                        val viewUri = Uri.parse(view.url.orEmpty())
                        if (!isMain) return@addWebMessageListener
                        // The page must be the main frame, come from the asset-loader origin and
                        // currently show a URL under /assets/; otherwise the message is dropped.
                        if (sourceOrigin.toString().trimEnd('/') != "https://appassets.androidplatform.net") return@addWebMessageListener
                        if (viewUri.scheme != "https" || viewUri.host != "appassets.androidplatform.net") return@addWebMessageListener
                        if (!viewUri.path.orEmpty().startsWith("/assets/")) return@addWebMessageListener
                        // Malformed or empty JSON becomes null, so none of the type checks below
                        // match and the message is ignored.
                        val json = runCatching { JSONObject(message.data.orEmpty()) }.getOrNull()
                        if (json?.optString("type") == "sessionExpired") {
                            // Callbacks and cleanup run on the UI thread.
                            activity.runOnUiThread {
                                currentOnLogoutRequest.value()
                                PushRegistration.clear(view.context)
                                RiderSessionStore.clear(view.context)
                                AppNotifications.stop()
                                AppNotifications.settings(view.context).logout()
                                AppNotifications.cancelEventNotifications(view.context)
                            }
                        }
                        // "enabled" must be a real JSON boolean; a string such as "true" is
                        // ignored.
                        if (json?.optString("type") == "setReceiving" && json.opt("enabled") is Boolean) {
                            val enabled = json.getBoolean("enabled")
                            activity.runOnUiThread { currentOnReceivingChanged.value(enabled) }
                        }
                        if (json?.optString("type") == "login") {
                            activity.runOnUiThread {
                                // The callback's answer goes back to the page as
                                // "consent:accepted" or "consent:declined".
                                currentOnLoginRequest.value(
                                    json.optString("riderId"),
                                    json.optBoolean("serverAgreed", false),
                                ) { consent ->
                                    reply.postMessage(if (consent) "consent:accepted" else "consent:declined")
                                }
                            }
                        }
                    }
                }
                webViewClient = RiderWebViewClient(
                    assetLoader = assetLoader,
                    context = ctx,
                    notifiedFirstFrame = firstFrameSent,
                    onFirstFrame = { currentOnFirstFrame.value() },
                    notifiedModules = Ref.BooleanRef(),
                )
                webChromeClient = RiderWebChromeClient(ctx)
                loadUrl("https://appassets.androidplatform.net/assets/index.html")
            }
        }
    }

    val releaseView = remember(views) {
        { view: WebView ->
            PushRuntime.detach()
            // The slot is cleared before destroy so a later back press never touches a destroyed
            // view.
            views[0] = null
            view.stopLoading()
            view.destroy()
        }
    }

    AndroidView(factory = createView, modifier = modifier, onRelease = releaseView)
}
