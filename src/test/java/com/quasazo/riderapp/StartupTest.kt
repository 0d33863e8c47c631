/*
 * Tests MainActivity's startup prompts, consent screen, link routing and back handling.
 * launch(done = false) leaves the startup-permissions flags unset, so the notification request and
 * battery guide appear. tap() clicks Compose nodes by text, and press() clicks the latest dialog.
 * page() answers the last script the activity evaluated, as the bundled page would. go() reports
 * whether the activity kept a URL out of the WebView.
 */
package com.quasazo.riderapp

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.quasazo.riderapp.stubs.Page
import com.quasazo.riderapp.stubs.Screen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val page2 = "https://appassets.androidplatform.net/assets/index.html?p=2"
    private lateinit var app: RiderApp

    private fun launch(done: Boolean = true) = RiderApp(startupDone = done).also { app = it; it.idle() }
    /**
     * Flattens the semantics tree depth first, each node before its children.
     */
    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::nodes)

    private fun tap(text: String) {
        nodes(Screen.roots(app.activity).single().semanticsOwner.rootSemanticsNode)
            .first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true && SemanticsActions.OnClick in it.config }
            .config[SemanticsActions.OnClick].action!!()
        app.idle()
    }

    private fun press(button: Int) = Screen.dialog()!!.getButton(button).performClick().also { app.idle() }
    private fun back() = app.activity.onBackPressedDispatcher.onBackPressed()
    private fun page(answer: String) = shadowOf(app.webView).lastEvaluatedJavascriptCallback.onReceiveValue(answer).also { app.idle() }
    private fun started() = shadowOf(app.activity).nextStartedActivity
    private fun go(url: String) = Page.navigate(app.webView, url)
    /**
     * Without serverAgreed the consent screen is shown, and the returned list fills once the
     * choice is made.
     */
    private fun login(riderId: String, agreed: Boolean = false) = app.rider(JSONObject().put("type", "login").put("riderId", riderId).put("serverAgreed", agreed))

    private fun askNotifications() {
        launch(done = false)
        val asked = shadowOf(app.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        // The notification permission is requested first, with no dialog on screen yet.
        assertNull(Screen.dialog())
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        app.idle()
    }

    @Test
    fun startupAsksForNotificationsThenShowsTheBatteryGuideOnce() {
        askNotifications()
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started().action)
        // A second launch without the flags preset shows neither prompt, so both are remembered
        // once seen.
        launch(done = false)
        assertNull(shadowOf(app.activity).lastRequestedPermission)
        assertNull(Screen.dialog())
    }

    @Test
    fun actionsQueuedBeforeTheBatteryGuideRunWhenItIsPutOff() {
        askNotifications()
        // Asked while the battery guide is open, the refresh waits; putting the guide off runs it,
        // and it stops LocationService.
        app.activity.refreshTrackingSession()
        assertNull(shadowOf(app.activity).nextStoppedService)
        press(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(LocationService::class.java.name, shadowOf(app.activity).nextStoppedService.component!!.className)
    }

    @Test
    fun loginShowsTheConsentScreenAndAnswersTheChoice() {
        launch()
        val replies = login("42")
        tap("동의하고 계속")
        assertEquals(listOf("consent:accepted"), replies)
        assertFalse(Screen.texts(app.activity).contains("동의하고 계속"))
    }

    @Test
    fun consentIsDeclinedByButtonBackBlankRiderOrASecondRequest() {
        launch()
        // A server-agreed login is accepted at once, and a blank rider id is declined at once.
        assertEquals(listOf("consent:accepted"), login("42", agreed = true))
        assertEquals(listOf("consent:declined"), login(" "))
        val first = login("42")
        // A second request while one is pending is declined straight away, and the consent screen
        // stays up for tapping.
        assertEquals(listOf("consent:declined"), login("43"))
        tap("동의하지 않음")
        assertEquals(listOf("consent:declined"), first)
        val second = login("42")
        back()
        assertEquals(listOf("consent:declined"), second)
        // Back on the consent screen is handled there: no script was ever sent to the page.
        assertNull(shadowOf(app.webView).lastEvaluatedJavascript)
    }

    @Test
    fun linksStayOpenTheDialerBrowserOrMapAppOrAreBlocked() {
        launch()
        // Another bundled page stays in the WebView. Every other link is taken over and either
        // starts an activity or, for intent: links, starts nothing.
        assertFalse(go(page2))
        assertEquals(page2, app.webView.url)
        assertTrue(go("tel:0212345678"))
        assertEquals(Intent.ACTION_DIAL, started().action)
        assertTrue(go("https://example.com/"))
        assertEquals("https://example.com/", started().dataString)
        assertTrue(go("nmap://search?query=a"))
        assertEquals("com.nhn.android.nmap", started().`package`)
        val kakao = "https://map.kakao.com/link/to/a,37.5,127"
        assertTrue(go(kakao))
        assertEquals(kakao, started().dataString)
        assertTrue(go("intent://x#Intent;end"))
        assertNull(started())
    }

    @Test
    fun naverMapLinksLeadToTheStoreWhenTheAppIsMissingAndOnlyFromBundledPages() {
        launch()
        val store = "https://play.google.com/store/apps/details?id=com.nhn.android.nmap"
        // With activity checks on, only intents that resolve can start, so the map app counts as
        // missing while the store link resolves to the registered activity.
        shadowOf(app.activity.application).checkActivities(true)
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "s"; name = "S" } }
        shadowOf(app.activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(store)), info)
        assertTrue(go("nmap://route/car?dlat=37.5&dlng=127"))
        assertEquals("네이버지도 앱을 설치해주세요.", ShadowToast.getTextOfLatestToast())
        assertEquals(store, started().dataString)
        app.webView.loadUrl("https://example.com/")
        // Checks go off so that any start would be recorded. None is, since the current page is no
        // longer bundled.
        shadowOf(app.activity.application).checkActivities(false)
        assertTrue(go("nmap://search?query=a"))
        assertNull(started())
    }

    @Test
    fun backAtTheFirstPageAsksBeforeFinishing() {
        launch()
        back()
        // false tells the activity that no sheet was open, so at the first page it asks before
        // finishing.
        page("false")
        assertEquals("앱을 종료하시겠습니까?", shadowOf(Screen.dialog()).message.toString())
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(app.activity.isFinishing)
    }

    @Test
    fun backClosesAnOpenSheetElseGoesBackInHistory() {
        launch()
        val first = app.webView.url
        go(page2)
        back()
        // true means the page closed a sheet itself, so the WebView does not go back.
        page("true")
        assertEquals(0, shadowOf(app.webView).goBackInvocations)
        back()
        // With history behind it, the activity goes back instead of asking.
        page("false")
        assertEquals(first, app.webView.url)
        assertNull(Screen.dialog())
    }
}
