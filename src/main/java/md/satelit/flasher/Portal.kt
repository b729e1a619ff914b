package md.satelit.flasher

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the JSON endpoints of the device's captive-portal server over
 * plain HTTP, such as `POST /submit` (join wifi), `POST /advanced/submit`
 * (advanced config) and `GET /saved/list` for the join fallback.
 *
 * Nothing here assumes a device — it's plain request/response against whatever
 * answers at [base], with [open] opening each connection.
 */
class Portal(
    private val base: String,
    private val open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
    private val retryPauseMs: Long = 2_000,
) {
    /** An HTTP status code and response body. */
    class Reply(val code: Int, val body: String) {
        val json: JSONObject? get() = runCatching { JSONObject(body) }.getOrNull()
        /**
         * This needs both a 2xx status and a JSON `success: true`; a non-JSON body counts as
         * failure.
         */
        val success: Boolean get() = code in 200..299 && json?.optBoolean("success") == true
    }

    sealed class Result {
        class Done(val left: String?) : Result() // left = path that exited the portal, if any did
        object OtaRefused : Result()
        class WifiRefused(val error: String) : Result()
    }

    /** The AP names the device can see, or null when `/advanced/config`
     *  doesn't answer HTTP 200. */
    fun probe(): List<String>? {
        // Null means no portal answered; an empty list means it answered but the scan gave nothing
        // usable.
        if (get("/advanced/config").code != 200) return null
        val aps = mutableListOf<String>()
        get("/scan").json?.optJSONArray("aps")?.let { list ->
            for (i in 0 until list.length()) {
                // Blank or missing names are skipped and repeats dropped, keeping first-seen
                // order.
                list.optJSONObject(i)?.optString("ssid").orEmpty()
                    .takeIf(String::isNotBlank)
                    ?.takeIf { it !in aps }?.let(aps::add)
            }
        }
        return aps
    }

    /** Steer the OTA URL, join wifi, then kick the device off the portal. */
    fun setup(
        ssid: String,
        password: String,
        otaUrl: String = Speakers.OTA_URL,
    ): Result {
        // A refused OTA URL stops here, before any wifi credentials are sent.
        if (!setOta(otaUrl)) return Result.OtaRefused
        joinWifi(ssid, password)?.let { return Result.WifiRefused(it) }
        return Result.Done(leave())
    }

    /** Point the device at [otaUrl] and check that it took. */
    fun setOta(otaUrl: String): Boolean {
        if (!post("/advanced/submit", JSONObject().put("ota_url", otaUrl).toString()).success) return false
        // Reading the value back confirms it stuck; a missing key reads as "" and fails the check.
        return get("/advanced/config").json?.optString("ota_url") == otaUrl
    }

    /**
     * Join [ssid]. Returns the firmware's error message on failure, null when
     * accepted, or when the request failed but [ssid] shows up in the device's
     * saved list.
     */
    fun joinWifi(ssid: String, password: String): String? {
        val reply: Reply = try {
            // Joining can take a while, so allow a longer read timeout.
            post("/submit", JSONObject().put("ssid", ssid).put("password", password).toString(), 40_000)
        } catch (e: IOException) {
            // The response may be cut off; fall back to the saved list.
            if (saved(ssid)) return null
            // If the SSID isn't in the saved list, the original I/O error propagates.
            throw e
        }
        if (reply.success) return null
        // A blank error falls back to the status, e.g. "HTTP 500".
        return reply.json?.optString("error").orEmpty().ifBlank { "HTTP ${reply.code}" }
    }

    /** Ask the device to leave the portal; returns the path that worked, if any. */
    fun leave(): String? = listOf("/exit", "/reboot").firstOrNull {
        try {
            // /reboot is tried only when /exit throws or gives a non-2xx status.
            post(it, "{}").code in 200..299
        } catch (e: IOException) {
            false
        }
    }

    /** Whether [ssid] shows up in the device's saved list, polling a few times. */
    private fun saved(ssid: String): Boolean {
        // At most five reads with four pauses between them, so 8 s of sleep at the default 2000
        // ms.
        repeat(5) { attempt ->
            if (attempt > 0) Thread.sleep(retryPauseMs)
            val reply = try { get("/saved/list") } catch (e: IOException) { return@repeat }
            if (reply.code != 200) return@repeat
            val list = runCatching { JSONArray(reply.body) }.getOrNull() ?: return@repeat
            // The first list that parses decides; an absent SSID returns false without polling
            // again.
            return (0 until list.length()).any { list.optString(it) == ssid }
        }
        return false
    }

    private fun conn(path: String, timeout: Int): HttpURLConnection = open(URL(base + path)).apply {
        connectTimeout = 8_000
        readTimeout = timeout
    }

    private fun read(c: HttpURLConnection): Reply {
        val code = c.responseCode
        // Statuses of 400 and up come on the error stream, which may be null; that gives an empty
        // body.
        val text = (if (code < 400) c.inputStream else c.errorStream)
            ?.bufferedReader()?.use { it.readText() }.orEmpty()
        return Reply(code, text)
    }

    fun get(path: String): Reply {
        val c = conn(path, 15_000)
        try {
            return read(c)
        } finally {
            c.disconnect()
        }
    }

    fun post(path: String, json: String, timeout: Int = 15_000): Reply = conn(path, timeout).let { c ->
        try {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(json.toByteArray()) }
            read(c)
        } finally {
            c.disconnect()
        }
    }
}
