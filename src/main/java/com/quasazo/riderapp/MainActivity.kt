/*
 * MainActivity hosts a rider web UI served from bundled assets inside a WebView, and turns the
 * page's messages into native session, consent, permission and location-service actions. A page
 * message reaches RiderWebView's listener, which calls back into handleLoginRequest,
 * setDeliveryReceiving or logoutRider on the UI thread. The receiving path re-reads
 * RiderSessionStore in syncNativeSession, then asks for location permission and waits for
 * StartupPermissions before starting LocationService. A start attempted while the activity is not
 * resumed is parked in pendingServiceStart, and onResume completes it. While consentRider is set,
 * a consent screen covers the web view and consentReply holds the page's pending answer.
 */
package com.quasazo.riderapp

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.quasazo.riderapp.ui.theme.RiderAppTheme
import org.json.JSONObject

class MainActivity : ComponentActivity() {
  private var activeRider: String? = null
  /**
   * Holds the rider whose location prompt has already been launched, so the system dialog is shown
   * at most once per rider until the rider changes or the session is reset.
   */
  private var permissionRequestedFor: String? = null
  private var deliveryReceiving = false
  /**
   * Set when the service start was blocked because the activity was not RESUMED; onResume consumes
   * it.
   */
  private var pendingServiceStart = false
  private lateinit var startupPermissions: StartupPermissions
  /**
   * Pending answer for the page's login message; each path that resolves it invokes it once and
   * then nulls it.
   */
  private var consentReply: ((Boolean) -> Unit)? = null
  /**
   * Compose state, so setting or clearing it shows or hides the consent screen on the next
   * recomposition.
   */
  private var consentRider by mutableStateOf<String?>(null)

  private val locationPermissionLauncher = registerForActivityResult(
    ActivityResultContracts.RequestMultiplePermissions(),
  ) {
    // Checks the permissions actually held rather than the result map, so granting only coarse
    // location is enough to continue.
    if (hasLocationPermission()) {
      requestNotificationAndStart()
      return@registerForActivityResult
    }
    Toast.makeText(
      this,
      "위치 권한이 없어 위치 수집을 시작하지 않았습니다.",
      Toast.LENGTH_LONG,
    ).show()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Must run before anything that calls refreshTrackingSession or onResume, because
    // startupPermissions is lateinit.
    startupPermissions = StartupPermissions(this)
    PushRuntime.channels(this)
    PushDebugLog.record(this, "app_opened", detail = "diagnostics_enabled")
    PushRuntime.capture(this, intent)
    PushRegistration.sync(this)
    enableEdgeToEdge()
    setContent {
      RiderAppTheme {
        // The splash stays on top, with a white container, until the WebView reports its first
        // frame.
        var splashVisible by remember { mutableStateOf(true) }
        Scaffold(
          modifier = Modifier.fillMaxSize(),
          containerColor = if (splashVisible) Color.White else MaterialTheme.colorScheme.background,
        ) { padding ->
          Box(
            modifier = Modifier
              .fillMaxSize()
              .padding(padding),
            contentAlignment = Alignment.TopStart,
          ) {
            RiderWebView(
              modifier = Modifier.fillMaxSize(),
              onLoginRequest = { riderId, serverAgreed, reply -> handleLoginRequest(riderId, serverAgreed, reply) },
              onLogoutRequest = ::logoutRider,
              onReceivingChanged = ::setDeliveryReceiving,
              onFirstFrame = { splashVisible = false },
            )
            if (splashVisible) {
              RiderSplashScreen()
            }
            // The consent screen sits above the web view, and the system back button counts as
            // declining.
            consentRider?.let {
              BackHandler { declineConsent() }
              LocationConsentScreen(
                onAgree = {
                  if (consentRider != null) {
                    consentRider = null
                    consentReply?.invoke(true)
                    consentReply = null
                  }
                },
                onDecline = ::declineConsent,
              )
            }
          }
        }
      }
    }
  }

  /**
   * A blank rider id, or a login that arrives while another consent is still open, is declined at
   * once. Server-side agreement skips the screen. Otherwise the reply waits; for example, rider
   * "r1" with serverAgreed false shows the screen, and Agree answers true.
   */
  private fun handleLoginRequest(riderId: String, serverAgreed: Boolean, reply: (Boolean) -> Unit) {
    if (riderId.isBlank() || consentRider != null) {
      reply(false)
      return
    }
    if (serverAgreed) {
      reply(true)
      return
    }
    consentReply = reply
    consentRider = riderId
  }

  /**
   * Called from the native bridge after a login is recorded; the session sync waits until startup
   * permissions are ready.
   */
  fun refreshTrackingSession() {
    startupPermissions.whenReady { syncNativeSession() }
  }

