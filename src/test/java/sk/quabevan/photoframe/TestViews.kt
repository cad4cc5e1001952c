package sk.quabevan.photoframe

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.robolectric.Shadows.shadowOf

/** [v] and every view below it. */
fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())

/** Runs the main looper until [what] gives non-null (or [ms] real milliseconds pass), the app's threads alongside. */
fun <T> waitFor(ms: Long = 10_000, what: () -> T?): T? {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); what()?.let { return it } }
    return null
}
