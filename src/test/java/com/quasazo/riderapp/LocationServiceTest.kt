package com.quasazo.riderapp

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Application
import android.content.ContentValues
import android.database.DatabaseUtils
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import com.quasazo.riderapp.stubs.RiderApiStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    private val context get() = RiderApp.context as Application
    private val locations get() = context.getSystemService(LocationManager::class.java)
    private val api = RiderApiStandIn()
    private lateinit var app: RiderApp
    private var service: ServiceController<LocationService>? = null

    @Before
    fun setUp() {
        System.setProperty("riderapp.api", api.url)
        api.riders[token('1')] = RiderApiStandIn.Rider("42")
        shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION)
        shadowOf(locations).setProviderEnabled(GPS_PROVIDER, true)
        app = RiderApp()
    }

    @After
    fun tearDown() {
        service?.destroy()
        api.stop()
        System.clearProperty("riderapp.api")
    }

    private fun token(c: Char) = "$c".repeat(64)

    /** Saves an enabled session through the bridge and runs the service MainActivity starts. */
    private fun start(c: Char = '1'): LocationService {
        service?.destroy()
        val session = JSONObject().put("token", token(c)).put("riderId", "42").put("agreed", true).put("receiving", true)
        app.ask("saveRiderSession", session.put("intervalSec", 60))
        // The intent the session save sent to start the service, replayed here as create, then
        // startCommand with start id 1.
        val intent = shadowOf(context).nextStartedService
        return Robolectric.buildService(LocationService::class.java, intent).create().startCommand(0, 1).also { service = it }.get()
    }

    /** A fix measured at time; Robolectric spaces deliveries by elapsedRealtimeNanos, so it follows time. */
    private fun fix(lat: Double, lng: Double, time: Long) {
        val location = Location(GPS_PROVIDER).also { it.latitude = lat; it.longitude = lng; it.time = time }
        // Milliseconds become nanoseconds: a fix at 1,000 ms gets 1,000,000,000 ns. Idling the
        // main looper then delivers the fix.
        shadowOf(locations).simulateLocation(location.also { it.elapsedRealtimeNanos = time * 1_000_000 })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun session() = RiderSessionStore.read(context)

    private fun outbox() = DatabaseUtils.queryNumEntries(AppNotifications.settings(context).readableDatabase, "location_outbox")

    /** Polls what the service's executor does, running what it posts to the main thread. */
    private fun await(check: () -> Boolean) {
        // Waits up to 5 s, sleeping 20 ms a pass so the executor can work, then drains the main
        // looper so its posted results land.
        val end = System.currentTimeMillis() + 5000
        while (!check()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun stopped(service: LocationService) = shadowOf(service).isStoppedBySelf

    @Test
    fun startedByTheAppItShowsItsNotificationUploadsEachFixAndStopsFromTheNotification() {
        val service = start()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("rider_location", notification.channelId)
        val at = System.currentTimeMillis()
        fix(37.5, 127.0, at)
        assertEquals(at, app.ask("getLastLocation").getJSONObject("data").getJSONObject("point").getLong("measured_at"))
        await { api.stored("42") == setOf("37.5,127.0,$at") && outbox() == 0L }
        // Replays the notification's first action into the running service as start 2; it marks
        // the session manually paused and the service stops itself.
        this.service!!.withIntent(shadowOf(notification.actions[0].actionIntent).savedIntent).startCommand(0, 2)
        assertTrue(session()!!.getBoolean("manualPaused") && stopped(service))
    }

    @Test
    fun fixesOutsideKoreaOrOutsideSixHoursBackToFiveMinutesAheadAreDropped() {
        start()
        val now = System.currentTimeMillis()
        // Six hours is 21,600,000 ms, so this 6 h 1 min old fix is dropped and the 5 h 59 min one
        // kept. Ahead of now, 240,000 ms (4 min) is kept and 360,000 ms (6 min) dropped.
        // 35.7,139.7 lies outside the area, while 33.0,124.0 is inside it.
        fix(37.5, 127.0, now - 21_660_000)
        fix(37.5, 127.0, now - 21_540_000)
        fix(35.7, 139.7, now - 3_600_000)
        fix(33.0, 124.0, now + 240_000)
        fix(37.5, 127.0, now + 360_000)
        // The last point stays at the 4-minute fix, so the dropped 6-minute one never replaced it.
        assertEquals(124.0, session()!!.getJSONObject("lastPoint").getDouble("lng"), 0.0)
        await { api.stored("42").isNotEmpty() }
        assertEquals(setOf("37.5,127.0,${now - 21_540_000}", "33.0,124.0,${now + 240_000}"), api.stored("42"))
    }

    @Test
    fun aBatchSendsAtMost50RowsAndDeletesThemOnceEachIsCountedSavedDuplicateOrRejected() {
        val db = AppNotifications.settings(context).writableDatabase
        val at = System.currentTimeMillis()
        for (i in 0 until 60) {
            db.insert(
                "location_outbox",
                null,
                ContentValues().apply {
                    put("account_id", "rider:42")
                    put("client_event_id", "e$i")
                    // Latitude 95 is beyond 90, so this row is the rejected one.
                    put("latitude", if (i == 0) 95.0 else 37.0)
                    put("longitude", 127.0)
                    // Integer division gives rows 2k and 2k+1 the same time (rows 4 and 5 are both
                    // at+2), so the second of each pair is a duplicate. Row 1 shares its time with
                    // the rejected row 0, so it is saved.
                    put("measured_at_ms", at + i / 2)
                    put("queued_at_ms", at)
                },
            )
        }
        start()
        // The first 50: 1 rejected, then 24 pairs of the same point (saved, duplicate) and 1 saved.
        await { outbox() == 10L }
        assertEquals(25, api.stored("42").size)
    }

    @Test
    fun repliesChangeTheIntervalStopSendingClearConsentOrEndTheSession() {
        api.riders[token('1')]!!.intervalSec = 30
        api.riders[token('2')] = RiderApiStandIn.Rider("42", onDuty = false)
        api.riders[token('3')] = RiderApiStandIn.Rider("42", consent = false)
        val gps = { shadowOf(locations).getLegacyLocationRequests(GPS_PROVIDER).single().intervalMillis }
        start()
        fix(37.5, 127.0, System.currentTimeMillis())
        // The 30 s interval must reach both the stored session and the live GPS request, as 30,000
        // ms.
        await { session()!!.getInt("intervalSec") == 30 && gps() == 30_000L }

        val offDuty = start('2')
        fix(37.6, 127.0, System.currentTimeMillis())
        await { stopped(offDuty) }
        assertTrue(session()!!.getBoolean("serverStopped"))
        assertEquals(0L, outbox())

        val noConsent = start('3')
        fix(37.7, 127.0, System.currentTimeMillis())
        await { stopped(noConsent) }
        assertTrue(!session()!!.getBoolean("agreed"))
        // Unlike the off-duty reply, which left the outbox empty, a reply without consent leaves
        // its one fix queued.
        assertEquals(1L, outbox())

        val unknown = start('4')
        fix(37.8, 127.0, System.currentTimeMillis())
        await { stopped(unknown) }
        assertEquals(null, session())
        assertEquals("다른 기기에서 로그인되어 로그아웃되었습니다.", app.ask("getSessionNotice").getJSONObject("data").get("message"))
        // Reading the notice consumes it, so the second read is null.
        assertEquals(JSONObject.NULL, app.ask("getSessionNotice").getJSONObject("data").get("message"))
    }
}
