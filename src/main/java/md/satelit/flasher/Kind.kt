package md.satelit.flasher

/**
 * The two speaker builds that share the captive portal: upstream xiaozhi-esp32
 * `xiaozhi-<id>` and `satelit-<id>`. Detection is derived from the SSID
 * name shown when connected to the device.
 */
enum class Kind { XIAOZHI, SATELIT }
