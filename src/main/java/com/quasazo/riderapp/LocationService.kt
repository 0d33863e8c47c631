/*
 * Runs a foreground service that gathers device locations, queues each accepted fix in a local
 * SQLite outbox and uploads them to a server in batches. onStartCommand checks the stored session,
 * promotes the service to the foreground and starts GPS or network updates through collect(). The
 * listener filters each fix, saves it as lastPoint and hands the outbox insert to a single-thread
 * executor. schedule() queues flush() on that same executor; flush sends up to 50 rows, deletes
 * them once the reply checks out and reschedules itself. Server replies can change the interval,
 * pause sending or end the session, and each of these ends in stopSelf() posted to the main
 * thread.
 */
package com.quasazo.riderapp

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class LocationService : Service() {
    private lateinit var manager: LocationManager
    private val main = Handler(Looper.getMainLooper())
    /**
     * One worker thread runs both outbox inserts and flush(), so database writes and uploads are
     * serialized.
     */
    internal val executor = Executors.newSingleThreadScheduledExecutor()
    /**
     * Pending flush; schedule() cancels it before queuing another, so at most one flush waits at a
     * time.
     */
    private var scheduled: ScheduledFuture<*>? = null

    @Volatile
    private var connection: HttpURLConnection? = null
    /**
     * Consecutive failed flushes, capped at 5 and reset to 0 after a confirmed upload; only flush
     * touches it.
     */
    private var failures = 0

    @Volatile
    private var intervalSec = 60
    /**
     * Sent as X-BD-Token; stillCurrent compares it with the stored session to notice logout or
     * re-login.
     */
    private var token = ""

    @Volatile
    internal var running = false
    /**
     * "rider:<riderId>" key that tags outbox rows, so uploads and cleanup only touch the current
     * rider's points.
     */
    internal var account = ""
    /**
     * True while the listener is registered with at least one provider, so removeUpdates runs only
     * when needed.
     */
    private var collecting = false

    override fun onCreate() {
        super.onCreate()
        manager = getSystemService(LOCATION_SERVICE) as LocationManager
        // Notification channels exist only from API 26; low importance keeps the ongoing
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "라이더 위치 수집", NotificationManager.IMPORTANCE_LOW).apply {
                    description = "배달 업무용 위치 수집·전송 상태"
                },
            )
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's stop action sets manualPaused in the session before stopping.
        if (intent?.action == ACTION_STOP) {
            RiderSessionStore.update(this) { it.put("manualPaused", true) }
            stopSelf()
            return START_NOT_STICKY
        }
        val session = RiderSessionStore.read(this)
        if (!RiderSessionStore.enabled(session) || !hasPermission()) {
            stopSelf()
            return START_NOT_STICKY
        }
        val nextToken = session!!.getString("token")
        val nextAccount = "rider:${session.getString("riderId")}"
        // If the token or rider changed while running, the service stops instead of switching
        // identity mid-stream.
        if (running && (token != nextToken || account != nextAccount)) {
            stopSelf()
            return START_NOT_STICKY
        }
        token = nextToken
        account = nextAccount
        // A missing value gives 60; out-of-range values clamp, e.g. 2 becomes 5 and 7200 becomes
        // 3600.
        val nextInterval = session.optInt("intervalSec", 60).coerceIn(5, 3600)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 the location foreground type is declared; a SecurityException from
                // either call reaches the catch and stops the service.
                startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else {
                startForeground(NOTIFICATION_ID, notification())
            }
            // First start collects and queues the first flush after 1 second; a repeat start
            // re-registers updates only when the interval changed and leaves the pending flush
            // alone.
            if (!running) {
                running = true
                isActive = true
                intervalSec = nextInterval
                collect()
                schedule(1)
            } else if (nextInterval != intervalSec) {
                intervalSec = nextInterval
                collect()
            }
        } catch (_: SecurityException) {
            stopSelf()
        }
        return START_NOT_STICKY
    }

    private fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Removes any earlier registration before requesting again, so calling it with a new
     * intervalSec replaces the old request rather than adding a second one.
     */
    private fun collect() {
        if (!hasPermission() || !running) return
        if (collecting) manager.removeUpdates(listener)
        collecting = false
        val providers = manager.allProviders
        // GPS is used only with fine permission; coarse permission alone falls back to the network
        // provider.
        if (
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            providers.contains(LocationManager.GPS_PROVIDER)
        ) {
            manager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                intervalSec * 1000L,
                0f,
                listener,
                Looper.getMainLooper(),
            )
            collecting = true
        }
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            manager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                intervalSec * 1000L,
                0f,
                listener,
                Looper.getMainLooper(),
            )
            collecting = true
        }
        // No usable provider means nothing would ever be collected, so the service ends.
        if (!collecting) stopSelf()
    }

    private val listener = object : LocationListener {
        @Deprecated("Legacy Android callback")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
        override fun onProviderEnabled(provider: String) = Unit
        override fun onProviderDisabled(provider: String) = Unit
        override fun onLocationChanged(location: Location) {
            // Runs on the main looper; fixes are ignored once stopped or when the stored session
            // is disabled.
            if (!running || !RiderSessionStore.enabled(RiderSessionStore.read(this@LocationService))) return
            // 위경도 범위나 측정 시각(6시간 전 ~ 5분 후)을 벗어난 위치는 버린다.
            if (location.latitude !in 33.0..39.0 || location.longitude !in 124.0..132.0) return
            val now = System.currentTimeMillis()
            if (location.time < now - 21_600_000L || location.time > now + 300_000L) return
            RiderSessionStore.update(this@LocationService) {
                it.put(
                    "lastPoint",
                    JSONObject()
                        .put("lat", location.latitude)
                        .put("lng", location.longitude)
                        .put("measured_at", location.time)
                        .put("provider", location.provider ?: "gps")
                        .apply { if (location.hasAccuracy()) put("accuracy", location.accuracy.toDouble()) },
                )
            }
            // Captured now so a fix queued before an account change is dropped instead of being
            // stored under the new account.
            val accountAtCapture = account
            executor.execute {
                if (!running || accountAtCapture != account) return@execute
                // runCatching absorbs insert or cleanup errors, so a failed write loses only that
                // fix and the executor keeps running.
                runCatching {
                    val database = AppNotifications.settings(this@LocationService).writableDatabase
                    database.insertOrThrow(
                        "location_outbox",
                        null,
                        ContentValues().apply {
                            put("account_id", accountAtCapture)
                            put("client_event_id", UUID.randomUUID().toString())
                            put("latitude", location.latitude)
                            put("longitude", location.longitude)
                            put("measured_at_ms", location.time)
                            put("queued_at_ms", now)
                            put("provider", location.provider ?: "gps")
                            if (location.hasAccuracy()) put("accuracy_m", location.accuracy.toDouble())
                        },
                    )
                    // Prunes rows older than 6 hours and every row of another account.
                    database.delete(
                        "location_outbox",
                        "measured_at_ms<? OR account_id<>?",
                        arrayOf((now - 21_600_000L).toString(), accountAtCapture),
                    )
                    // Keeps only the 1000 newest fixes by measurement time, ties broken by
                    // location_id, so a long offline spell drops the oldest.
                    database.execSQL(
                        "DELETE FROM location_outbox WHERE location_id NOT IN " +
                            "(SELECT location_id FROM location_outbox ORDER BY measured_at_ms DESC, location_id DESC LIMIT 1000)",
                    )
                }
            }
        }
    }

    private fun schedule(delaySec: Int) {
        if (!running || executor.isShutdown) return
        // cancel(false) never interrupts a running flush; when flush reschedules itself,
        // cancelling its own running future has no effect.
        scheduled?.cancel(false)
        scheduled = executor.schedule({ flush() }, delaySec.toLong(), TimeUnit.SECONDS)
    }

    private fun stillCurrent(): Boolean {
        if (!running) return false
        // False after teardown or once the stored token differs, such as after logout or a new
        // login.
        return RiderSessionStore.read(this)?.optString("token") == token
    }

    private fun flush() {
        if (!stillCurrent()) {
            // Runs on the executor; stopSelf is posted so lifecycle calls stay on the main thread.
            main.post { stopSelf() }
            return
        }
        var nextDelay = intervalSec
        try {
            val database = AppNotifications.settings(this).writableDatabase
            val now = System.currentTimeMillis()
            // Expires rows older than 6 hours before reading, matching the listener's age limit.
            database.delete("location_outbox", "measured_at_ms<?", arrayOf((now - 21_600_000L).toString()))
            val rows = mutableListOf<Long>()
            val points = JSONArray()
            // Oldest first, at most 50 per request; 120 queued rows take three successful flushes.
            database.rawQuery(
                "SELECT location_id,latitude,longitude,accuracy_m,provider,measured_at_ms " +
                    "FROM location_outbox WHERE account_id=? ORDER BY measured_at_ms,location_id LIMIT 50",
                arrayOf(account),
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    rows.add(cursor.getLong(0))
                    points.put(
                        JSONObject()
                            .put("lat", cursor.getDouble(1))
                            .put("lng", cursor.getDouble(2))
                            .put("measured_at", cursor.getLong(5))
                            .apply {
                                if (!cursor.isNull(3)) put("accuracy", cursor.getDouble(3))
                                if (!cursor.isNull(4)) put("provider", cursor.getString(4))
                            },
                    )
                }
            }
            // Empty outbox: no request is made, only a check again after one interval.
            if (rows.isEmpty()) {
                schedule(nextDelay)
                return
            }
            connection = (URL(API).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 15_000
                // A redirect is not followed; a 3xx reply takes the error path below and counts as
                // a failure.
                instanceFollowRedirects = false
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-BD-Token", token)
                doOutput = true
            }
            connection!!.outputStream.use {
                it.write(JSONObject().put("points", points).toString().toByteArray(Charsets.UTF_8))
            }
            val status = connection!!.responseCode
            // 401 is handled before the body is parsed; the server's message is used if the error
            // body is readable JSON that carries one, otherwise a fixed re-login message.
            if (status == 401 && stillCurrent()) {
                val serverMessage = runCatching {
                    connection!!.errorStream?.bufferedReader(Charsets.UTF_8)?.use { reader ->
                        JSONObject(reader.readText()).optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
                    }
                }.getOrNull()
                SessionInvalidation.invalidate(
                    this,
                    serverMessage ?: "로그인이 만료되었습니다. 다시 로그인해주세요.",
                )
                main.post { stopSelf() }
                return
            }
            // Non-2xx replies are read from errorStream; a missing stream or invalid JSON throws
            // into the backoff path. Text over 1,048,576 characters is cut before parsing.
            val body = ((if (status in 200..299) connection!!.inputStream else connection!!.errorStream)
                ?: error("empty_response"))
                .bufferedReader(Charsets.UTF_8).use { reader ->
                    JSONObject(reader.readText().take(1_048_576))
                }
            // The session changed during the request: the reply is dropped without deleting rows
            // or rescheduling.
            if (!stillCurrent()) {
                return
            }
            val code = body.optJSONObject("error")?.optString("code")
            if (status == 401 || code in setOf("AUTH_INVALID", "AUTH_REQUIRED", "ACCOUNT_BLOCKED", "NOT_RIDER")) {
                SessionInvalidation.invalidate(
                    this,
                    body.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
                        ?: "로그인이 만료되었습니다. 다시 로그인해주세요.",
                )
                main.post { stopSelf() }
                return
            }
            // Clears the local agreed flag and stops, leaving the queued rows in place.
            if (code == "CONSENT_REQUIRED") {
                RiderSessionStore.update(this) { it.put("agreed", false) }
                main.post { stopSelf() }
                return
            }
            // Any other failure throws into the backoff path, so the batch stays queued for retry.
            check(status in 200..299 && body.optBoolean("ok"))
            val data = body.getJSONObject("data")
            // The four counts must equal the rows sent, e.g. 48 saved plus 2 duplicate for 50 rows
            // passes, 49 fails; send must also be a boolean.
            val total = listOf("saved", "rejected", "duplicate", "off_duty").sumOf { data.optInt(it, 0) }
            check(total == rows.size && data.opt("send") is Boolean)
            // Deletes only the ids just sent for this account, so rows inserted during the request
            // stay queued.
            database.delete(
                "location_outbox",
                "account_id=? AND location_id IN (${rows.joinToString(",") { "?" }})",
                (listOf(account) + rows.map(Long::toString)).toTypedArray(),
            )
            failures = 0
            // send=false sets serverStopped and stops; this batch is already deleted.
            if (!data.getBoolean("send")) {
                RiderSessionStore.update(this) { it.put("serverStopped", true) }
                main.post { stopSelf() }
                return
            }
            // A new interval is clamped, saved to the session and applied by re-running collect on
            // the main thread, where the listener is registered.
            if (!data.isNull("next_interval_sec")) {
                nextDelay = data.getInt("next_interval_sec").coerceIn(5, 3600)
                if (nextDelay != intervalSec) {
                    intervalSec = nextDelay
                    RiderSessionStore.update(this) { it.put("intervalSec", nextDelay) }
                    main.post { if (running) collect() }
                }
            }
        } catch (_: Exception) {
            // Delay is 5 × 2^failures capped at 120: 10, 20, 40, 80, then 160 cut to 120 seconds.
            failures = (failures + 1).coerceAtMost(5)
            nextDelay = (5 * (1 shl failures)).coerceAtMost(120)
        } finally {
            // Runs on every path and clears the field, so onDestroy never disconnects a finished
            // request.
            connection?.disconnect()
            connection = null
        }
        // Early returns skip this line, which ends the flush loop when the service is stopping.
        if (stillCurrent()) schedule(nextDelay)
    }

    private fun notification(): Notification {
        // Request codes 0 and 1 keep the two PendingIntents distinct; the stop one returns to
        // onStartCommand as ACTION_STOP.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, LocationService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("해든 라이더 · 위치 수집·전송중")
            .setContentText("배달 업무용 위치를 서버로 전송합니다.")
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "중지", stop)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // running is cleared first so listener callbacks and executor tasks still in flight return
        // early; shutdownNow then interrupts the worker.
        running = false
        isActive = false
        scheduled?.cancel(true)
        connection?.disconnect()
        executor.shutdownNow()
        if (collecting) manager.removeUpdates(listener)
        collecting = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        /**
         * Process-wide flag readable through isActive() without binding; set on first start,
         * cleared in onDestroy.
         */
        @Volatile
        private var isActive = false
        fun isActive(): Boolean = isActive

        /** The rider API's location endpoint; the system property riderapp.api points a run at another server. */
        private val API: String get() = System.getProperty("riderapp.api") ?: "https://rider-api.example/ajax/api.rider.php?act=location"
        private const val CHANNEL_ID = "rider_location"
        private const val NOTIFICATION_ID = 1001
        private const val ACTION_STOP = "com.quasazo.riderapp.STOP_LOCATION"
    }
}
