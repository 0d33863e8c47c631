/*
 * The start on this machine: launches MainActivity as Android's launcher would, on Robolectric with
 * the stand-ins of this folder (the WebView's page loading and message channels, the
 * AndroidKeyStore, the rider API on 127.0.0.1), goes through the startup screens as a user would,
 * then posts the messages given in the system property page as the bundled page would. At each
 * step it prints what the screen shows (the Compose texts and any dialog) and writes a screenshot
 * to target/screen-<step>.png. Run it with:
 *   mvn -q test -Dtest=Launcher [-Dpage='RiderNative {"type":"login","riderId":"42"}']
 */
package com.quasazo.riderapp.stubs

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.quasazo.riderapp.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        val api = RiderApiStandIn()
        System.setProperty("riderapp.api", api.url)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        Screen.show(activity, "launch")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ShadowPageWebView.LOAD_MILLIS))
        Screen.show(activity, "page")
        val asked = shadowOf(activity).lastRequestedPermission
        if (asked != null) {
            println("asks for: ${asked.requestedPermissions.joinToString()} -> allowed")
            shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            shadowOf(Looper.getMainLooper()).idle()
            Screen.show(activity, "permissions")
        }
        Screen.dialog()?.let {
            println("taps: ${it.getButton(AlertDialog.BUTTON_NEGATIVE).text}")
            it.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        Screen.show(activity, "ready")
        // -Dpage='<channel> <message>' posts messages (one per line) as the bundled page would.
        System.getProperty("page").orEmpty().lines().filter { it.isNotBlank() }.forEachIndexed { i, line ->
            val (channel, data) = line.trim().split(" ", limit = 2)
            val replies = Page.post(Page.webView(activity), channel, data)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ShadowPageWebView.LOAD_MILLIS))
            println("page posts to $channel: $data\n  replies: $replies")
            Screen.show(activity, "message-${i + 1}")
        }
        api.stop()
    }
}

/** What the screen shows: the Compose texts, the dialog on top, and a screenshot. */
object Screen {
    fun texts(activity: Activity): List<String> = roots(activity).flatMap { texts(it.semanticsOwner.unmergedRootSemanticsNode) }

    /** The Compose roots in the activity's window. */
    fun roots(activity: Activity): List<RootForTest> = mutableListOf<RootForTest>().also { collect(activity.window.decorView, it) }

    private fun collect(view: View, into: MutableList<RootForTest>) {
        if (view is RootForTest) into += view
        if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it), into) }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            node.children.flatMap { texts(it) }

    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    fun describe(dialog: AlertDialog): String =
        listOfNotNull(
            shadowOf(dialog).title?.toString()?.takeIf { it.isNotEmpty() },
            shadowOf(dialog).message?.toString(),
            listOf(AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE)
                .mapNotNull { dialog.getButton(it)?.text?.toString()?.takeIf { text -> text.isNotEmpty() } }
                .joinToString(" | ", "[ ", " ]"),
        ).joinToString("\n  ")

    fun shot(activity: Activity): Bitmap {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        dialog()?.window?.decorView?.let { top ->
            canvas.translate((view.width - top.width) / 2f, (view.height - top.height) / 2f)
            top.draw(canvas)
        }
        return bitmap
    }

    fun show(activity: Activity, step: String) {
        println("== screen: $step (WebView at ${Page.webView(activity).url})")
        texts(activity).forEach { println("  $it") }
        dialog()?.let { println("  dialog: ${describe(it)}") }
        val file = File("target/screen-$step.png")
        file.outputStream().use { shot(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screenshot: ${file.path}")
    }
}
