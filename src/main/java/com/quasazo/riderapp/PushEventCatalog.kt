package com.quasazo.riderapp

/**
 * One FCM data type: the notification channel it posts on, its NotificationCatalog event key, its
 * sound as a resource path under the package, and whether it is about an order (high priority).
 */
data class PushEvent(val type: String, val channel: String, val alert: String, val sound: String, val orderChannel: Boolean)

/** The push types the app posts, by the "type" field of the FCM data. */
object PushEventCatalog {
    val events: Map<String, PushEvent> = listOf(
        PushEvent("order_new", "bd_order_new", "new_order", "raw/new_order", true),
        PushEvent("order_cancel", "bd_order_cancel", "order_canceled", "raw/order_canceled", true),
        PushEvent("settle_done", "bd_settlement", "settlement", "raw/settlement", false),
    ).associateBy { it.type }
}
