/*
 * Guides a user through moving a speaker onto Satelit. It scans nearby Wi-Fi for speaker hotspots
 * and joins the chosen one as a local network without internet. It then asks the speaker's portal
 * which networks it sees and sends it the home Wi-Fi name and password. Every screen is drawn by
 * emptying body and appending views through small helpers, so each show call replaces the whole
 * page. Portal calls run on worker threads and report back through the main Handler. Scan state is
 * torn down by stopScan and network state by release; every new flow calls them first, so a stale
 * receiver, timeout or network callback cannot redraw the screen.
 */
package md.satelit.flasher

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PatternMatcher
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import java.io.IOException
import java.net.HttpURLConnection
import kotlin.concurrent.thread

class MainActivity : Activity() {

    companion object {
        /**
         * Opened with ACTION_VIEW from the final screen, after the phone has already let go of the
         * speaker network.
         */
        const val APP_CODE_URL = "https://app.vendor.example/box/code"
        /**
         * Default base address handed to Portal; the system property "portal" replaces it when
         * set.
         */
        const val PORTAL = "http://192.168.4.1"
    }

    /**
     * Holds the current page; page() empties it, so every screen's helpers must run after page().
     */
    private lateinit var body: LinearLayout
    /**
     * Assigned in onCreate; release() and connect() use it, so neither may run before onCreate.
     */
    private lateinit var cm: ConnectivityManager

    /**
     * Set by connect from the chosen scan result, or null when the system picker is used. showDone
     * treats null like XIAOZHI, because only SATELIT gets the shorter text.
     */
    private var kind: Kind? = null

    /**
     * Receives posts from the scan receiver, the scan timeout and the worker threads. stopScan
     * removes scanDone from it by identity.
     */
    private val main = Handler(Looper.getMainLooper())
    private var callback: ConnectivityManager.NetworkCallback? = null
    /**
     * The first network granted for the current request. onAvailable ignores later ones while it
     * is set, and probe compares against it to drop results that belong to a released network.
     */
    private var network: Network? = null
    /**
     * Doubles as the "scan still pending" flag: the done runnable returns early once stopScan has
     * nulled it.
     */
    private var scanReceiver: BroadcastReceiver? = null
    /**
     * Kept so stopScan can cancel the delayed timeout when the user leaves or a result arrives
     * first.
     */
    private var scanDone: Runnable? = null

