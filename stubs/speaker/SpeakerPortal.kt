/*
 * Serves each portal path with a JSON reply built from the request body, always with status 200,
 * even when the reply carries success false; the OTA URL and saved list live in fields the tests
 * read afterwards.
 */
package speaker

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the speaker's captive portal, which on the device answers plain HTTP at 192.168.4.1.
 * A small HTTP server on 127.0.0.1 that answers the JSON endpoints Portal calls, from the state its
 * requests set. [inRange] holds the networks the speaker sees, each with its password.
 */
class SpeakerPortal(private val inRange: Map<String, String>) : AutoCloseable {
    /** The OTA URL as last stored through `/advanced/submit`. */
    var otaUrl = ""
        private set

    /** The networks the speaker joined and saved, in the order it joined them. */
    val saved = mutableListOf<String>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Where the portal answers, in place of http://192.168.4.1. */
    val base get() = "http://127.0.0.1:${server.address.port}"

    init {
        answer("/advanced/config") { JSONObject().put("ota_url", otaUrl) }
        answer("/advanced/submit") {
            otaUrl = it.getString("ota_url")
            ok()
        }
        answer("/scan") { JSONObject().put("aps", JSONArray(inRange.keys.map { ssid -> JSONObject().put("ssid", ssid) })) }
        answer("/submit") {
            val ssid = it.getString("ssid")
            when {
                ssid !in inRange -> JSONObject().put("success", false).put("error", "Network not found")
                inRange[ssid] != it.optString("password") -> JSONObject().put("success", false).put("error", "Wrong password")
                else -> ok().also { if (ssid !in saved) saved += ssid }
            }
        }
        answer("/saved/list") { JSONArray(saved) }
        answer("/exit") { ok() }
        server.start()
    }

    private fun ok() = JSONObject().put("success", true)

    /** Serves [path] with the JSON that [reply] makes from the request body (empty for a GET). */
    private fun answer(path: String, reply: (JSONObject) -> Any) {
        server.createContext(path) { ex: HttpExchange ->
            val body = ex.requestBody.bufferedReader().use { it.readText() }
            val out = reply(if (body.isBlank()) JSONObject() else JSONObject(body)).toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
    }

    override fun close() = server.stop(0)
}
