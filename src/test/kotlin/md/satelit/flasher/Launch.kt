/*
 * Prints the start page's texts, and gives the helpers other tests use to read a screen. views
 * walks depth-first, each view before its children and children in index order, so texts come out
 * in layout order.
 */
package md.satelit.flasher

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: on a phone Android starts MainActivity; here Robolectric is the host.
 * `mvn -q test -Dtest=Launch` prints what the start page shows, one text a line.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        // use closes the controller once the texts are printed.
        Robolectric.buildActivity(MainActivity::class.java).setup().use { texts(it.get()).forEach(::println) }
    }
}

/** The texts on [activity]'s screen, in the order they show. */
fun texts(activity: Activity): List<String> =
    views(activity.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

/** [v] and all the views within it, in the order they show. */
fun views(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } }.orEmpty())
