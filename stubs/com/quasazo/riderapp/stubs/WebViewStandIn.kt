/*
 * Stand-in for what a device's WebView does and Robolectric's lacks. Loading a URL goes through
 * the WebViewClient as on a device: shouldInterceptRequest (where the asset loader serves the
 * bundled page), then, after LOAD_MILLIS, the page's started, commit-visible and finished callbacks, or the error
 * callback when nothing serves the page. WEB_MESSAGE_LISTENER is supported and
 * WebViewCompat.addWebMessageListener keeps each named channel, so that Page can post messages
 * into it as the page would and gather the replies. No JavaScript runs: what the page would
 * answer to evaluateJavascript, a run answers through Robolectric's ShadowWebView.
 */
package com.quasazo.riderapp.stubs

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.WeakHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowPageWebView : ShadowWebView() {
    @RealObject
    lateinit var real: WebView

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        pushEntryToHistory(url)
        Handler(Looper.getMainLooper()).postDelayed({ load(url) }, LOAD_MILLIS)
    }

    private fun load(url: String) {
        val client = webViewClient ?: return
        val request = Request(Uri.parse(url), true)
        val response = client.shouldInterceptRequest(real, request)
        if (response?.data == null) {
            client.onReceivedError(real, request, object : WebResourceError() {
                override fun getErrorCode() = WebViewClient.ERROR_FILE_NOT_FOUND
                override fun getDescription() = "net::ERR_FILE_NOT_FOUND"
            })
            return
        }
        response.data.close()
        client.onPageStarted(real, url, null)
        client.onPageCommitVisible(real, url)
        client.onPageFinished(real, url)
    }

    companion object {
        /** How long a page takes to load: a run sees the splash until its clock passes this. */
        const val LOAD_MILLIS = 300L
    }
}

@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String): Boolean = feature == WebViewFeature.WEB_MESSAGE_LISTENER
    }
}

@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    companion object {
        internal val channels = WeakHashMap<WebView, MutableMap<String, WebViewCompat.WebMessageListener>>()

        @JvmStatic
        @Implementation
        fun addWebMessageListener(
            webView: WebView,
            jsObjectName: String,
            allowedOriginRules: Set<String>,
            listener: WebViewCompat.WebMessageListener,
        ) {
            channels.getOrPut(webView) { mutableMapOf() }[jsObjectName] = listener
        }
    }
}

private class Request(private val uri: Uri, private val mainFrame: Boolean) : WebResourceRequest {
    override fun getUrl() = uri
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** What the bundled page does in a run: posts into a channel and follows links. */
object Page {
    const val ORIGIN = "https://appassets.androidplatform.net"

    fun webView(activity: Activity): WebView = find(activity.window.decorView) ?: error("no WebView on screen")

    private fun find(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }

    /**
     * Posts data into the named channel as the page at the WebView's current URL would, from
     * origin and from the main frame or a subframe; the list gathers the replies as they come.
     */
    fun post(view: WebView, channel: String, data: String, origin: String = ORIGIN, mainFrame: Boolean = true): List<String> {
        val replies = mutableListOf<String>()
        val listener = ShadowWebViewCompat.channels[view]?.get(channel) ?: error("the page has no $channel channel")
        listener.onPostMessage(view, WebMessageCompat(data), Uri.parse(origin), mainFrame, object : JavaScriptReplyProxy() {
            override fun postMessage(message: String) {
                replies += message
            }

            override fun postMessage(arrayBuffer: ByteArray) {
                replies += String(arrayBuffer)
            }
        })
        return replies
    }

    /** Follows a link as a tap in the page would: the client may take it over, else the WebView loads it. */
    fun navigate(view: WebView, url: String, mainFrame: Boolean = true): Boolean {
        val taken = Shadow.extract<ShadowPageWebView>(view).webViewClient.shouldOverrideUrlLoading(view, Request(Uri.parse(url), mainFrame))
        if (!taken && mainFrame) view.loadUrl(url)
        return taken
    }
}
