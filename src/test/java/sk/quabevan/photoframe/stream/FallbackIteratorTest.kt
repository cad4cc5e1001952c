/*
 * Tests FallbackIterator, which takes a factory for the remote stream, a factory for cached photos
 * and an offline check. When the stream throws a network IOException, or the check reports
 * offline, next() serves cached photos and status names the failure. A background poller keeps
 * trying the stream, and once it works the remote photos return. A non-network exception from the
 * stream reaches the caller. The last test counts open streams to show that the stream is opened
 * once after several cached photos and released by close().
 */
package sk.quabevan.photoframe.stream

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sk.quabevan.photoframe.blockingchannel.BlockingChannel
import sk.quabevan.photoframe.fs.IFileSystem

/** The offline fallback of a remote slideshow: cached photos while the stream fails or the network is down. */
@RunWith(RobolectricTestRunner::class) // the app logs through android.util.Log
class FallbackIteratorTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Wraps a new empty temp file in a LocalFile. TemporaryFolder refuses duplicate names, so each
     * name may be used once per test.
     */
    private fun photo(name: String) = IFileSystem.LocalFile(IFileSystem.IFile("/$name", false, name, null), tmp.newFile(name), false)

    /** A stream whose every next() fails with [e]. */
    private fun failing(e: Exception) = object : IFileIterator {
        override fun start() {}
        override fun next(): IFileSystem.LocalFile? = throw e
        override val status: List<Message> get() = emptyList()
        override val isClosed: Boolean get() = false
        override val delegates: List<BlockingChannel<*>> get() = emptyList()
        override fun close() {}
    }

    @Test
    fun aFailingStreamOrTheNetworkDownShowsCachedPhotosUntilTheStreamWorksAgain() {
        val remote = photo("remote.jpg")
        val cached = photo("cached.jpg")
        val streamWorks = AtomicBoolean(false)
        val offline = AtomicBoolean(false)
        // The stream factory reads streamWorks on every call, so retries see the change. The 100
        // copies make sure neither iterator runs out during the test.
        val photos = FallbackIterator({ if (streamWorks.get()) List(100) { remote }.fileIterator() else failing(IOException("Network is unreachable")) },
            { List(100) { cached }.fileIterator() }, { offline.get() })

        // The first call already falls back, because the stream throws at once.
        assertEquals(cached, photos.next())
        assertTrue(photos.status.first().msg, photos.status.first().msg.contains("showing cached photos") && photos.status.first().msg.contains("Network is unreachable"))
        streamWorks.set(true)
        // the background poller finds the stream working again (it retries after one second, then backs off)
        val end = System.currentTimeMillis() + 5000
        // Polls for up to 5 s. Each call may consume a cached photo while the poller has not yet
        // reopened the stream.
        while (photos.next() != remote && System.currentTimeMillis() < end) Thread.sleep(50)
        assertEquals(remote, photos.next())
        offline.set(true)
        // Reporting offline switches back to cached photos even though the stream still works.
        assertEquals(cached, photos.next())
        photos.close()
        // After close, next() returns null instead of falling back.
        assertNull(photos.next())
    }

    @Test
    fun aFailureThatIsNotTheNetworksEndsTheShow() {
        val photos = FallbackIterator({ failing(IllegalStateException("corrupt")) }, { emptyList<IFileSystem.LocalFile>().fileIterator() }, { false })
        // An IllegalStateException is not treated as a network failure, so it propagates instead
        // of turning into cached photos.
        assertThrows(IllegalStateException::class.java) { photos.next() }
    }

    @Test
    fun theStreamIsOpenedOnceWhenTheNetworkComesBackAfterSeveralCachedPhotos() {
        val remote = photo("remote.jpg")
        val cached = photo("cached.jpg")
        val open = AtomicInteger()
        // Each creation increments the counter and each close decrements it, so the count equals
        // the streams currently open.
        fun stream(): IFileIterator = List(100) { remote }.fileIterator().let { list ->
            open.incrementAndGet()
            object : IFileIterator by list { override fun close() { open.decrementAndGet(); list.close() } }
        }
        val offline = AtomicBoolean(true)
        val photos = FallbackIterator(::stream, { List(100) { cached }.fileIterator() }, { offline.get() })
        repeat(3) { assertEquals(cached, photos.next()) }
        offline.set(false)
        val end = System.currentTimeMillis() + 5000
        while (photos.next() != remote && System.currentTimeMillis() < end) Thread.sleep(50)
        Thread.sleep(1000) // the other photos' pollers, queued behind the one that found the stream
        // Exactly one stream is open, so the queued pollers did not open further ones.
        assertEquals(1, open.get())
        photos.close()
        assertEquals(0, open.get())
    }
}
