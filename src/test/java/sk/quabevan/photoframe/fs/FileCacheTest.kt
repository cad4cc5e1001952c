package sk.quabevan.photoframe.fs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sk.quabevan.photoframe.fsimpl.cache.DB
import sk.quabevan.photoframe.stream.StreamSource
import sk.quabevan.photoframe.util.Duration

@RunWith(RobolectricTestRunner::class)
class FileCacheTest {
    @get:Rule val tmp = TemporaryFolder()

    /** A file cache indexed by a fresh stream's cache database, as StreamSource builds it. */
    private fun cache(limit: CacheFreeSpaceChecker) = FileCache.get(tmp.newFolder("cache"), limit,
        DB.get(StreamSource.create("t", StreamSource.Type.Gallery), StreamSource.CacheType.Main).cacheIndex)

    private fun FileCache.put(id: String, bytes: Int) = put(id, "$id.jpg", "album", 1L) { it.writeBytes(ByteArray(bytes)) }
        .also { Thread.sleep(5) } // the database keeps last access in milliseconds

    @Test
    fun fullCacheEvictsTheLeastRecentlyUsedFiles() {
        val cache = cache(CacheFreeSpaceChecker.MaxSize(250))
        cache.setMaxCachedFileAge(Duration.ZERO)
        cache.put("a", 100)
        cache.put("b", 100)
        assertNotNull(cache.get("a", 0))
        assertNotNull(cache.put("c", 100)) // under the limit before the write, 300 bytes after it
        assertNotNull(cache.put("d", 100)) // over it: "b", used longest ago, goes
        assertNull(cache.get("b", 0))
        assertEquals(listOf("a", "c", "d"), listOf("a", "b", "c", "d").filter { cache.isCached(it, 0) })
        assertEquals(3, tmp.root.resolve("cache").list()!!.size)
    }

    @Test
    fun filesYoungerThanTheMaxAgeAreKeptAndNewOnesRefused() {
        val cache = cache(CacheFreeSpaceChecker.MaxSize(150))
        assertNotNull(cache.put("a", 100))
        assertNotNull(cache.put("b", 100))
        assertNull(cache.put("c", 100))
        assertEquals(listOf("a", "b"), listOf("a", "b", "c").filter { cache.isCached(it, 0) })
    }
}
