/*
 * Keeps the push diagnostics log as one JSON array string under the key "entries" in private
 * shared preferences. Each record reads the whole array, appends a timestamped entry, trims the
 * oldest entries down to the limit and writes the array back. The snapshot wraps the array for the
 * page, copy puts that snapshot on the clipboard pretty-printed, and clear drops the key.
 */
package com.quasazo.riderapp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** A log of the push steps on this device (the newest 200), for the page's diagnostics screen. */
object PushDebugLog {
    private const val PREFS = "push-debug-log"
    private const val LIMIT = 200

    /**
     * Synchronized so that two records never read the same array and then overwrite each other's
     * write.
     */
    @Synchronized
    fun record(context: Context, kind: String, type: String? = null, id: String? = null, channel: String? = null, detail: String? = null) {
        val entries = entries(context)
        entries.put(
            JSONObject()
                .put("at", System.currentTimeMillis())
                .put("kind", kind)
                .putOpt("type", type)
                .putOpt("id", id)
                .putOpt("channel", channel)
                .putOpt("detail", detail),
        )
        // Removes from the front: with 201 entries the oldest goes and 200 remain.
        while (entries.length() > LIMIT) entries.remove(0)
        prefs(context).edit().putString("entries", entries.toString()).apply()
    }

    @Synchronized
    fun snapshot(context: Context): JSONObject = JSONObject().put("entries", entries(context))

    fun copy(context: Context) {
        context.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("push debug log", snapshot(context).toString(2)))
    }

    @Synchronized
    fun clear(context: Context) {
        prefs(context).edit().remove("entries").apply()
    }

    /**
     * A missing key reads as "[]", so after clear the snapshot holds an empty list.
     */
    private fun entries(context: Context) = JSONArray(prefs(context).getString("entries", "[]"))

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
