package md.satelit.flasher

/**
 * The two speaker builds that share the captive portal: upstream xiaozhi-esp32
 * `xiaozhi-<id>` and `satelit-<id>`. Detection is derived from the SSID
 * name shown when connected to the device.
 */
object Speakers {
    /** The OTA URL the xiaozhi-esp32 firmware is pointed at. */
    const val OTA_URL = "https://speakers.example/api/v1/xiaozhi/ota/"

    /** A rough pattern for such SSIDs; the real answer is [kind] on the exact SSID. */
    const val SSID_GLOB = "[SsXx][AaIi][AaTt][EeOo][LlZz][HhIi][IiTt]-.*"

    /**
     * At least one character must follow the dash, so "xiaozhi-" alone is rejected.
     */
    private val NAME = Regex("""^(xiaozhi|satelit)-.+$""", RegexOption.IGNORE_CASE)

    /** Which build answers at [ssid]; null for anything that isn't one. An
     *  exact, case-insensitive prefix ahead of a dash, so a neighbour's
     *  `XiaomiCoffee-…` can never pass for one. */
    fun kind(ssid: String?): Kind? {
        val name = ssid?.trim()
        // The name may come wrapped in quotes; strip them.
        val unquoted = if (name != null && name.length >= 2 && name.startsWith('"') && name.endsWith('"')) {
            name.substring(1, name.length - 1)
        } else {
            name
        }
        val match = unquoted?.let(NAME::matchEntire) ?: return null
        // Any other match is satelit, e.g. "SATELIT-7" gives SATELIT.
        return if (match.groupValues[1].equals("xiaozhi", ignoreCase = true)) Kind.XIAOZHI else Kind.SATELIT
    }
}
