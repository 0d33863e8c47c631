/*
 * Builds the device part of a login request and hands it once to a callback, together with a push
 * token when one is available. loginContext collects model, OS, app version and a persisted
 * installation id, then starts three paths that can produce the reply: a 2.5-second fallback, a
 * direct reply when Firebase is not set up, and the Firebase token result. Every path goes through
 * send, whose shared AtomicBoolean lets only the first one reach the callback.
 */
package com.quasazo.riderapp

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

internal object DeviceIdentity {
   /** 로그인 요청에 동봉할 기기 정보 + push 토큰을 만들어 콜백에 한 번만 전달한다. */
   fun loginContext(c: Context, reply: (JSONObject) -> Unit) {
      val info = JSONObject().put("id", id(c))
         .put("model", Build.MODEL)
         .put("os", "Android ${Build.VERSION.RELEASE}")
         .put("app_version", c.packageManager.getPackageInfo(c.packageName, 0).versionName ?: "1.0")
      // This flag is shared by the fallback and by both Firebase listeners, so whichever finishes
      // first replies and later calls return early.
      val sent = AtomicBoolean(false)
      val handler = Handler(Looper.getMainLooper())
      val cachedToken = c.getSharedPreferences("push-registration", Context.MODE_PRIVATE)
         .getString("token", null)
      val fallback = { send(sent, info, reply, cachedToken) }
      // If the token fetch is slow, the reply goes out after 2500 ms with the last stored token.
      // The posted fallback is never removed, but once another path has replied it does nothing.
      handler.postDelayed(fallback, 2500)

      // When no FirebaseApp is initialised, the reply goes out at once with no token.
      if (FirebaseApp.getApps(c).isEmpty()) {
         send(sent, info, reply, null)
         return
      }

      FirebaseMessaging.getInstance().token
         .addOnSuccessListener { token ->
            c.getSharedPreferences("push-registration", Context.MODE_PRIVATE)
               .edit()
               .putString("token", token)
               .apply()
            send(sent, info, reply, token)
         }
         .addOnFailureListener { send(sent, info, reply, cachedToken) }
   }

   private fun send(
      sent: AtomicBoolean,
      info: JSONObject,
      reply: (JSONObject) -> Unit,
      pushToken: String?,
   ) {
      if (!sent.compareAndSet(false, true)) return
      // An empty or blank token leaves out the push_token key altogether.
      reply(JSONObject().put("device", info).apply { if (!pushToken.isNullOrBlank()) put("push_token", pushToken) })
   }

   @Synchronized
   private fun id(c: Context): String {
      val prefs = c.getSharedPreferences("installation-device", Context.MODE_PRIVATE)
      // The first call creates a UUID and writes it synchronously, and check throws if the write
      // fails. @Synchronized stops two concurrent first calls from storing different ids.
      return prefs.getString("id", null) ?: UUID.randomUUID().toString().also {
         check(prefs.edit().putString("id", it).commit())
      }
   }
}
