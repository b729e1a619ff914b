/*
 * Tests Portal against Canned, a loopback HTTP server that answers each registered path with a
 * fixed status and body and records the paths hit. Canned.portal passes Portal a connection
 * factory that throws IOException for one chosen path before connecting, and sets retryPauseMs to
 * 1. Each test builds its server, runs one Portal call and checks the result and which paths were
 * asked.
 */
package md.satelit.flasher

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** A portal that answers each path with a fixed status and body, and notes the paths asked for. */
class Canned(vararg routes: Pair<String, Pair<Int, String>>) : AutoCloseable {
    val asked = mutableListOf<String>()
    /**
     * Port 0 lets the OS pick a free port, read back through base; backlog 0 takes the system
     * default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        // Contexts match by path prefix, and paths with no route get the server's 404.
        for ((path, reply) in routes) {
            server.createContext(path) { ex ->
                asked += path
                val body = reply.second.toByteArray()
                // -1 sends no body; 0 would mean a chunked body of unknown length.
                ex.sendResponseHeaders(reply.first, if (body.isEmpty()) -1 else body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
        }
        server.start()
    }

    val base get() = "http://127.0.0.1:${server.address.port}"

    /** A Portal on this server, whose requests to [cutOff] fail with an IOException. */
    fun portal(cutOff: String? = null) = Portal(base, { url ->
        if (url.path == cutOff) throw IOException("cut off")
        url.openConnection() as HttpURLConnection
    }, retryPauseMs = 1)

    /**
     * stop(0) closes at once without waiting for open exchanges.
     */
    override fun close() = server.stop(0)
}

class PortalTest {
    @Test
    fun successNeedsA2xxAndSuccessTrue() {
        // Success needs both a 2xx status and a JSON body with success true: 201 passes, 500 fails
        // despite the body, and a non-JSON body fails.
        assertTrue(Portal.Reply(201, """{"success":true}""").success)
        assertFalse(Portal.Reply(500, """{"success":true}""").success)
        assertFalse(Portal.Reply(200, """{"success":false}""").success)
        assertFalse(Portal.Reply(200, "OK").success)
    }

    @Test
    fun probeDropsBlankMissingAndRepeatedNamesInFirstSeenOrder() {
        // The blank name, the entry without ssid and the second B drop out, leaving B then A.
        val scan = """{"aps":[{"ssid":"B"},{"ssid":" "},{},{"ssid":"A"},{"ssid":"B"}]}"""
        Canned("/advanced/config" to (200 to "{}"), "/scan" to (200 to scan)).use {
            assertEquals(listOf("B", "A"), it.portal().probe())
        }
    }

    @Test
    fun otaThatDoesNotReadBackStopsSetupBeforeAnyWifiIsSent() {
        // /advanced/submit reports success but config reads back another ota_url, so setup must
        // stop with OtaRefused.
        Canned(
            "/advanced/submit" to (200 to """{"success":true}"""),
            "/advanced/config" to (200 to """{"ota_url":"https://other.example/ota/"}"""),
            "/submit" to (200 to """{"success":true}"""),
        ).use {
            assertSame(Portal.Result.OtaRefused, it.portal().setup("Casa", "parola"))
            // The home Wi-Fi details must never reach /submit.
            assertFalse("/submit" in it.asked)
        }
    }

    @Test
    fun cutOffJoinIsDecidedByTheSavedList() {
        // When /submit throws, joinWifi checks /saved/list: Casa listed gives null, Casa missing
        // lets the IOException through.
        Canned("/saved/list" to (200 to """["Casa"]""")).use {
            assertNull(it.portal("/submit").joinWifi("Casa", "parola"))
        }
        Canned("/saved/list" to (200 to """["Vecini"]""")).use {
            assertThrows(IOException::class.java) { it.portal("/submit").joinWifi("Casa", "parola") }
        }
    }

    @Test
    fun refusalWithBlankErrorReadsTheStatus() {
        // A blank error string falls back to the HTTP status as the message.
        Canned("/submit" to (500 to """{"success":false,"error":" "}""")).use {
            assertEquals("HTTP 500", it.portal().joinWifi("Casa", "parola"))
        }
    }

    @Test
    fun leaveRebootsWhenExitFailsAndGivesNullWhenBothFail() {
        // A 500 from /exit makes leave try /reboot, and it returns the path that worked; a thrown
        // /exit does the same, and 404 on both gives null.
        Canned("/exit" to (500 to ""), "/reboot" to (200 to "")).use { assertEquals("/reboot", it.portal().leave()) }
        Canned("/reboot" to (200 to "")).use { assertEquals("/reboot", it.portal("/exit").leave()) }
        Canned().use { assertNull(it.portal().leave()) }
    }
}
