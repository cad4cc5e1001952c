/*
 * Tests how MessengerClient picks a package to bind to. mainPackageMissing points the main
 * package's intent at a component that cannot be bound, so the client must fall back to the
 * underground package where installStandIn put the service. The first test checks that a request
 * sent before any binding still gets its reply, with its what and arg1 kept. It also checks that
 * send throws IllegalStateException after close. The second test expects the constructor itself to
 * throw RemoteException when the action cannot be bound in any package.
 */
package sk.quabevan.aedict.remote

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.os.RemoteException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sk.quabevan.aedict3.SearchService

@RunWith(RobolectricTestRunner::class)
class MessengerClientTest {
    private val action = "sk.quabevan.aedict3.action.ACTION_SEARCH_SERVICE"
    private val app = RuntimeEnvironment.getApplication()
    private val missing = ComponentName("sk.quabevan.aedict3", "Missing")

    private fun mainPackageMissing() {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(action).setPackage("sk.quabevan.aedict3"), missing, null)
        shadowOf(app).declareComponentUnbindable(missing)
    }

    @Test
    fun fallsBackToTheUndergroundPackageAndRoutesTheQueuedRequestsReply() {
        mainPackageMissing()
        installStandIn(SearchService::class.java, action, "sk.quabevan.aedict3.underground")
        val replies = mutableListOf<String>()
        // Each reply is logged as what, #arg1 and the serialized result, so request 1 with id 7
        // yields "1 #7 [...]".
        val client = MessengerClient(app, { msg: Message -> replies += "${msg.what} #${msg.arg1} ${msg.data.getSerializable("result")}" },
            action, "sk.quabevan.aedict3", "Test")
        client.send(1, 7, Bundle().apply { putString("kanji", "日本") })
        shadowOf(Looper.getMainLooper()).idle()
        client.close()
        assertEquals(listOf("1 #7 [{kanji=日}, {kanji=本}]"), replies)
        assertThrows(IllegalStateException::class.java) { client.send(1, 8, Bundle()) }
    }

    @Test
    fun failsWhenNeitherPackageCanBeBound() {
        shadowOf(app).declareActionUnbindable(action)
        assertThrows(RemoteException::class.java) { MessengerClient(app, {}, action, "sk.quabevan.aedict3", "Test") }
    }
}
