/*
 * Keeps up to maxPhotos recent photos, each copied into a temp-directory file named by its slot
 * number, in a list ordered oldest first. add either moves an already-known id to the end or
 * creates a new slot file and then evicts the oldest items beyond maxPhotos. load looks an item up
 * by index and decodes its bitmap lazily, reusing it while the soft reference still holds it.
 * Methods on the class lock the instance, while each Item locks itself.
 */
package sk.quabevan.photoframe.frame

import android.graphics.Bitmap
import java.io.File
import java.io.IOException
import java.lang.ref.SoftReference
import org.slf4j.LoggerFactory
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.fsimpl.cache.ImageMetaFilter
import sk.quabevan.photoframe.fsimpl.cache.exifRotate
import sk.quabevan.photoframe.fsimpl.cache.loadBitmap
import sk.quabevan.photoframe.fsimpl.cache.tryLoadExif
import sk.quabevan.photoframe.util.isFileNotFound

/**
 * Keeps multiple most recent bitmaps loaded for the given screen size
 * and copies their files to a temp directory. If a bitmap with the same id was already recently added, returns that one.
 * All access is synchronized; bitmaps are only held by soft references and are reloaded from the file when collected.
 */
internal class RoundRobinBitmaps(val maxPhotos: Int) {
	private val tempDir = App.get().tmpRecentPhotos
	/**
	 * Ordered oldest first: add appends at the end and purgeOldPhotos removes from index 0, so
	 * index 0 is always the next item to evict.
	 */
	private val photoSet: MutableList<Item> = ArrayList()

	init {
		// A maxPhotos of 0 would make purgeOldPhotos delete every photo right after add created
		// it.
		require(maxPhotos > 0) { "$maxPhotos must be 1 or greater" }
		// start with an empty temp directory
		tempDir.listFiles()?.forEach { it.delete() }
	}

	private class Item private constructor(
		private var bitmap: SoftReference<Bitmap>?,
		val file: File,
		private val screenSize: Int,
		val id: String
	) {
		/**
		 * Recovers the slot from the file name that create sets, e.g. file "3" gives slot 3.
		 */
		val slot: Int
			get() = file.name.toInt()

		/**
		 * Only called by purgeOldPhotos after the item has left photoSet; a failed delete is
		 * logged rather than thrown.
		 */
		@Synchronized
		fun delete() {
			bitmap = null
			if (!file.delete())
				log.error("Couldn't delete $file")
		}


		@Synchronized @Throws(IOException::class)
		fun loadBitmap(): Bitmap {
			// Reuses the bitmap while the soft reference still holds it; otherwise decodes the
			// file at screenSize, rotates it per its EXIF data and caches that under a fresh soft
			// reference.
			val bm = bitmap?.get()
			return if (bm != null) bm else {
				val bm2 = file.loadBitmap(screenSize, ImageMetaFilter.ANY)!!
					.exifRotate(file.tryLoadExif())
				bitmap = SoftReference(bm2)
				bm2
			}
		}

		override fun toString() = "Item($file, id='$id')"

		companion object {
			@Throws(IOException::class)
			fun create(bitmap: Bitmap, tempDir: File, slot: Int, photoFile: File, screenSize: Int, id: String): Item {
				val item = Item(SoftReference(bitmap), File(tempDir, "" + slot), screenSize, id)
				if (item.file.exists())
					log.error("${item.file} already exists - mal som zmazat stary. Mozno sa nepodarilo? Alebo dojebany android zasa, sdkarta bola vytiahnuta/readonly/bohvie?")
				// The source file is copied as is; only when it no longer exists is the in-memory
				// bitmap written instead as JPEG at quality 85, and any other IOException
				// propagates.
				try {
					photoFile.copyTo(item.file, overwrite = true)
				} catch (e: IOException) {
					if (!e.isFileNotFound())
						throw e
					// the original file is gone; store the bitmap itself instead
					item.file.outputStream().buffered().use {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it)
					}
				}
				// loadBitmap reads this file once the soft reference is cleared, so an item
				// without a file is never returned.
				check(item.file.exists()) { "${item.file} does not exist" }
				return item
			}
		}
	}

	@Synchronized
	private fun findUnusedSlot(): Int {
		// Picks the lowest slot no item holds, e.g. items in slots 0 and 2 give slot 1.
		val usedSlots = photoSet.map { it.slot }
		return (0..10000).first { it !in usedSlots }.apply {
			if (File(tempDir, "" + this).exists())
				log.error("Slot is free yet file exists: slots=$usedSlots files=" + tempDir.list()?.toList())
		}
	}

	val size: Int
		@Synchronized get() = photoSet.size

	@Synchronized @Throws(IOException::class)
	fun add(photo: Bitmap, photoFile: File, id: String, screenSize: Int): File {
		// For a known id the item only moves to the end and keeps its file; the photo and
		// screenSize arguments are unused, and no purge runs because the size is unchanged.
		return photoSet.find { it.id == id }?.let {
			photoSet.remove(it)
			photoSet.add(it)
			return it.file
		} ?: run {
			val slot = findUnusedSlot()
			val item = Item.create(photo, tempDir, slot, photoFile, screenSize, id)
			photoSet.add(item)
			// The list briefly holds maxPhotos + 1 items, e.g. with maxPhotos 3 a fourth add
			// deletes the item at index 0.
			purgeOldPhotos()
			item.file
		}
	}

	val photoIds: List<String>
		@Synchronized get() = photoSet.map { it.id }

	@Synchronized
	private fun purgeOldPhotos() {
		while (photoSet.size > maxPhotos) {
			val item = photoSet[0]
			photoSet.removeAt(0)
			item.delete()
		}
	}

	@Throws(IOException::class)
	fun load(index: Int): Bitmap {
		val item: Item
		// Only the lookup holds the class lock, and an index out of range throws here; decoding
		// then runs under the Item's own lock, so add and size are not held up by it.
		synchronized(this) {
			item = photoSet[index]
		}
		return item.loadBitmap()
	}

	@Synchronized
	override fun toString() = "RoundRobinBitmaps($photoSet)"

	companion object {
		private val log = LoggerFactory.getLogger(RoundRobinBitmaps::class.java)
	}
}
