/*
 * Checks Speakers.kind, which reads a hotspot name as a Kind ignoring case, spaces and quotes
 * around it; a bare prefix, other names and null give null.
 */
package md.satelit.flasher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SpeakersTest {
    @Test
    fun kindReadsBothBuildsInAnyCaseTrimmedAndQuoted() {
        assertEquals(Kind.XIAOZHI, Speakers.kind("xIAOZHI-a1"))
        assertEquals(Kind.XIAOZHI, Speakers.kind(" \"Xiaozhi-a1\" "))
        assertEquals(Kind.SATELIT, Speakers.kind("SATELIT-7"))
    }

    @Test
    fun kindRejectsBareLookAlikeAndNull() {
        for (ssid in listOf("xiaozhi-", "XiaomiCoffee-1", null)) assertNull(ssid, Speakers.kind(ssid))
    }
}
