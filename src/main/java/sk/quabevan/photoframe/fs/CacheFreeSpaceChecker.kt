/*
 * Decides whether a cache may grow and estimates how large it may become. It uses either a fixed
 * byte ceiling (MaxSize) or the free space left on the partition that holds the cache directory
 * (DiskFreeSpace). DiskFreeSpace reads free space from the nearest existing ancestor of the cache
 * directory and keeps freeSpaceBytes unused. When free space reads as zero or less, it falls back
 * to a 2,000,000,000-byte limit. Both variants reject negative sizes at construction.
 */
package sk.quabevan.photoframe.fs

import java.io.File
import org.slf4j.LoggerFactory

sealed class CacheFreeSpaceChecker {
    //determine if there is some free space to add more stuff to cache
    abstract fun hasFreeSpace(currentCacheSizeBytes: Long): Boolean

    //rough estimate of the maximum cache size
    abstract fun estimateMaxCacheSize(currentCacheBytes: Long): Long

    data class MaxSize(val maxCacheSizeBytes: Long) : CacheFreeSpaceChecker() {
        init {
            if (maxCacheSizeBytes < 0) {
                throw IllegalArgumentException("maxCacheSizeBytes: must be 0 or greater but got $maxCacheSizeBytes")
            }
        }

        /**
         * The comparison is strict: with a limit of 100, a cache of 99 bytes still has room but
         * one of 100 does not.
         */
        override fun hasFreeSpace(currentCacheSizeBytes: Long): Boolean =
            currentCacheSizeBytes < this.maxCacheSizeBytes

        /**
         * The current size is ignored; the fixed limit is the estimate.
         */
        override fun estimateMaxCacheSize(currentCacheBytes: Long): Long = this.maxCacheSizeBytes
    }

    class DiskFreeSpace(val freeSpaceBytes: Long, val cacheDir: File) : CacheFreeSpaceChecker() {
        init {
            if (!cacheDir.isAbsolute) {
                throw IllegalArgumentException("cacheDir is not absolute: $cacheDir")
            }
            if (freeSpaceBytes < 0) {
                throw IllegalArgumentException("maxCacheSizeBytes: must be 0 or greater but got $freeSpaceBytes")
            }
        }

        private fun calculateFreeSpace(): Long {
            var ancestor = cacheDir
            // The cache directory may not exist yet, so this climbs toward the root; if no
            // ancestor exists, 0 is returned, which callers treat as unknown.
            while (!ancestor.exists()) {
                ancestor = ancestor.parentFile ?: return 0
            }
            return ancestor.freeSpace
        }

        private fun calculateTotalSpace(): Long = run {
            var ancestor = cacheDir
            while (!ancestor.exists()) {
                ancestor = ancestor.parentFile ?: return 0
            }
            return ancestor.totalSpace
        }

        override fun hasFreeSpace(currentCacheSizeBytes: Long): Boolean {
            val freeSpace = calculateFreeSpace()
            if (freeSpace <= 0) {
                log.warn("Couldn't determine free space in the partition, setting cache size to 2GB")
                return currentCacheSizeBytes < 2_000_000_000
            }
            // Only the partition's free space counts here; growth stops once less than
            // freeSpaceBytes would remain.
            return freeSpace >= this.freeSpaceBytes
        }

        override fun estimateMaxCacheSize(currentCacheBytes: Long): Long {
            val freeSpace = calculateFreeSpace()
            if (freeSpace <= 0) {
                log.warn("Couldn't determine free space in the partition, returning max cache size of 2GB")
                return 2_000_000_000
            }
            // For example, a 3 GB cache with 5 GB free and a 2 GB reserve gives 6 GB; a 1 GB cache
            // with 1 GB free and a 4 GB reserve gives -2, clamped to 0.
            return (currentCacheBytes + freeSpace - (this.freeSpaceBytes)).coerceAtLeast(0)
        }

        override fun toString(): String = "DiskFreeSpace($freeSpaceBytes at $cacheDir)"

        /**
         * Equality is by reserve size and directory, and a subclass instance is never equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as DiskFreeSpace

            if (freeSpaceBytes != other.freeSpaceBytes) return false
            if (cacheDir != other.cacheDir) return false

            return true
        }

        override fun hashCode(): Int = 31 * freeSpaceBytes.hashCode() + cacheDir.hashCode()

        companion object {
            private val log = LoggerFactory.getLogger(DiskFreeSpace::class.java)
        }
    }

    companion object {

        /**
         * A zero limit, so its hasFreeSpace is always false.
         */
        val EMPTY: MaxSize = MaxSize(0)

    }
}
