/*
 * Stand-in for the rider API server, serving its location endpoint
 * (POST /ajax/api.rider.php?act=location) as LocationService calls it, on this machine. Riders are
 * known by token. An unknown token gets 401 with an error message, a rider without consent gets
 * CONSENT_REQUIRED; otherwise each point of the batch counts as saved, duplicate (already stored
 * for that rider), rejected (out of range) or off_duty, and send and next_interval_sec come from
 * the rider's state.
 */
package com.quasazo.riderapp.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class RiderApiStandIn {
    data class Rider(val riderId: String, var consent: Boolean = true, var onDuty: Boolean = true, var intervalSec: Int = 60)

    val riders = ConcurrentHashMap<String, Rider>()
    private val stored = ConcurrentHashMap<String, MutableSet<String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/ajax/api.rider.php") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        start()
    }

    /** The endpoint's address, for the system property riderapp.api. */
    val url = "http://127.0.0.1:${server.address.port}/ajax/api.rider.php?act=location"

    /** The points stored for a rider, as "lat,lng,measured_at". */
    fun stored(riderId: String): Set<String> = stored[riderId].orEmpty()

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST" || exchange.requestURI.query != "act=location") {
            return reply(exchange, 404, error("NOT_FOUND", "없는 요청입니다."))
        }
        val rider = riders[exchange.requestHeaders.getFirst("X-BD-Token").orEmpty()]
            ?: return reply(exchange, 401, error("AUTH_INVALID", "다른 기기에서 로그인되어 로그아웃되었습니다."))
        if (!rider.consent) return reply(exchange, 403, error("CONSENT_REQUIRED", "위치 수집 동의가 필요합니다."))
        val points = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).getJSONArray("points")
        val counts = linkedMapOf("saved" to 0, "duplicate" to 0, "rejected" to 0, "off_duty" to 0)
        val kept = stored.getOrPut(rider.riderId) { ConcurrentHashMap.newKeySet() }
        for (i in 0 until points.length()) {
            val point = points.getJSONObject(i)
            val lat = point.optDouble("lat")
            val lng = point.optDouble("lng")
            val kind = when {
                !rider.onDuty -> "off_duty"
                lat !in -90.0..90.0 || lng !in -180.0..180.0 || point.optLong("measured_at") <= 0 -> "rejected"
                !kept.add("$lat,$lng,${point.getLong("measured_at")}") -> "duplicate"
                else -> "saved"
            }
            counts[kind] = counts.getValue(kind) + 1
        }
        val data = JSONObject(counts as Map<*, *>).put("send", rider.onDuty).put("next_interval_sec", rider.intervalSec)
        reply(exchange, 200, JSONObject().put("ok", true).put("data", data))
    }

    private fun error(code: String, message: String) =
        JSONObject().put("ok", false).put("error", JSONObject().put("code", code).put("message", message))

    private fun reply(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
