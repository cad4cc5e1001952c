package sk.quabevan.aedict.remote

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sk.quabevan.aedictkanjipadext.SearchService

@RunWith(RobolectricTestRunner::class)
class KanjipadExtClientTest {
    @Test
    fun searchReachesTheListener() {
        installStandIn(SearchService::class.java, "sk.quabevan.aedictkanjipadext.action.ACTION_SEARCH_SERVICE", "sk.quabevan.aedictkanjipadext")
        val results = mutableListOf<String?>()
        val client = KanjipadExtClient(RuntimeEnvironment.getApplication()) { results += it }
        client.search(shortArrayOf('木'.code.toShort(), '本'.code.toShort()), true, false)
        // The reply reaches results only while the main Looper is run here, so the assertion must
        // come after idle().
        shadowOf(Looper.getMainLooper()).idle()
        client.destroy()
        assertEquals(listOf("木本"), results)
    }
}