  private fun syncNativeSession() {
    // The session may be null, which yields a null rider, and the enabled flag is then taken from
    // that null session.
    val session = RiderSessionStore.read(this)
    val nextRider = session?.optString("riderId")
    // A different rider, null included, clears the prompt memory so the new rider can be asked
    // again.
    if (activeRider != nextRider) permissionRequestedFor = null
    activeRider = nextRider
    deliveryReceiving = RiderSessionStore.enabled(session)
    if (!deliveryReceiving) {
      pendingServiceStart = false
      stopService(Intent(this, LocationService::class.java))
      return
    }
    requestLocationPermission()
  }

  // The stored session decides the receiving state, so the passed flag is not used directly.
  private fun setDeliveryReceiving(enabled: Boolean) {
    syncNativeSession()
  }

  /**
   * Rejects any pending consent, forgets the rider and stops the location service.
   */
  private fun logoutRider() {
    consentRider = null
    consentReply?.invoke(false)
    consentReply = null
    activeRider = null
    permissionRequestedFor = null
    deliveryReceiving = false
    pendingServiceStart = false
    stopService(Intent(this, LocationService::class.java))
  }

  /**
   * Has the same effect as logout, so a refused consent leaves no rider active and no service
   * running.
   */
  private fun declineConsent() {
    consentRider = null
    consentReply?.invoke(false)
    consentReply = null
    activeRider = null
    permissionRequestedFor = null
    deliveryReceiving = false
    pendingServiceStart = false
    stopService(Intent(this, LocationService::class.java))
  }

  override fun onStart() {
    super.onStart()
    PushRuntime.setVisible(true)
  }

  override fun onStop() {
    // Visibility is cleared before super.onStop, and the foreground notifications are stopped with
    // it.
    PushRuntime.setVisible(false)
    AppNotifications.stop()
    super.onStop()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Stores the newest intent so later getIntent calls see it, then passes it to the push
    // runtime.
    setIntent(intent)
    PushRuntime.capture(this, intent)
  }

  override fun onResume() {
    super.onResume()
    PushSoundDiagnostics.capturePosted(this)
    PushRegistration.sync(this)
    // Posted to the decor view so it runs after the window is set up. RESUMED is checked again
    // because the runnable may run after a pause. Without a parked start, the service is restarted
    // whenever receiving is on and permission is held.
    window.decorView.post {
      startupPermissions.start()
      if (!startupPermissions.isReady) return@post
      if (pendingServiceStart && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        pendingServiceStart = false
        startLocationServiceWhenVisible()
      } else if (deliveryReceiving && hasLocationPermission()) {
        startLocationServiceWhenVisible()
      }
    }
  }

  private fun hasLocationPermission(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
      ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

  /**
   * Does nothing without an active, receiving rider. If permission is already held it goes
   * straight on; otherwise it launches the request once for each rider.
   */
  private fun requestLocationPermission() {
    if (activeRider == null || !deliveryReceiving) return
    if (hasLocationPermission()) {
      requestNotificationAndStart()
      return
    }
    if (permissionRequestedFor == activeRider) return
    permissionRequestedFor = activeRider
    locationPermissionLauncher.launch(
      arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
    )
  }

  /**
   * The start waits until StartupPermissions reports ready.
   */
  private fun requestNotificationAndStart() {
    if (activeRider == null || !deliveryReceiving) return
    startupPermissions.whenReady { startLocationServiceWhenVisible() }
  }

  private fun startLocationServiceWhenVisible() {
    // Re-reads the stored session as well as the in-memory flag, so a session that was switched
    // off in storage prevents the start.
    if (activeRider == null || !deliveryReceiving || !RiderSessionStore.enabled(RiderSessionStore.read(this)) || !hasLocationPermission()) return
    // Android limits starting a foreground service from the background, so the start is parked
    // until onResume.
    if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
      pendingServiceStart = true
      return
    }
    ContextCompat.startForegroundService(this, Intent(this, LocationService::class.java))
  }
}

/**
 * Builds the WebView for the bundled rider page, routes back presses through the page, and
 * forwards the page's RiderNative messages to the given callbacks.
 */
