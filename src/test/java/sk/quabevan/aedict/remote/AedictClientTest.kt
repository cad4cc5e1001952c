package sk.quabevan.aedict.remote

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sk.quabevan.aedict3.SearchService

@RunWith(RobolectricTestRunner::class)
class AedictClientTest {
    /** The README's example ("aedict clients"), run against the stand-in dictionary service; idle() runs the main Looper. */
    @Test
    fun readmeExampleGetsTheRepliesOfEachCall() {
        installStandIn(SearchService::class.java, "sk.quabevan.aedict3.action.ACTION_SEARCH_SERVICE", "sk.quabevan.aedict3")
        val context = RuntimeEnvironment.getApplication()
        val idle = { shadowOf(Looper.getMainLooper()).idle() }

        val replies = mutableListOf<String>()
        val client = AedictClient(context, object : AedictClient.Listener {
            override fun onResult(requestId: Int, list: List<Map<String, String>>?) { replies += "#$requestId $list" }
            override fun onKanjis(kanjis: String?) { replies += "drawn $kanjis" }
        })
        client.searchJmdict("日本 語", null, 1) // held until the service is bound (a second send before then would replace it)
        // ... replies come on the Looper of the thread that made the client
        idle()
        client.resolveKanjis("日本", 2)
        client.analyze("日本語 を 話す", 3)
        client.analyzeKanjipad(shortArrayOf('木'.code.toShort()), false, false)
        // ... replies: #1 [{kanji=日本}, {kanji=語}], #2 [{kanji=日}, {kanji=本}], #3 [{kanji=日本語}, {kanji=を}, {kanji=話す}], drawn 木
        idle()
        client.destroy()

        assertEquals(listOf("#1 [{kanji=日本}, {kanji=語}]", "#2 [{kanji=日}, {kanji=本}]",
            "#3 [{kanji=日本語}, {kanji=を}, {kanji=話す}]", "drawn 木"), replies)
    }
}
