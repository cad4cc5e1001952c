/*
 * Exposes an iCloud public shared album as a flat, read-only file system that has only a root
 * level. list reads the share's photos and turns each one into a file entry. The entry's id is the
 * photo GUID and its tag is the checksum of the derivative chosen for the screen. read later
 * passes that id and tag to the client to get a download URL, then copies the stream into a temp
 * file, so files given to read must come from list. Queries, thumbnails and a real root are not
 * provided. The companion's init block installs an OkHttp-based client into the library's shared
 * ICloud setting.
 */
package sk.quabevan.photoframe.fsimpl.icloud

import com.gitlab.mvysny.icloudphotopublicshare.ICloud
import com.gitlab.mvysny.icloudphotopublicshare.ICloudClient
import com.gitlab.mvysny.icloudphotopublicshare.ICloudDerivative
import com.gitlab.mvysny.icloudphotopublicshare.ICloudPhoto
import com.gitlab.mvysny.icloudphotopublicshare.SimplifiedOkHttpClient

import java.io.File
import java.io.FileNotFoundException

import okhttp3.OkHttpClient

import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.fs.IFileSystem.IFile
import sk.quabevan.photoframe.fsimpl.google.sanitizeForIFileName
import sk.quabevan.photoframe.util.PhotoSizes
import sk.quabevan.photoframe.util.copyTo
import sk.quabevan.photoframe.util.parseIso8601Date
import sk.quabevan.photoframe.util.android.pickBestScreenSize

/**
 * The Apple's iCloud shared folder.
 */
class ICloudFileSystem(val client: ICloudClient) : IFileSystem {

	override fun toString(): String =
			"ICloudFileSystem(client=$client)"

	override fun canReadImmediately(file: IFile) = false
	override fun isThumbnailAvailableImmediately(file: IFile) = false

	override val delegates: List<IFileSystem> = emptyList()

	override fun queryAllImages(random: Boolean): Nothing = throw UnsupportedOperationException()

	override fun supportsQuery(): Boolean = false

	override fun list(directory: IFileSystem.IFile?, intermediateResults: (List<IFileSystem.IFile>) -> Unit): List<IFileSystem.IFile> {
		// Only the root, given as null, is supported: a non-directory fails this check, and any
		// real directory fails with FileNotFoundException below.
		require(directory == null || directory.isDirectory) { "Parameter directory: invalid value $directory: must be a directory" }
		if (directory != null) {
			throw FileNotFoundException("unexpected dir: $directory")
		}
		val photos = client.share.photos
		val ret = ArrayList<IFile>(photos.size)
		for (photo in photos) {
			// The size is chosen from the derivatives collected by getPhotoSizes, each ranked by
			// its longer side.
			val size = getPhotoSizes(photo).pickBestScreenSize()
			val id = photo.photoGuid!!
			val caption = photo.caption
			// A blank caption falls back to the GUID, so GUID "A1" gives "A1.jpg" before
			// sanitizing. A file size of zero or less becomes -1, and a missing creation date
			// gives lastModified -1.
			ret += IFile(id,
					isDirectory = false,
					name = ((if (caption.isNullOrBlank()) id else caption) + ".jpg").sanitizeForIFileName("image/jpg"),
					parent = directory,
					tag = size.id.checksum!!,
					size = size.id.fileSize.takeIf { it > 0 } ?: -1,
					lastModified = if (photo.dateCreated.isNullOrBlank()) -1 else photo.dateCreated!!.parseIso8601Date().time
			)
		}
		return ret
	}

	override fun read(file: IFile, directory: File): IFileSystem.LocalFile {
		require(file.isFile) { "Parameter file: invalid value $file: must be a file" }
		// The tag holds the checksum of the chosen derivative, so it selects which size is
		// downloaded.
		val url = client.getDownloadUrl(file.id, file.tag!!)
		return url.openStream().use { stream ->
			val tempFile = file.createTempFile(directory)
			stream.copyTo(tempFile)
			IFileSystem.LocalFile(file, tempFile, true)
		}
	}

	private fun getPhotoSizes(photo: ICloudPhoto): PhotoSizes<ICloudDerivative> {
		val sizes = PhotoSizes<ICloudDerivative>()
		for (deriv in photo.derivatives.values) {
			// Each derivative is ranked by its longer side, so 1024x768 and 768x1024 both rank as
			// 1024.
			val widthHeight = Math.max(deriv.width, deriv.height)
			sizes.add(deriv, widthHeight)
		}
		return sizes
	}

	/**
	 * After the file check, this always returns null.
	 */
	override fun getThumbnail(file: IFile, directory: File): IFileSystem.LocalFile? {
		require(file.isFile) { "Parameter file: invalid value $file: must be a file" }
		// TODO implement this
		return null
	}

	override val realRoot: LinkedHashSet<IFile>? = null

	override val isRemote: Boolean = true

	companion object {
		/**
		 * This runs when the companion object is initialized and sets a library-wide client, not
		 * one for each instance.
		 */
		init {
			ICloud.httpClient = SimplifiedOkHttpClient(OkHttpClient())
		}
	}
}
