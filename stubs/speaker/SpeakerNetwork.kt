/*
 * Opens connections on this machine's default route, whereas Android's Network binds each to its
 * own network.
 */
package speaker

import android.net.Network
import java.net.URL
import java.net.URLConnection

/**
 * Stand-in for the speaker's Wi-Fi network, as Android hands it to a NetworkCallback once the phone
 * has joined the set-up hotspot. Its connections open on this machine, where [SpeakerPortal] answers.
 */
class SpeakerNetwork : Network(100) {
    override fun openConnection(url: URL): URLConnection = url.openConnection()
}
