/*
 * Checks how LoaderEx delivers results. A shared callback asserts that it runs on the main looper
 * and records each result's items, or null. The first load blocks in the background, and a second
 * load is started while it runs. The first then reports null and the second reports its items.
 * Shutting down the executor and idling the main looper flush both deliveries before the asserts.
 */
package sk.quabevan.aedict.util

import android.app.Application
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LoaderExTest {
    /**
     * Filled only on the main looper by the callback, in delivery order.
     */
    private val results = mutableListOf<List<String>?>()
    private val callback = object : LoaderEx.OnResultCallback<String, Unit> {
        override fun onResult(result: LoaderEx.LoadableItems<String, Unit>?) {
            assertEquals(Looper.getMainLooper(), Looper.myLooper())
            results.add(result?.items)
        }
        // Rethrowing makes any load failure fail the test instead of going unnoticed.
        override fun onFailure(cause: Throwable) = throw cause
    }

    @Test
    fun resultsComeBackOnTheMainThreadAndACanceledLoadGivesNull() {
        val executor = LoaderEx.createExecutor()
        val loader = LoaderEx(executor, true, AndroidUI)
        val started = CountDownLatch(1)
        loader.load(object : LoaderEx.LoaderImpl<String, Unit> {
            override fun loadItemsInBackground(canceled: AtomicBoolean): LoaderEx.LoadableItems<String, Unit> {
                started.countDown()
                // A 10 s sleep that must be cut short: the 5 s awaitTermination below can only
                // succeed if this task is interrupted.
                Thread.sleep(10000)
                return LoaderEx.LoadableItems(listOf("never"))
            }
        }, callback)
        // Waits until the first task is really running, so the second load replaces a load in
        // progress rather than a queued one.
        assertTrue(started.await(5, TimeUnit.SECONDS))
        loader.load(object : LoaderEx.LoaderImpl<String, Unit> {
            override fun loadItemsInBackground(canceled: AtomicBoolean) = LoaderEx.LoadableItems<String, Unit>(listOf("a", "b"))
        }, callback)
        executor.shutdown()
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS))
        // Results are posted to the main looper, and under Robolectric they run only when the
        // looper is idled here.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, results.size)
        // The replaced first load reports a null result rather than its items.
        assertNull(results[0])
        assertEquals(listOf("a", "b"), results[1])
    }
}
