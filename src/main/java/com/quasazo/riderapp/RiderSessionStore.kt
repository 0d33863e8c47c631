/*
 * Keeps one rider session as a JSON object in private shared preferences, encrypted with AES-GCM
 * under an AES key held in the Android Keystore. write encrypts the session and stores the IV and
 * ciphertext as Base64 inside a small JSON wrapper. read reverses that, and when any step fails it
 * wipes the preferences, so a corrupt or undecryptable entry reads as no session.
 * saveServerSession merges a server payload with the stored session, keeping local state only for
 * the same token and rider, and update applies an in-place edit. Every method that touches storage
 * is synchronized on the object, so read-modify-write sequences cannot interleave.
 */
package com.quasazo.riderapp

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

object RiderSessionStore {
    private const val PREFS = "rider-api-session"
    private const val ALIAS = "quasazo-rider-api-v1"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Returns the key stored under ALIAS and creates it on first use; GCM with no padding matches
     * the "AES/GCM/NoPadding" transformation used by read and write. If this key is lost, stored
     * sessions no longer decrypt and read clears them.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }

    @Synchronized
    fun read(context: Context): JSONObject? {
        val value = prefs(context).getString("session", null) ?: return null
        // Malformed JSON, missing iv or data, bad Base64 or a GCM tag mismatch all end up as null,
        // and the whole preferences file is then cleared.
        return runCatching {
            val stored = JSONObject(value)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The 128 is the GCM tag length in bits, and the IV is the one that write saved beside
            // the ciphertext.
            cipher.init(
                Cipher.DECRYPT_MODE,
                key(),
                GCMParameterSpec(128, Base64.decode(stored.getString("iv"), Base64.NO_WRAP))
            )
            JSONObject(
                String(
                    cipher.doFinal(Base64.decode(stored.getString("data"), Base64.NO_WRAP)),
                    Charsets.UTF_8
                )
            )
        }.getOrNull().also { session ->
            if (session == null) prefs(context).edit().clear().commit()
        }
    }

    @Synchronized
    fun write(context: Context, value: JSONObject) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is supplied, so the cipher generates a fresh one on each call; it is read back
        // from cipher.iv and stored because decryption needs it.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val encrypted = cipher.doFinal(value.toString().toByteArray(Charsets.UTF_8))
        val stored = JSONObject()
            .put("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .put("data", Base64.encodeToString(encrypted, Base64.NO_WRAP))
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(
            prefs(context).edit()
                .putString("session", stored.toString())
                .commit()
        )
    }

    /**
     * Throws IllegalArgumentException unless the token is exactly 64 characters, riderId is not
     * blank, and agreed and receiving are real booleans; getString throws JSONException when token
     * or riderId is missing.
     */
    @Synchronized
    fun saveServerSession(context: Context, payload: JSONObject): JSONObject {
        val current = read(context)
        val token = payload.getString("token")
        val riderId = payload.getString("riderId")
        require(token.length == 64 && riderId.isNotBlank())
        require(
            payload.opt("agreed") is Boolean &&
                payload.opt("receiving") is Boolean
        )
        // False when nothing is stored, because null never equals the token.
        val sameToken = current?.optString("token") == token &&
            current.optString("riderId") == riderId
        // A missing interval becomes 60, and values are clamped to the range 5..3600, so 2 becomes
        // 5 and 7200 becomes 3600.
        val incomingProfileSec = payload.optInt("intervalSec", 60).coerceIn(5, 3_600)
        val sameProfile = sameToken && current != null &&
            current.optInt("profileSec") == incomingProfileSec &&
            current.optBoolean("receiving") == payload.getBoolean("receiving") &&
            current.optInt("activeOrders") == payload.optInt("activeOrders", 0)
        val next = JSONObject()
            .put("token", token)
            .put("riderId", riderId)
            .put("agreed", payload.getBoolean("agreed"))
            .put("receiving", payload.getBoolean("receiving"))
            .put("activeOrders", payload.optInt("activeOrders", 0).coerceAtLeast(0))
            .put("profileSec", incomingProfileSec)
            .put(
                "intervalSec",
                if (sameProfile && current != null) {
                    // A locally adjusted interval survives only while the server profile is
                    // unchanged: with stored profileSec 60 and intervalSec 120, a payload of 60
                    // keeps 120, while a payload of 30 resets it to 30.
                    current.optInt("intervalSec", incomingProfileSec)
                } else {
                    incomingProfileSec
                }
            )
            .put("serverStopped", sameProfile && current?.optBoolean("serverStopped") == true)
            .put("manualPaused", sameToken && current?.optBoolean("manualPaused") == true)
        // The last point is carried over only for the same token and rider.
        if (sameToken && current?.opt("lastPoint") is JSONObject) {
            next.put("lastPoint", current.getJSONObject("lastPoint"))
        }
        // Any change in receiving clears manualPaused, and so does a first save, since null
        // differs from either boolean.
        if (current?.optBoolean("receiving") != next.optBoolean("receiving")) {
            next.put("manualPaused", false)
        }
        write(context, next)
        return next
    }

    /**
     * Does nothing when no session can be read; otherwise the lambda mutates the decrypted object,
     * which is then re-encrypted, all under one lock.
     */
    @Synchronized
    fun update(context: Context, change: (JSONObject) -> Unit) {
        val session = read(context) ?: return
        change(session)
        write(context, session)
    }

    /**
     * For example, receiving false with activeOrders 2 still gives true, while a null session or
     * agreed false gives false.
     */
    fun enabled(value: JSONObject?): Boolean =
        value != null &&
            value.optBoolean("agreed") &&
            !value.optBoolean("manualPaused") &&
            !value.optBoolean("serverStopped") &&
            (
                value.optBoolean("receiving") ||
                    value.optInt("activeOrders") > 0
            )

    @Synchronized
    fun clear(context: Context) {
        // Removes only the stored session; the keystore key remains for later writes.
        prefs(context).edit().clear().commit()
    }
}
