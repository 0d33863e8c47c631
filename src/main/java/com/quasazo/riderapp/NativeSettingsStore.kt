package com.quasazo.riderapp

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

/**
 * The app's SQLite store: the page's settings and login record in the table settings, and the
 * location_outbox that LocationService fills and uploads. Alert settings are keyed by the alert
 * types' setting keys and default to on.
 */
class NativeSettingsStore(context: Context) : SQLiteOpenHelper(context, "native-settings.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE settings(key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        db.execSQL(
            "CREATE TABLE location_outbox(location_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id TEXT NOT NULL, " +
                "client_event_id TEXT NOT NULL UNIQUE, latitude REAL NOT NULL, longitude REAL NOT NULL, accuracy_m REAL, " +
                "provider TEXT, measured_at_ms INTEGER NOT NULL, queued_at_ms INTEGER NOT NULL)",
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS settings")
        db.execSQL("DROP TABLE IF EXISTS location_outbox")
        onCreate(db)
    }

    private fun setting(key: String): String? =
        readableDatabase.rawQuery("SELECT value FROM settings WHERE key=?", arrayOf(key)).use { if (it.moveToFirst()) it.getString(0) else null }

    private fun save(key: String, value: String) {
        writableDatabase.insertWithOnConflict(
            "settings",
            null,
            ContentValues().apply {
                put("key", key)
                put("value", value)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /** Takes the page's values for what is not stored yet (the first launch), then answers the snapshot. */
    @Synchronized
    fun bootstrap(settings: JSONObject?, autoLogin: Boolean): JSONObject {
        NotificationCatalog.types.values.forEach { type ->
            val value = settings?.opt(type.settingKey)
            if (value is Boolean && setting(type.settingKey) == null) save(type.settingKey, value.toString())
        }
        if (setting("autoLogin") == null) save("autoLogin", autoLogin.toString())
        return snapshot()
    }

    fun autoLogin(): Boolean = setting("autoLogin") == "true"

    fun loginId(): String = setting("loginId").orEmpty()

    fun setAutoLogin(value: Boolean) = save("autoLogin", value.toString())

    fun recordPreviewLogin(loginId: String) = save("loginId", loginId)

    /** Only an alert type's setting key is accepted. */
    fun updateSetting(key: String, value: Boolean) {
        require(NotificationCatalog.types.values.any { it.settingKey == key })
        save(key, value.toString())
    }

    fun snapshot(): JSONObject =
        JSONObject().apply { NotificationCatalog.types.values.forEach { put(it.settingKey, setting(it.settingKey) != "false") } }

    fun recordVerifiedLogin(loginId: String, riderId: String) {
        save("loginId", loginId)
        save("riderId", riderId)
    }

    /** Resets every setting and the login record; queued locations stay for LocationService. */
    fun logout() {
        writableDatabase.delete("settings", null, null)
    }

    /** A type sounds only while someone is logged in and its setting is on. */
    fun canSound(type: AlertType): Boolean = loginId().isNotBlank() && setting(type.settingKey) != "false"
}