    /**
     * Uses the speaker's network when one is held, and the default route otherwise. network is set
     * in onAvailable and cleared in release(). The system property portal, when set, takes the
     * place of [PORTAL].
     */
    private val portal = Portal(System.getProperty("portal", PORTAL), { url ->
        (network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
    })

    /**
     * Builds the fixed frame once, as a scroll view holding the logo and body. Only body changes
     * after this.
     */
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        cm = getSystemService(ConnectivityManager::class.java)

        val scroll = ScrollView(this).apply {
            isFillViewport = true
            setBackgroundColor(getColor(R.color.page))
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(28), dp(20), dp(24))
        }
        root.addView(ImageView(this).apply {
            setImageResource(R.drawable.mark)
        }, LinearLayout.LayoutParams(dp(77), dp(40)))
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(body, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(20) })
        scroll.addView(root)
        setContentView(scroll)

        showStart()
    }

    /**
     * stopScan unregisters the scan receiver and cancels its timeout. release unbinds the process
     * and drops the network request; without it the process would stay bound to the speaker
     * network.
     */
    override fun onDestroy() {
        stopScan()
        release()
        super.onDestroy()
    }

    // ── Ecranele ───────────────────────────────────────────────────────────────

    private fun showStart() {
        page(
            "Satelit pe difuzorul tău",
            "Difuzorul ESP32-S3 trece de la serverul xiaozhi la Satelit. Durează 3–5 minute.",
        )
        steps(
            listOf(
                "Pune difuzorul în modul de configurare Wi-Fi: la prima pornire intră singur; " +
                    "altfel ține apăsat butonul BOOT cât pornește, până spune că a intrat în configurare.",
                "Apasă „Găsește difuzorul” și alege-l din listă (Xiaozhi-… sau Satelit-…).",
                "Alege Wi-Fi-ul casei. Difuzorul se actualizează singur și spune un cod de 6 cifre.",
            ),
        )
        // find may first ask for location permission, and scans only once it is granted.
        primary("Găsește difuzorul") { find() }
    }

    private fun showScanning() {
        page("Se caută difuzoare", "Durează câteva secunde.")
        busy()
        secondary("Înapoi") {
            stopScan()
            showStart()
        }
    }

    /**
     * found arrives strongest-first from scan, so the list shows the nearest speaker on top.
     */
    private fun showFound(found: List<Pair<String, Kind>>) {
        if (found.isEmpty()) {
            page(
                "Niciun difuzor în apropiere",
                "Verifică dacă difuzorul e în modul de configurare Wi-Fi și dacă " +
                    "Locația telefonului e pornită: fără ea telefonul nu arată rețelele din jur.",
            )
            primary("Caută din nou") { find() }
        } else {
            page("Difuzoare găsite", "Alege-l pe al tău.")
            for ((ssid, k) in found) {
                choice(ssid, kindLine(k)) { connect(ssid, k) }
            }
            secondary("Caută din nou") { find() }
        }
        // Offered in both branches; passing nulls makes connect match by the speaker name pattern
        // and leaves kind null.
        secondary("Alege din lista telefonului") { connect(null, null) }
        secondary("Înapoi") { showStart() }
    }

    private fun kindLine(k: Kind): String =
        when (k) {
            Kind.XIAOZHI -> "xiaozhi din fabrică: primește Satelit"
            Kind.SATELIT -> "are deja firmware Satelit"
        }

    /**
     * With a known ssid the system dialog only needs confirming; with null the user picks from the
     * matching networks.
     */
    private fun showConnecting(ssid: String?) {
        page(
            "Se face legătura",
            if (ssid != null) {
                "Confirmă rețeaua „$ssid” în fereastra telefonului."
            } else {
                "Alege rețeaua difuzorului (Xiaozhi-… sau Satelit-…) în fereastra telefonului."
            },
        )
        busy()
        secondary("Înapoi") {
            release()
            showStart()
        }
    }

    /**
     * Called again with an error to redraw the form. The page is rebuilt from scratch, so the
     * fields start empty and only the error line is added.
     */
    private fun showWifi(
        aps: List<String>,
        error: String? = null,
    ) {
        page("Wi-Fi-ul casei", "Difuzorul se conectează la el. Doar 2,4 GHz.")
        kind?.let { line("Difuzor: ${kindLine(it)}", muted) }
        val ssid = field("Numele rețelei", InputType.TYPE_CLASS_TEXT)
        if (aps.isNotEmpty()) {
            label("Rețele văzute de difuzor")
            // At most eight networks are shown as chips, in the order the portal returned them.
            for (name in aps.take(8)) {
                // Moves the cursor to the end of the filled-in name.
                chip(name) { ssid.setText(name).also { ssid.setSelection(name.length) } }
            }
        }
        val pass =
            field(
                "Parola",
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
            )
        error?.let { line(it, getColor(R.color.bad)) }
        primary("Trimite difuzorului") {
            // Only the network name is trimmed; the password is sent exactly as typed.
            val name = ssid.text.toString().trim()
            if (name.isEmpty()) {
                showWifi(aps, "Scrie numele rețelei.")
            } else {
                send(name, pass.text.toString(), aps)
            }
        }
        secondary("Înapoi") {
            release()
            showStart()
        }
    }

    private fun showSending() {
        page(
            "Se trimite",
            "Difuzorul încearcă rețeaua casei. Durează până la 20 de secunde.",
        )
        busy()
    }

    /**
     * Any kind other than SATELIT, including null from the system picker, gets the text that
     * mentions the firmware download.
     */
    private fun showDone() {
        page(
            "Gata din partea telefonului",
            if (kind ==
                Kind.SATELIT
            ) {
                "Difuzorul se conectează la Satelit și spune un cod de 6 cifre."
            } else {
                "Difuzorul se conectează la Satelit, își descarcă firmware-ul Satelit și repornește. " +
                    "Apoi spune un cod de 6 cifre."
            },
        )
        steps(
            listOf(
                "Așteaptă 2–4 minute. Nu-l opri cât se actualizează.",
                "Deschide aplicația Satelit: Satelit Box, Cod de pe difuzor.",
                "Scrie codul. Apoi întreabă-l ce vrei: „Hi ESP”, apoi întrebarea.",
            ),
        )
        primary("Deschide Satelit") {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(APP_CODE_URL)))
        }
        secondary("Alt difuzor") { showStart() }
    }

    /**
     * Both buttons call release first, so a retry starts with no bound network and no callback
     * left registered.
     */
    private fun showProblem(text: String) {
        page("Nu s-a putut", text)
        primary("Din nou") {
            release()
            find()
        }
        secondary("Înapoi") {
            release()
            showStart()
        }
    }

    // ── Flux ───────────────────────────────────────────────────────────────────

    private fun find() {
        // Request code 1 here is the one onRequestPermissionsResult checks.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            scan()
        } else {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
        }
    }

    override fun onRequestPermissionsResult(
        code: Int,
        permissions: Array<out String>,
        results: IntArray,
    ) {
        if (code != 1) return
        // An empty results array, as when the dialog is dismissed, counts as denied and falls
        // through to the system picker.
        if (results.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            scan()
        } else {
            // Fără permisiune rețelele din jur nu se văd; rămâne selectorul sistemului.
            connect(null, null)
        }
    }

    /**
     * Both the broadcast and the timer end in the same done runnable, and whichever runs first
     * wins. Its stopScan nulls scanReceiver, so a second run returns at once.
     */
    private fun scan() {
        // Clears any earlier scan and speaker network, so a repeated search leaves no old
        // receiver, timeout or binding behind.
        stopScan()
        release()
        showScanning()
        val wifi = getSystemService(WifiManager::class.java)
        val done =
            Runnable {
                if (scanReceiver == null) return@Runnable // a trecut deja (dublu apel)
                stopScan()
                val found =
                    LinkedHashMap<String, Kind>() // ssid → kind; ordinea: cele mai tari primele
                val results =
                    runCatching { wifi.scanResults }.getOrNull().orEmpty()
                        .sortedByDescending { it.level }
                for (r in results) {
                    // Results with a null SSID are skipped.
                    val name = r.SSID ?: continue
                    // Only names that Speakers.kind recognises are kept; all others are skipped.
                    val k = Speakers.kind(name) ?: continue
                    // getOrPut keeps the first entry per name, so after sorting the strongest one
                    // wins. For example, "Xiaozhi-AB" seen at -40 and at -70 appears once, ranked
                    // by its -40 reading.
                    found.getOrPut(name) { k }
                }
                showFound(found.toList())
            }
        val receiver =
            object : BroadcastReceiver() {
                override fun onReceive(
                    context: Context,
                    intent: Intent,
                ) {
                    // Goes through the Handler, so this path and the timeout both run done on the
                    // main thread.
                    main.post(done)
                }
            }
        scanReceiver = receiver
        scanDone = done
        // Pe API 33+ receptorul trebuie să declare dacă e exportat.
        val filter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(receiver, filter)
        }
        // Dacă sistemul refuză scanarea, se arată după 1,5 s rezultatele din cache;
        // altfel lista apare la primul rezultat, cel târziu după 8 s.
        val started = runCatching { wifi.startScan() }.getOrDefault(false)
        // If startScan returns false or throws, the cached results are shown after 1.5 s.
        // Otherwise the broadcast usually comes first, and the 8 s timer is the fallback.
        main.postDelayed(done, if (started) 8000L else 1500L)
    }

    /**
     * Safe to call repeatedly: unregistering a receiver that is already gone is swallowed by
     * runCatching.
     */
    private fun stopScan() {
        scanDone?.let { main.removeCallbacks(it) }
        scanDone = null
        // unregisterReceiver throws for a receiver that is not registered; runCatching absorbs
        // that.
        scanReceiver?.let { runCatching { unregisterReceiver(it) } }
        scanReceiver = null
    }

    private fun connect(
        ssid: String?,
        k: Kind?,
    ) {
        // Clears earlier state before a new request, so the network check in onAvailable starts
        // from null.
        stopScan()
        release()
        kind = k
        showConnecting(ssid)

        // Rețea locală, fără internet, către hotspotul difuzorului.
        val specifier =
            WifiNetworkSpecifier.Builder().apply {
                if (ssid != null) {
                    setSsid(ssid)
                } else {
                    // fără nume: selectorul sistemului arată rețelele Satelit-… și Xiaozhi-…
                    setSsidPattern(
                        PatternMatcher(
                            Speakers.SSID_GLOB,
                            PatternMatcher.PATTERN_ADVANCED_GLOB,
                        ),
                    )
                }
            }.build()
        val request =
            NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build()
        val cb =
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(n: Network) {
                    // Runs on the ConnectivityManager callback thread, not the main thread; a
                    // second matching network is ignored while one is held.
                    if (network != null) return // un singur portal; refuză ceilalți
                    network = n
                    // Binding the process also routes the portal's fallback url.openConnection()
                    // through the speaker network.
                    cm.bindProcessToNetwork(n)
                    // HTTP may not run on the main thread, so the probe gets its own thread.
                    thread { probe(n) }
                }

                // Called when the 120 s timeout set in requestNetwork expires, or when no network
                // can be provided.
                override fun onUnavailable() {
                    main.post {
                        showProblem(
                            "Telefonul n-a intrat în rețeaua difuzorului. Verifică dacă " +
                                "e în modul de configurare.",
                        )
                    }
                }
            }
        callback = cb
        // Timeout in milliseconds: 120_000 is two minutes before onUnavailable fires.
        cm.requestNetwork(request, cb, 120_000)
    }

    /** Results for [n] are dropped once release() has let it go, as Back on the connecting page does. */
    private fun probe(n: Network) {
        // portal.probe() returns the networks the speaker sees, or null, which is shown as
        // firmware too old. Any exception is shown as the speaker not answering.
        try {
            val aps = portal.probe()
            if (aps == null) {
                main.post {
                    // Identity check against the current network: after release() or a newer
                    // connection, the result is discarded.
                    if (network !== n) return@post
                    showProblem(
                        "Firmware-ul acestui difuzor e prea vechi pentru actualizarea " +
                            "prin Wi-Fi. Pune firmware-ul Satelit de pe calculator, prin " +
                            "USB (README din apps/esp32-s3).",
                    )
                }
            } else {
                main.post { if (network === n) showWifi(aps) }
            }
        } catch (e: Exception) {
            main.post {
                if (network === n) showProblem("Difuzorul nu răspunde la 192.168.4.1. Încearcă din nou.")
            }
        }
    }

    /**
     * Unlike probe, these posts do not check network, so they draw even if the user left in the
     * meantime.
     */
    private fun send(
        ssid: String,
        password: String,
        aps: List<String>,
    ) {
        showSending()
        thread {
            try {
                // The when covers each Portal.Result subtype without an else, so every result
                // leads to a screen.
                when (portal.setup(ssid, password)) {
                    is Portal.Result.Done -> {
                        main.post {
                            // release runs before showDone, so the phone leaves the speaker
                            // network before the Satelit link is opened.
                            release()
                            showDone()
                        }
                    }
                    is Portal.Result.OtaRefused -> {
                        // The network is kept here; the buttons on the problem page release it.
                        main.post { showProblem("Difuzorul n-a primit adresa Satelit.") }
                    }
                    is Portal.Result.WifiRefused -> {
                        // Formularul apare din nou, cu eroarea
                        main.post {
                            // The same aps list is reused and the connection stays up, so the user
                            // can resend without probing again.
                            showWifi(
                                aps,
                                "Difuzorul nu s-a conectat la „$ssid”. Verifică parola și " +
                                    "că rețeaua e de 2,4 GHz.",
                            )
                        }
                    }
                }
            } catch (e: IOException) {
                // Legătura s-a rupt în timpul trimiterii; difuzorul poate să fi reținut deja rețeaua.
                main.post {
                    showProblem(
                        "Legătura cu difuzorul s-a întrerupt. Scoate-l din priză și " +
                            "pornește-l din nou: dacă a reținut rețeaua casei, se " +
                            "conectează singur și spune codul. Altfel apasă „Din nou”.",
                    )
                }
            } catch (e: Exception) {
                main.post { showProblem("Difuzorul a dat un răspuns neașteptat. Încearcă din nou.") }
            }
        }
    }

    /**
     * Unbinds the process first, then drops the request. Clearing network makes any pending probe
     * result for the old network be ignored.
     */
    private fun release() {
        cm.bindProcessToNetwork(null)
        // unregisterNetworkCallback throws for a callback that is not registered; runCatching
        // absorbs that.
        callback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        callback = null
        network = null
    }

    // ── UI ─────────────────────────────────────────────────────────────────────

    private fun dp(v: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        v.toFloat(),
        resources.displayMetrics,
    ).toInt()

    /**
     * Each read fetches the color again, so these getters are cheap to call but not cached.
     */
    private val ink get() = getColor(R.color.ink)

    private val muted get() = getColor(R.color.muted)

    private val gold get() = getColor(R.color.gold)

    /**
     * Always the first call of a screen, because it empties body before adding the title and lead.
     */
    private fun page(
        title: String,
        lead: String,
    ) {
        body.removeAllViews()
        body.addView(
            TextView(this).apply {
                text = title
                setTextColor(ink)
                textSize = 26f
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                setLineSpacing(0f, 1.15f)
            },
        )
        body.addView(
            TextView(this).apply {
                text = lead
                setTextColor(muted)
                textSize = 16f
                setLineSpacing(0f, 1.35f)
            },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) },
        )
    }

    /**
     * Numbers rows from 1, and the first row gets a wider top margin: 20 dp, against 10 dp for the
     * rest.
     */
    private fun steps(items: List<String>) {
        items.forEachIndexed { i, text ->
            val row =
                LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    background = rounded(getColor(R.color.card), 16)
                    setPadding(dp(14), dp(14), dp(14), dp(14))
                }
            row.addView(
                TextView(this).apply {
                    // i is zero-based; the badge shows i + 1, so the first step reads "1".
                    this.text = "${i + 1}"
                    gravity = Gravity.CENTER
                    setTextColor(getColor(R.color.on_gold))
                    textSize = 14f
                    typeface = Typeface.DEFAULT_BOLD
                    background = rounded(gold, 14)
                },
                LinearLayout.LayoutParams(dp(28), dp(28)),
            )
            row.addView(
                TextView(this).apply {
                    this.text = text
                    setTextColor(ink)
                    textSize = 15f
                    setLineSpacing(0f, 1.3f)
                },
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = dp(12) },
            )
            body.addView(
                row,
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    topMargin = dp(if (i == 0) 20 else 10)
                },
            )
        }
    }

    private fun label(text: String) {
        body.addView(
            TextView(this).apply {
                this.text = text
                setTextColor(muted)
                textSize = 13f
            },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(16) },
        )
    }

    private fun line(
        text: String,
        color: Int,
    ) {
        body.addView(
            TextView(this).apply {
                this.text = text
                setTextColor(color)
                textSize = 14f
                setLineSpacing(0f, 1.3f)
            },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) },
        )
    }

    private fun chip(
        text: String,
        onClick: () -> Unit,
    ) {
        body.addView(
            TextView(this).apply {
                this.text = text
                setTextColor(ink)
                textSize = 15f
                isSingleLine = true
                background = rounded(getColor(R.color.card), 12)
                setPadding(dp(14), dp(12), dp(14), dp(12))
                setOnClickListener { onClick() }
            },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(6) },
        )
    }

    private fun choice(
        title: String,
        note: String,
        onClick: () -> Unit,
    ) {
        val box =
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = rounded(getColor(R.color.card), 14)
                setPadding(dp(14), dp(12), dp(14), dp(12))
                setOnClickListener { onClick() }
            }
        box.addView(
            TextView(this).apply {
                this.text = title
                setTextColor(ink)
                textSize = 17f
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            },
        )
        box.addView(
            TextView(this).apply {
                this.text = note
                setTextColor(muted)
                textSize = 14f
                setLineSpacing(0f, 1.3f)
            },
        )
        body.addView(box, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) })
    }

    /**
     * Adds a label above the box and returns the EditText, so the caller can read its text later
     * in a click handler.
     */
    private fun field(
        hint: String,
        type: Int,
    ): EditText {
        label(hint)
        val edit =
            EditText(this).apply {
                inputType = type
                setTextColor(ink)
                setHintTextColor(muted)
                textSize = 16f
                isSingleLine = true
                // Only fields get a 1 dp outline, through the stroke argument of rounded.
                background = rounded(getColor(R.color.card), 12, getColor(R.color.line))
                setPadding(dp(14), dp(12), dp(14), dp(12))
            }
        body.addView(edit, LinearLayout.LayoutParams(MATCH_PARENT, dp(52)).apply { topMargin = dp(6) })
        return edit
    }

    private fun busy() {
        body.addView(
            ProgressBar(this).apply { isIndeterminate = true },
            LinearLayout.LayoutParams(dp(40), dp(40)).apply {
                topMargin = dp(28)
                gravity = Gravity.CENTER_HORIZONTAL
            },
        )
    }

    /**
     * A primary button gets a 28 dp top margin and a secondary one 10 dp, so primaries stand apart
     * from the content above.
     */
    private fun primary(
        text: String,
        onClick: () -> Unit,
    ) = button(text, gold, getColor(R.color.on_gold), 28, onClick)

    private fun secondary(
        text: String,
        onClick: () -> Unit,
    ) = button(text, getColor(R.color.card), ink, 10, onClick)

    /**
     * Every button is 52 dp tall and fills the width; top is in dp and converted here.
     */
    private fun button(
        text: String,
        bg: Int,
        fg: Int,
        top: Int,
        onClick: () -> Unit,
    ) {
        body.addView(
            Button(this).apply {
                this.text = text
                isAllCaps = false
                setTextColor(fg)
                textSize = 16f
                isSingleLine = true
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                background = rounded(bg, 14)
                stateListAnimator = null // fără umbra implicită a butonului
                setOnClickListener { onClick() }
            },
            LinearLayout.LayoutParams(MATCH_PARENT, dp(52)).apply { topMargin = dp(top) },
        )
    }

    /**
     * Radius and stroke width are converted from dp. The stroke is drawn only when a color is
     * given.
     */
    private fun rounded(
        fill: Int,
        radiusDp: Int,
        stroke: Int? = null,
    ) = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(radiusDp).toFloat()
        if (stroke != null) setStroke(dp(1), stroke)
    }

    /**
     * GONE removes the view from layout, so the space it took closes up, unlike INVISIBLE.
     */
    private fun hide(v: View) {
        v.visibility = View.GONE
    }
}
