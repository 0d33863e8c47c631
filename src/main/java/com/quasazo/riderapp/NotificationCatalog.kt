package com.quasazo.riderapp

/** The app's alert kinds by event key, each with its label, sound and the setting that mutes it. */
object NotificationCatalog {
    val types: Map<String, AlertType> = listOf(
        AlertType("new_order", "sound_new_order", "신규 주문", R.raw.new_order, null),
        AlertType("order_canceled", "sound_order_canceled", "주문 취소", R.raw.order_canceled, null),
        AlertType("settlement", "sound_settlement", "정산 알림", R.raw.settlement, null),
    ).associateBy { it.event }
}
