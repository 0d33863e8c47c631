/*
 * Immutable description of one alert kind, its sound, and settings key.
 */
package com.quasazo.riderapp

data class AlertType(val event: String, val settingKey: String, val label: String, val soundRes: Int?, val asset: String?)
