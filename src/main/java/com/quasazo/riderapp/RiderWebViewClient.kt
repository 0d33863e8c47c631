/*
 * Connects the bundled web page to the native side. RiderWebViewClient serves requests through the
 * asset loader and routes link taps, trying the map handler before AppNativeBridge. It calls
 * onFirstFrame only once, using a MutableState flag it shares with its caller.
 * RiderWebChromeClient turns the page's alert and confirm into native dialogs that answer the
 * waiting JsResult.
 */
package com.quasazo.riderapp

import android.app.AlertDialog
import android.content.Context
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import androidx.webkit.WebViewAssetLoader

/**
 * Serves the bundled pages through the asset loader, routes links (map links first, then
 * AppNativeBridge.handleNavigation) and reports the page's first visible frame once.
 */
class RiderWebViewClient(
    private val assetLoader: WebViewAssetLoader,
    private val context: Context,
    private val notifiedFirstFrame: MutableState<Boolean>,
    private val onFirstFrame: () -> Unit,
    val notifiedModules: MutableState<Boolean>,
) : WebViewClient() {
    /**
     * Passes the request to the asset loader; when the loader does not handle the URL it answers
     * null and the WebView loads the URL itself.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        assetLoader.shouldInterceptRequest(request.url)

    /**
     * Short-circuits: AppNativeBridge is asked only when the map handler declines. A true result
     * keeps the WebView from loading the URL.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        handleMapNavigation(context, view, request) || AppNativeBridge.handleNavigation(context, request)

    override fun onPageCommitVisible(view: WebView, url: String) {
        // The flag is set before the callback runs, so later page commits, such as a reload or a
        // new page, never report a first frame again.
        if (notifiedFirstFrame.value) return
        notifiedFirstFrame.value = true
        onFirstFrame()
    }
}

/** Shows the page's alert and confirm as native dialogs; the page waits for the answer. */
class RiderWebChromeClient(private val context: Context) : WebChromeClient() {
    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean =
        ask(message, result, cancellable = false)

    override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean =
        ask(message, result, cancellable = true)

    /**
     * Returning true tells the WebView the app shows the dialog, so the page stays blocked until
     * confirm or cancel is called. Back or an outside tap cancels an alert too, through the cancel
     * listener.
     */
    private fun ask(message: String, result: JsResult, cancellable: Boolean): Boolean {
        AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton("확인") { _, _ -> result.confirm() }
            .apply { if (cancellable) setNegativeButton("취소") { _, _ -> result.cancel() } }
            .setOnCancelListener { result.cancel() }
            .show()
        return true
    }
}
