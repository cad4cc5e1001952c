/*
 * Checks the size-limited file cache: least-recently-used eviction, refusal while the files are
 * younger than the maximum age, space freed by a delete, and re-caching under a new path. It also
 * checks that a listing stored by CacheFileSystem can be read back. Each cache uses a fresh folder
 * under the temporary root and is indexed by a new stream's cache database. Tests use put's null
 * result to tell a refused write.
 */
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
    private fun cache(limit: CacheFreeSpaceChecker, dir: String = "cache") = FileCache.get(tmp.newFolder(dir), limit,
        DB.get(StreamSource.create("t", StreamSource.Type.Gallery), StreamSource.CacheType.Main).cacheIndex)

    /**
     * Stores bytes zero bytes as "id.jpg" under the path "album".
     */
    private fun FileCache.put(id: String, bytes: Int) = put(id, "$id.jpg", "album", 1L) { it.writeBytes(ByteArray(bytes)) }
        .also { Thread.sleep(5) } // the database keeps last access in milliseconds

    @Test
    fun fullCacheEvictsTheLeastRecentlyUsedFiles() {
        val cache = cache(CacheFreeSpaceChecker.MaxSize(250))
        // A zero maximum age makes every file old enough to evict.
        cache.setMaxCachedFileAge(Duration.ZERO)
        cache.put("a", 100)
        cache.put("b", 100)
        // Reading a makes it more recent than b.
        assertNotNull(cache.get("a", 0))
        assertNotNull(cache.put("c", 100)) // under the limit before the write, 300 bytes after it
        assertNotNull(cache.put("d", 100)) // over it: "b", used longest ago, goes
        assertNull(cache.get("b", 0))
        assertEquals(listOf("a", "c", "d"), listOf("a", "b", "c", "d").filter { cache.isCached(it, 0) })
        // Only three files remain on disk, so b's file was deleted too.
        assertEquals(3, tmp.root.resolve("cache").list()!!.size)
    }

    @Test
    fun filesYoungerThanTheMaxAgeAreKeptAndNewOnesRefused() {
        // The default maximum age is kept, so fresh files cannot be evicted.
        val cache = cache(CacheFreeSpaceChecker.MaxSize(150))
        assertNotNull(cache.put("a", 100))
        assertNotNull(cache.put("b", 100))
        // With 200 bytes already used, over the 150 limit, c is refused.
        assertNull(cache.put("c", 100))
        assertEquals(listOf("a", "b"), listOf("a", "b", "c").filter { cache.isCached(it, 0) })
    }

    @Test
    fun deletingAFileFreesItsSpace() {
        val cache = cache(CacheFreeSpaceChecker.MaxSize(150))
        cache.put("a", 100)
        // The delete brings usage back to 0, so b and c both fit.
        cache.delete("a")
        assertNotNull(cache.put("b", 100))
        assertNotNull(cache.put("c", 100)) // 100 bytes used before the write
    }

    @Test
    fun cachingAFileAgainStoresItsNewPath() {
        val cache = cache(CacheFreeSpaceChecker.MaxSize(1000))
        cache.put("a", 100)
        // The same id stored under the path "moved" replaces the entry instead of adding a second
        // one.
        cache.put("a", "a.jpg", "moved", 2L) { it.writeBytes(ByteArray(100)) }
        // cachedFiles lists the single entry, with its stored path as absolutePath.
        assertEquals(listOf("moved"), cache.cachedFiles.list(null) {}.map { it.absolutePath })
    }

    @Test
    fun aStoredListingIsReadBackWithoutAnExtrasCallback() {
        val dir = IFileSystem.IFile(tmp.newFolder("photos").apply { resolve("a.jpg").writeText("a") }.absolutePath, true, "photos", null)
        // A local file system that reports itself as remote.
        val remote = object : LocalFileSystem() { override val isRemote = true }
        // Files and directory listings use separate caches in separate folders.
        val fs = CacheFileSystem(remote, cache(CacheFreeSpaceChecker.MaxSize(1000)), cache(CacheFreeSpaceChecker.MaxSize(1000), "dirs"), CacheFileSystem.CacheTransform.IDENTITY)
        assertEquals(listOf("a.jpg"), fs.list(dir) {}.map { it.name })
        // Read with a null callback, the stored listing still comes back.
        assertEquals(listOf("a.jpg"), fs.list(dir, null).map { it.name }) // the listing the first call stored is there
    }
}
