/*
 * Drives MainActivity through whole set-up flows under Robolectric, using faked Wi-Fi scan
 * results, a granted or refused location permission, the hotspot handed over through the one
 * registered network callback, and SpeakerPortal serving HTTP on loopback. The app gets the portal
 * address from the portal system property, which is set just before the activity is lazily built,
 * so a test can point it at a Canned server by setting base first. Helpers click by visible text,
 * pump the main looper, and poll the page title until a worker thread's answer shows.
 */
package md.satelit.flasher

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import speaker.SpeakerNetwork
import speaker.SpeakerPortal

/** The jobs, run from the start page through MainActivity with the speaker's stand-ins. */
@RunWith(RobolectricTestRunner::class)
class FlowTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Casa with parola123 is the only join that succeeds; Vecini is a second visible network, and
     * mapOf keeps this order for /scan.
     */
    private val speaker = SpeakerPortal(mapOf("Casa" to "parola123", "Vecini" to "x"))
    /**
     * Set this before activity is first touched to use another server; null keeps speaker.
     */
    private var base: String? = null
    private val activity by lazy {
        // The property is set before the activity is built, so the address is in place from its
        // first moment.
        System.setProperty("portal", base ?: speaker.base)
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun close() {
        speaker.close()
        // Clearing it keeps one test's server address out of the next test in this JVM.
        System.clearProperty("portal")
    }

    private fun scanSees(vararg seen: Pair<String, Int>) {
        // Granting up front makes the find button scan instead of asking;
        // refusedLocationAsksTheSystemPicker skips this helper.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // level is in dBm, so -30 is a stronger signal than -70.
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(
            seen.map { (ssid, level) -> ScanResult().apply { SSID = ssid; this.level = level } },
        )
        click("Găsește difuzorul")
    }

    private fun click(text: String) {
        // Takes the first TextView whose text matches exactly, then climbs to the nearest
        // clickable ancestor, since a label may sit inside a clickable row.
        var v: View = views(activity.window.decorView).first { it is TextView && it.text.toString() == text }
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        // Idling runs the main-thread work the click posted, so the next read sees the new screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits for the worker thread's answer to reach the screen. */
    private fun waitFor(title: String) {
        // Gives up after ten seconds; each pass sleeps 20 ms for the worker, then idles the looper
        // to apply whatever it posted.
        val end = System.currentTimeMillis() + 10_000
        while (texts(activity).first() != title) {
            // On timeout the message names the title the screen is stuck on.
            assertTrue("still on ${texts(activity).first()}", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Finds the speakers, picks Xiaozhi-1 and joins its hotspot, as Android hands it on. */
    private fun joinSpeaker() {
        scanSees("Xiaozhi-1" to -50)
        click("Xiaozhi-1")
        // By now the app has registered exactly one callback; handing it SpeakerNetwork plays
        // Android reporting the hotspot joined.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
            .onAvailable(SpeakerNetwork())
    }

    private fun join() {
        joinSpeaker()
        // Wi-Fi-ul casei is the form page's title, shown once the probe has answered.
        waitFor("Wi-Fi-ul casei")
    }

    private fun send(name: String, password: String) {
        // The first two EditTexts in screen order are the network name and password; destructuring
        // throws if there are fewer.
        val (ssid, pass) = views(activity.window.decorView).filterIsInstance<EditText>()
        ssid.setText(name)
        pass.setText(password)
        click("Trimite difuzorului")
    }

    @Test
    fun scanListsSpeakersStrongestFirstOncePerName() {
        // Xiaozhi-1 is seen twice (-60, -40) but must show once, ahead of Satelit-2 at -70, while
        // XiaomiCoffee-1 and Casa are not speakers.
        scanSees("Satelit-2" to -70, "Xiaozhi-1" to -60, "XiaomiCoffee-1" to -30, "Xiaozhi-1" to -40, "Casa" to -20)
        val shown = texts(activity)
        assertEquals("Difuzoare găsite", shown[0])
        // Filtering on these names ignores headings and other texts on the page.
        assertEquals(listOf("Xiaozhi-1", "Satelit-2"), shown.filter { it in setOf("Xiaozhi-1", "Satelit-2", "XiaomiCoffee-1", "Casa") })
    }

    @Test
    fun scanWithoutSpeakerSaysNoneNearby() {
        scanSees("XiaomiCoffee-1" to -30, "Casa" to -20)
        assertEquals("Niciun difuzor în apropiere", texts(activity)[0])
    }

    @Test
    fun refusedLocationAsksTheSystemPicker() {
        // With no permission granted, the click asks for it, and the next call answers as a user
        // refusing.
        click("Găsește difuzorul")
        activity.onRequestPermissionsResult(
            1,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            intArrayOf(PackageManager.PERMISSION_DENIED),
        )
        val shown = texts(activity)
        // The refusal leads to the connecting page, whose second text begins with the instruction
        // to pick the speaker's network.
        assertEquals("Se face legătura", shown[0])
        assertTrue(shown[1].startsWith("Alege rețeaua difuzorului"))
        // Exactly one callback waits for the system picker's choice.
        assertEquals(1, shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.size)
    }

    @Test
    fun joiningShowsTheNetworksThePortalSees() {
        join()
        val shown = texts(activity)
        assertTrue("Difuzor: xiaozhi din fabrică: primește Satelit" in shown)
        // The two names after the heading are what /scan listed, in the portal's order.
        assertEquals(listOf("Casa", "Vecini"), shown.dropWhile { it != "Rețele văzute de difuzor" }.drop(1).take(2))
    }

    @Test
    fun backWhileThePortalIsReadStaysOnTheStartPage() {
        joinSpeaker()
        // Back is tapped once the probe's answer waits on the main thread, before it shows.
        val end = System.currentTimeMillis() + 10_000
        // isIdle turns false once the worker posts its answer; the loop does not idle the looper,
        // so that answer is still pending when Back is tapped.
        while (shadowOf(Looper.getMainLooper()).isIdle && System.currentTimeMillis() < end) Thread.sleep(20)
        // The click's idle runs the pending answer only after Back has been handled.
        click("Înapoi")
        assertEquals("Satelit pe difuzorul tău", texts(activity)[0])
    }

    @Test
    fun portalWithoutAdvancedConfigIsOldFirmware() {
        // Canned with no routes answers every path with 404, so the portal has no
        // /advanced/config.
        Canned().use {
            // Set before joinSpeaker first touches activity, so the app uses this server.
            base = it.base
            joinSpeaker()
            waitFor("Nu s-a putut")
            assertTrue(texts(activity)[1].startsWith("Firmware-ul acestui difuzor e prea vechi"))
        }
    }

    @Test
    fun sendingReachesTheSpeakerAndShowsDone() {
        join()
        send("Casa", "parola123")
        waitFor("Gata din partea telefonului")
        // Setup stored the app's OTA URL on the portal and saved Casa once.
        assertEquals(Speakers.OTA_URL, speaker.otaUrl)
        assertEquals(listOf("Casa"), speaker.saved)
    }

    @Test
    fun emptyNameIsAskedFor() {
        join()
        // A whitespace-only name is refused on the phone; the message is there right after the
        // click, with no wait.
        send("  ", "parola123")
        assertTrue("Scrie numele rețelei." in texts(activity))
    }

    @Test
    fun wrongPasswordGivesTheFormAgainWithItsError() {
        join()
        // The portal answers success false, so the form returns with the error and nothing is
        // saved.
        send("Casa", "gresit")
        waitFor("Wi-Fi-ul casei")
        assertTrue(texts(activity).any { it.startsWith("Difuzorul nu s-a conectat la „Casa”") })
        assertTrue(speaker.saved.isEmpty())
    }

    @Test
    fun donePageOpensTheSatelitApp() {
        join()
        send("Casa", "parola123")
        waitFor("Gata din partea telefonului")
        click("Deschide Satelit")
        // nextStartedActivity is the intent the button fired.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(MainActivity.APP_CODE_URL, started.dataString)
    }
}
