package com.quasazo.riderapp

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID

/**
 * Receives FCM: a data message of a PushEventCatalog type is posted through
 * AppNotifications.notifyPush and handed to the page; a new token goes to PushRegistration.
 */
class RiderMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val type = data["type"].orEmpty()
        val id = data["push_id"] ?: message.messageId ?: UUID.randomUUID().toString()
        PushDebugLog.record(this, "push_received", type, id)
        val event = PushEventCatalog.events[type]
        if (event == null) {
            PushDebugLog.record(this, "push_ignored", type, id, detail = "unknown_type")
            return
        }
        // A push that comes while nobody is logged in is not shown.
        if (AppNotifications.settings(this).loginId().isBlank()) {
            PushDebugLog.record(this, "push_ignored", type, id, event.channel, "logged_out")
            return
        }
        val title = data["title"] ?: NotificationCatalog.types[event.alert]?.label ?: type
        AppNotifications.notifyPush(this, event, id, data, title, data["body"].orEmpty())
        PushRuntime.received(data)
    }

    override fun onNewToken(token: String) {
        PushRegistration.sync(this, token)
    }
}
