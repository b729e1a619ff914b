/*
 * Builds MainActivity and checks the start page in screen order: title first, three one-character
 * step numbers, find button last.
 */
package md.satelit.flasher

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startPageShowsTitleStepsAndFindButton() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            val shown = texts(it.get())
            assertEquals("Satelit pe difuzorul tău", shown[0])
            // Only the step numbers may be one character long.
            assertEquals(listOf("1", "2", "3"), shown.filter { t -> t.length == 1 })
            assertEquals("Găsește difuzorul", shown.last())
        }
    }
}
