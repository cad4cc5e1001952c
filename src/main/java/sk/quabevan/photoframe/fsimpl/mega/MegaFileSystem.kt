/*
 * Exposes a MEGA account as a remote IFileSystem through one lazily logged-in MegaHandler. Every
 * handler call goes through mega(), which serializes calls on listLock and turns failures into
 * IOException or RuntimeException. Directory listing and the image query both fetch the whole file
 * list and filter it in memory. Thumbnails and immediate reads are never offered.
 */
package sk.quabevan.photoframe.fsimpl.mega

import com.github.ale46.mega_java.MegaCrypt
import com.github.ale46.mega_java.MegaFile
import com.github.ale46.mega_java.MegaHandler
import org.json.JSONException
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.fs.IFileSystem.IFile
import sk.quabevan.photoframe.fs.IFileSystem.LocalFile
import sk.quabevan.photoframe.fs.IFileSystem.PagedIterator
import sk.quabevan.photoframe.fs.ifileFileName
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

class MegaFileSystem(private val mail: String, private val password: String) : IFileSystem {

	private val loginLock = Any()
	private val listLock = Any()
	override val isRemote: Boolean get() = true
	override val delegates: List<IFileSystem> get() = emptyList()

	init {
		// Blank credentials fail at construction, before any login attempt.
		require(mail.isNotBlank())
		require(password.isNotBlank())
	}

	/**
	 * The handle becomes the id, and the tag holds the base64 key, or null when the file has none;
	 * a missing timestamp becomes 0.
	 */
	fun MegaFile.convert(parent: IFile?): IFile {
		return IFile(handle,
			isDirectory,
			name.ifileFileName(false),
			parent,
			if (key == null) null else MegaCrypt.a32_to_base64(decodedKey),
			length,
			lastModified?.time ?: 0L,
			null)
	}

	@Throws(IOException::class)
	override fun list(directory: IFile?, intermediateResults: (List<IFile>) -> Unit): List<IFile> {
		// A null directory matches entries whose parentHandle is null.
		require(directory == null || directory.isDirectory) {
			"Parameter directory: invalid value $directory: must be a directory"
		}

		return mega("list($directory)") {
			val parentHandle = directory?.id
			mega.get_files().filter {
				parentHandle == it.parentHandle
			}.map { it.convert(directory) }
		}
	}

	/**
	 * Messages starting with "Error -15 not logged in", "Error -11" or "Error -9" become unchecked
	 * RuntimeExceptions; other IOExceptions, JSONExceptions and any other exception are rethrown
	 * as IOException. A failed login on first access is mapped in the same way.
	 */
	private fun <T> mega(msg: String, op: () -> T): T {
		try {
			// all MegaHandler calls are serialized on listLock
			return synchronized(listLock, op)
		} catch (e: IOException) {
			val msg2 = e.message ?: ""
			if (msg2.startsWith("Error -15 not logged in")
				|| msg2.startsWith("Error -11")
				|| msg2.startsWith("Error -9")) {
				throw RuntimeException("$msg failed: ${e.message}", e)
			} else {
				throw IOException("$msg failed with I/O error: ${e.message}", e)
			}
		} catch (e: JSONException) {
			throw IOException("$msg failed: Failed to parse JSON: $e", e)
		} catch (e: Exception) {
			throw IOException("$msg failed: $e", e)
		}
	}

	@Throws(IOException::class)
	override fun read(file: IFile, directory: File): LocalFile {
		return mega("read(" + file + ")") {
			// This FileNotFoundException is itself an IOException, so mega() rethrows it wrapped
			// as an I/O error.
			val url = mega.get_url(file.tag, file.id)
				?: throw FileNotFoundException("" + file)
			val downloadedFile = mega.download(url, directory.absolutePath)

			LocalFile(file, downloadedFile, true)
		}
	}

	@get:Suppress("NAME_SHADOWING")
	private val mega: MegaHandler by lazy {
		// make thread-safe
		synchronized(loginLock) {
			MegaHandler(mail, password).also { handler ->
				handler.login()
			}
		}
	}

	override fun queryAllImages(random: Boolean): PagedIterator {
		// since MegaHandler.get_files() has not a paged API,
		// we'll have it paged on a greater level
		return PagedIterator.NonPagedWrapper {
			// read first, then filter to limit the time spent while global mutex is held
			mega("queryAllImages()") {
				mega.get_files()
			}
				.filter {
					it.isFile()
				}
				.map {
					it.convert(null)
				}
		}
	}

	/**
	 * Every read downloads the file through the handler.
	 */
	override fun canReadImmediately(file: IFile): Boolean {
		return false
	}

	override val realRoot: LinkedHashSet<IFile>? get() {
		return null
	}

	override fun getThumbnail(file: IFile, directory: File): Nothing? {
		return null
	}

	override fun isThumbnailAvailableImmediately(file: IFile): Boolean {
		return false
	}

	override fun supportsQuery(): Boolean {
		return true
	}

}
