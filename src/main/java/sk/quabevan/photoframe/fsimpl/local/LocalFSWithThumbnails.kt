/*
 * Decorates a local delegate file system, passing listing, reading and immediate-read checks
 * straight through while adding MediaStore-backed image queries and thumbnails. The init check
 * runs before the query probe, so a remote delegate is rejected before any content resolver
 * access. queryAllImages hands its cursor to a returned iterator that pages through the DATA
 * column, dropping rows without a usable file and closing the cursor once the rows run out.
 * Thumbnails come from the delegate first, then from a two-step MediaStore lookup (image id by
 * path, then mini thumbnail by id).
 */
package sk.quabevan.photoframe.fsimpl.local

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.provider.MediaStore.Images
import android.provider.MediaStore.Images.Media
import android.provider.MediaStore.Images.Thumbnails
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.fs.IFileSystem.IFile
import sk.quabevan.photoframe.fs.IFileSystem.LocalFile
import sk.quabevan.photoframe.fs.IFileSystem.PagedIterator
import sk.quabevan.photoframe.util.closeQuietly
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

class LocalFSWithThumbnails(
	private val context: Context,
	private val delegate: IFileSystem) : IFileSystem {

	companion object {

		private val log: Logger = LoggerFactory.getLogger(LocalFSWithThumbnails::class.java)
	}

	init {
		// Because of this check, isRemote always returns false.
		require(!delegate.isRemote) { "$delegate must be a local FS" }
	}

	override val isRemote: Boolean get() = delegate.isRemote
	/**
	 * Probed once at construction with an unordered query; a null cursor or any exception leaves
	 * query support off for the lifetime of the object.
	 */
	private val isSupportsQuery: Boolean = run {
		try {
			val cursor = query(false)
			cursor?.closeQuietly()
			log.debug("${Images.Media.EXTERNAL_CONTENT_URI} query result: $cursor")
			cursor != null
		} catch (e: Exception) {
			log.error("Failed to obtain LocalFS query", e)
			false
		}
	}

	override val delegates get() = listOf(delegate)

	override fun toString() = "LocalFSWithThumbnails{$delegate}"

	override fun supportsQuery(): Boolean = isSupportsQuery

	override val realRoot: LinkedHashSet<IFile>? get() {
		return delegate.realRoot
	}

	@Throws(IOException::class)
	override fun list(directory: IFile?, intermediateResults: (List<IFile>) -> Unit): List<IFile> {
		return delegate.list(directory, intermediateResults)
	}

	@Throws(IOException::class)
	override fun read(file: IFile, directory: File): LocalFile {
		return delegate.read(file, directory)
	}

	@Throws(FileNotFoundException::class)
	override fun canReadImmediately(file: IFile): Boolean {
		return delegate.canReadImmediately(file)
	}

	/**
	 * No selection, so every external image row is returned; only the DATA column is projected,
	 * and random=true orders rows with SQL RANDOM().
	 */
	private fun query(random: Boolean): Cursor? {
		val orderBy = if (random) "RANDOM()" else null
		return context.contentResolver.query(
			Images.Media.EXTERNAL_CONTENT_URI,
			arrayOf(Images.Media.DATA), null, null,
			orderBy)
	}

	/**
	 * From here the returned iterator owns the cursor, which is closed by close() or when next()
	 * reaches the last row.
	 */
	override fun queryAllImages(random: Boolean): PagedIterator {
		val cursor = query(random) ?: run {
			log.error("Failed to open cursor, returning empty iterator")
			return PagedIterator.EMPTY
		}
		if (!cursor.moveToFirst()) {
			cursor.close()
			log.error("The Cursor is empty, returning empty iterator")
			return PagedIterator.EMPTY
		}

		val dataColumn = cursor.getColumnIndexOrThrow(Images.Media.DATA)
		log.debug("Returning Iterator; $dataColumn")
		return object : PagedIterator {

			override fun close() {
				cursor.close()
			}

			// Returns null only after the cursor has closed. Skipped rows still use up the count,
			// so with count 3 and one missing file the list holds 2 entries; count 0 returns an
			// empty list without moving the cursor.
			override fun next(count: Int): List<IFile>? {
				if (cursor.isClosed) {
					return null
				}

				val result = ArrayList<IFile>(count)
				var i = count
				while (--i >= 0) {
					if (cursor.isAfterLast) {
						cursor.close()
						break
					}
					// getString() may return null for a null column value
					val absolutePath = cursor.getString(dataColumn)

					if (absolutePath == null) {
						log.warn("Gallery returned null absolutePath")
					} else if (!absolutePath.startsWith("/")) {
						log.error("Gallery returned non-absolute path: $absolutePath, ignoring")
					} else if (!File(absolutePath).exists()) {
						log.info("Gallery query returned non-existing file: $absolutePath")
					} else {
						val f = File(absolutePath)
						log.debug("LocalFS found $f")
						val fileName : String = f.name
						// The id is the absolute path; the parent is stored without its leading
						// slash, e.g. /storage/emulated/0/DCIM/a.jpg gives
						// "storage/emulated/0/DCIM".
						result.add(IFile(absolutePath, false, fileName, null, null, f.length(), f.lastModified(), f.parentFile?.absolutePath?.removePrefix("/")).apply {
							log.debug("Returning $this")
						})
					}

					// Advancing after every row, skipped or not, keeps rejected rows from being
					// read again; closing here on the last row makes the next call return null.
					if (!cursor.moveToNext()) {
						cursor.close()
						break
					}
				}
				return result
			}
		}//end of iterator
	}

	@SuppressLint("NewApi")
	private fun queryThumbnailPath(file: String): String? {
		var imageId: Long? = null
		context.contentResolver.query(Images.Media.EXTERNAL_CONTENT_URI, arrayOf(Media._ID), Images.Media.DATA + "=?", arrayOf(file), null)
			?.use { cursor ->
				if (cursor.moveToFirst()) {
					val imageIdIndex = cursor.getColumnIndexOrThrow(Media._ID)
					imageId = cursor.getLong(imageIdIndex)
				}
			}

		if (imageId != null) {
			val thumbCursor = Thumbnails.queryMiniThumbnail(context.contentResolver, imageId!!, Thumbnails.MINI_KIND, arrayOf(Thumbnails.DATA))
			thumbCursor?.use { thumbCursor ->
				if (thumbCursor.moveToFirst()) {
					val thumbIdIndex = thumbCursor.getColumnIndexOrThrow(Thumbnails.DATA)
					return thumbCursor.getString(thumbIdIndex)
				}
			}
		}
		return null
	}

	/**
	 * Example: /sdcard/DCIM/a.jpg finds nothing, so /storage/emulated/0/DCIM/a.jpg is tried; paths
	 * without the prefix get a single lookup.
	 */
	private fun getThumbnailPath(name: String): String? {
		var thumb = queryThumbnailPath(name)
		val prefix = "/sdcard"
		if (thumb == null && name.startsWith(prefix)) {
			// retry with /sdcard mapped to /storage/emulated/0
			val restOfThePath = name.substring(prefix.length)
			thumb = queryThumbnailPath("/storage/emulated/0" + restOfThePath)
		}
		return thumb
	}

	/**
	 * The delegate is asked first and short-circuits; a MediaStore path counts only if that file
	 * exists on disk.
	 */
	override fun isThumbnailAvailableImmediately(file: IFile): Boolean {
		return delegate.isThumbnailAvailableImmediately(file) ||
			getThumbnailPath(file.id)
				?.let { File(it).absoluteFile.exists() }
				?: false
	}

	@Throws(IOException::class)
	override fun getThumbnail(file: IFile, directory: File): LocalFile? {
		// A MediaStore thumbnail is used only when the delegate returns null and the thumbnail
		// file exists.
		return delegate.getThumbnail(file, directory) ?: getThumbnailPath(file.id)?.let { thumbPath ->
			val thumb = File(thumbPath).absoluteFile
			if (thumb.exists()) {
				LocalFile(file, thumb, false)
			} else {
				null
			}
		}
	}

}