@Composable
fun RiderWebView(
    modifier: Modifier = Modifier,
    onLoginRequest: (String, Boolean, (Boolean) -> Unit) -> Unit,
    onLogoutRequest: () -> Unit = {},
    onReceivingChanged: (Boolean) -> Unit = {},
    onFirstFrame: () -> Unit = {},
) {
    // A single-slot holder shares the live WebView between the back handler, the factory and the
    // release lambda without causing recomposition.
    val views = remember { arrayOfNulls<WebView>(1) }
    // rememberUpdatedState lets the factory-created listeners, which outlive recompositions, call
    // the newest callbacks.
    val currentOnFirstFrame = rememberUpdatedState(onFirstFrame)
    val firstFrameSent = remember { mutableStateOf(false) }
    val currentOnLoginRequest = rememberUpdatedState(onLoginRequest)
    val currentOnLogoutRequest = rememberUpdatedState(onLogoutRequest)
    val currentOnReceivingChanged = rememberUpdatedState(onReceivingChanged)
    val context = LocalContext.current
    // Throws ClassCastException if this is composed outside a ComponentActivity.
    val activity = context as ComponentActivity

    // First tries to close an open sheet through its close button. evaluateJavascript returns the
    // result JSON-encoded, so a closed sheet gives "true". Otherwise it goes back in history, and
    // at the root it asks before finishing.
    val onBack: () -> Unit = remember(views, activity) {
        {
            val wv = views[0]
            if (wv != null) {
                wv.evaluateJavascript(
                    """(function() {
    const close = document.querySelector('.sheet-overlay:not([hidden]) button[data-action^="close"]');
    if (close) { close.click(); return true; }
    return false;
})()""",
                ) { result ->
                    if (result != "true") {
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
                // The slot is filled first so onBack can reach the view while the page is still
                // loading.
                views[0] = this
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // File and content access are off because pages come through the asset loader's
                // https origin instead.
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                // Fixes text scaling at 100 percent, ignoring the system font size.
                settings.textZoom = 100
                AppNativeBridge.install(
                    view = this,
                    onLogout = { currentOnLogoutRequest.value() },
                    onLoginRecorded = { (activity as? MainActivity)?.refreshTrackingSession() },
                )
                // On WebViews without this feature no listener is installed, so page messages are
                // not handled.
                if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                    WebViewCompat.addWebMessageListener(
                        this,
                        "RiderNative",
                        setOf("https://appassets.androidplatform.net"),
                    ) { view, message, sourceOrigin, isMain, reply ->
                        val viewUri = Uri.parse(view.url.orEmpty())
                        // Only messages from the main frame are accepted, and only from the
                        // appassets https origin with the page under /assets/.
                        if (!isMain) return@addWebMessageListener
                        if (sourceOrigin.toString().trimEnd('/') != "https://appassets.androidplatform.net") return@addWebMessageListener
                        if (viewUri.scheme != "https" || viewUri.host != "appassets.androidplatform.net") return@addWebMessageListener
                        if (!viewUri.path.orEmpty().startsWith("/assets/")) return@addWebMessageListener
                        // Unparseable data gives null, so every type check below fails and the
                        // message is ignored.
                        val json = runCatching { JSONObject(message.data.orEmpty()) }.getOrNull()
                        // On session expiry it logs out natively and then clears the push
                        // registration, the stored session and the notification state.
                        if (json?.optString("type") == "sessionExpired") {
                            activity.runOnUiThread {
                                currentOnLogoutRequest.value()
                                PushRegistration.clear(view.context)
                                RiderSessionStore.clear(view.context)
                                AppNotifications.stop()
                                AppNotifications.settings(view.context).logout()
                                AppNotifications.cancelEventNotifications(view.context)
                            }
                        }
                        // The enabled field must be a real JSON boolean; for example, the string
                        // "true" is ignored.
                        if (json?.optString("type") == "setReceiving" && json.opt("enabled") is Boolean) {
                            val enabled = json.getBoolean("enabled")
                            activity.runOnUiThread { currentOnReceivingChanged.value(enabled) }
                        }
                        if (json?.optString("type") == "login") {
                            activity.runOnUiThread {
                                // The consent result goes back to the sending page as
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
                // firstFrameSent is remembered outside the factory, so the first-frame callback is
                // not repeated when a view is recreated.
                webViewClient = RiderWebViewClient(
                    assetLoader = assetLoader,
                    context = ctx,
                    notifiedFirstFrame = firstFrameSent,
                    onFirstFrame = { currentOnFirstFrame.value() },
                    notifiedModules = mutableStateOf(false),
                )
                webChromeClient = RiderWebChromeClient(ctx)
                loadUrl("https://appassets.androidplatform.net/assets/index.html")
            }
        }
    }

    // Detaches push handling and empties the slot before destroying, so a late back press finds no
    // view.
    val releaseView = remember(views) {
        { view: WebView ->
            PushRuntime.detach()
            views[0] = null
            view.stopLoading()
            view.destroy()
        }
    }

    AndroidView(factory = createView, modifier = modifier, onRelease = releaseView)
}
