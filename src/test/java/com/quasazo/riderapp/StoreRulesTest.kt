/*
 * Checks RiderSessionStore's session rules and NativeSettingsStore's login-bound settings
 * directly, without a launched activity. save() returns intervalSec, serverStopped, manualPaused
 * and whether lastPoint exists.
 */
package com.quasazo.riderapp

import android.database.DatabaseUtils
import com.quasazo.riderapp.stubs.AndroidKeyStoreStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    private fun save(token: String = "a".repeat(64), receiving: Boolean = true, interval: Int = 60) = RiderSessionStore.saveServerSession(RiderApp.context,
        JSONObject().put("token", token).put("riderId", "42").put("agreed", true).put("receiving", receiving).put("intervalSec", interval))
        .let { s -> listOf(s["intervalSec"], s["serverStopped"], s["manualPaused"], s.has("lastPoint")) }

    @Test
    fun serverSessionClampsAndCarriesOver() {
        AndroidKeyStoreStandIn.install()
        // The interval is clamped to 5..3600 seconds: 2 gives 5 and 7200 gives 3600.
        assertEquals(listOf(5, 3600), listOf(save(interval = 2)[0], save(interval = 7200)[0]))
        save()
        RiderSessionStore.update(RiderApp.context) { it.put("intervalSec", 120).put("serverStopped", true).put("manualPaused", true).put("lastPoint", JSONObject()) }
        // A save of 60 over this state keeps 120 and every flag; a save of 30 then takes 30 and
        // clears serverStopped but keeps manualPaused.
        assertEquals(listOf(120, true, true, true), save())
        assertEquals(listOf(30, false, true, true), save(interval = 30))
        // Not receiving clears manualPaused.
        assertEquals(listOf(60, false, false, true), save(receiving = false))
        RiderSessionStore.update(RiderApp.context) { it.put("manualPaused", true) }
        // A new token drops lastPoint, and, while not receiving, manualPaused too.
        assertEquals(listOf(60, false, false, false), save("b".repeat(64), receiving = false))
        assertThrows(IllegalArgumentException::class.java) { save("a".repeat(63)) }
    }

    @Test
    fun enabledNeedsAgreementNoPauseAndWork() {
        fun on(vararg f: Pair<String, Any>) = RiderSessionStore.enabled(JSONObject(mapOf("agreed" to true, "receiving" to true) + f))
        // Enabled needs agreement, no pause and no server stop, plus either receiving or an active
        // order; a null session is off.
        assertEquals(listOf(true, true, false, false, false, false, false), listOf(on(), on("receiving" to false, "activeOrders" to 1),
            on("receiving" to false), on("agreed" to false), on("manualPaused" to true), on("serverStopped" to true), RiderSessionStore.enabled(null)))
    }

    @Test
    fun soundNeedsLoginAndLogoutKeepsOutbox() {
        val store = NativeSettingsStore(RiderApp.context)
        val type = NotificationCatalog.types.getValue("new_order")
        val steps = listOf({}, { store.recordPreviewLogin("ab") }, { store.updateSetting("sound_new_order", false) })
        // Sound needs a login and the type's setting turned on.
        assertEquals(listOf(false, true, false), steps.map { it(); store.canSound(type) })
        store.writableDatabase.execSQL("INSERT INTO location_outbox VALUES(1, 'rider:42', 'e1', 37.5, 127.0, 5, 'gps', 1, 1)")
        store.setAutoLogin(true)
        store.logout()
        // Logout turns auto-login off, blanks the login id and resets the sound setting to true,
        // but leaves the outbox row.
        assertEquals("false  true 1", "${store.autoLogin()} ${store.loginId()} ${store.snapshot()["sound_new_order"]} " +
            DatabaseUtils.queryNumEntries(store.readableDatabase, "location_outbox"))
    }
}
