/*
 * Runs a startup sequence on an activity before it releases queued callbacks: first the
 * notification permission request, then a battery-optimization guide dialog. Each prompt is
 * recorded in "startup-permissions" preferences before it is shown, so it appears at most once per
 * install. whenReady queues an action and calls start. start moves the sequence forward only while
 * the activity is resumed and no prompt is open, and drain runs and empties the queue once the
 * sequence is ready. The class must be built before the activity starts, because
 * registerForActivityResult has to be called by then.
 */
package com.quasazo.riderapp

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import android.app.Activity

class StartupPermissions(private val activity: ComponentActivity) {
    private val prefs = activity.getSharedPreferences("startup-permissions", Context.MODE_PRIVATE)
    private val callbacks = arrayListOf<() -> Unit>()
    private var ready = false
    private var askingNotification = false
    private var showingBattery = false
    /**
     * The result value is ignored, so the flow continues whether the permission is granted or
     * denied; posting defers start out of the result callback, and start still returns early if
     * the activity is not resumed.
     */
    private val notification = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        askingNotification = false
        activity.window.decorView.post {
            start()
        }
    }

    val isReady: Boolean get() = ready

    fun start() {
        // State is left unchanged here, so the flow continues only if start is called again later.
        if (
            !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) ||
            activity.isFinishing
        ) return
        // Once ready, start only flushes the callbacks queued so far.
        if (ready) { drain(); return }
        // Stops a second prompt from opening while one is already showing.
        if (askingNotification || showingBattery) return
        // POST_NOTIFICATIONS is a runtime permission only on Android 13 (TIRAMISU) and above; the
        // flag is saved before launching, so a denial is not asked again.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED &&
            !prefs.getBoolean("notification_asked", false)
        ) {
            askingNotification = true
            prefs.edit().putBoolean("notification_asked", true).apply()
            notification.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        // Shown only once, even if the user never changes the setting.
        if (
            !activity.getSystemService(PowerManager::class.java)
                .isIgnoringBatteryOptimizations(activity.packageName) &&
            !prefs.getBoolean("battery_guide_seen", false)
        ) {
            showingBattery = true
            prefs.edit().putBoolean("battery_guide_seen", true).apply()
            AlertDialog.Builder(activity)
                .setTitle("백그라운드 알림 설정")
                .setMessage("주문·배달 알림이 늦게 오지 않도록 배터리 설정을 확인해 주세요.\n\n설정에서 이 앱을 찾아 ‘최적화하지 않음’을 선택해 주세요. 삼성 기기의 절전 앱·초절전 앱에 포함되어 있다면 해당 목록에서도 제외해 주세요.\n\n나중에 앱 설정에서도 다시 열 수 있습니다.")
                .setPositiveButton("설정으로 이동") { _, _ ->
                    showingBattery = false
                    // True when either settings screen started.
                    val opened = openBatterySettings(activity)
                    ready = true
                    // When the settings screen opened, callbacks run after returning to the activity
                    if (!opened) drain()
                }
                .setNegativeButton("나중에") { _, _ ->
                    showingBattery = false
                    // Choosing later still marks the flow ready and runs the callbacks.
                    finish()
                }
                .setOnCancelListener {
                    showingBattery = false
                    // A back or outside dismissal is treated the same as choosing later.
                    finish()
                }
                .show()
            return
        }
        // Nothing is left to ask, so the flow becomes ready at once.
        finish()
    }

    fun whenReady(action: () -> Unit) {
        callbacks.add(action)
        start()
    }

    private fun finish() {
        ready = true
        drain()
    }

    private fun drain() {
        // Callbacks queued while the activity is not resumed wait until a later start or whenReady
        // call.
        if (!ready || !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        // The list is copied and cleared first, so a callback that calls whenReady again does not
        // change the list being iterated; its action runs through a nested drain.
        val pending = callbacks.toList()
        callbacks.clear()
        pending.forEach { it() }
    }

    companion object {
        /**
         * Tries the battery-optimization list first and falls back to the app details page; any
         * stops at the first intent that launches, and the result is false only if both fail.
         */
        fun openBatterySettings(context: Context): Boolean =
            listOf(
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}")
                ),
            ).any { intent ->
                if (context !is Activity) {
                    // A context that is not an activity needs NEW_TASK to start an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                runCatching { context.startActivity(intent) }.isSuccess
            }
    }
}
