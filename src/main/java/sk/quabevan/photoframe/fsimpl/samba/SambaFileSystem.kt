/*
 * Implements the file system interface over SMB using jcifs. Each operation builds an SmbFile from
 * the item's id, or from the root url when no item is given, with optional NTLM credentials.
 * Authentication failures and dialect-negotiation failures are translated into more specific
 * exceptions. Listing keeps only shares and filesystem entries whose names don't end in "$".
 * Reading downloads the file into a local temp file. Queries, thumbnails and immediate reads are
 * not offered.
 */
package sk.quabevan.photoframe.fsimpl.samba

import jcifs.smb.NtlmPasswordAuthentication
import jcifs.smb.SmbAuthException
import jcifs.smb.SmbException
import jcifs.smb.SmbFile
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.util.android.rootCause2
import sk.quabevan.photoframe.util.copyTo
import java.io.File
import java.io.IOException
import java.security.AccessControlException
import java.util.LinkedHashSet

/**
 * IFileSystem implementation for Samba protocol (protocol=smb).
 */
class SambaFileSystem(private val url: String, username: String?, password: String?) : IFileSystem {

  /**
   * A null or blank username leaves auth null, and the password is used only together with a
   * non-blank username.
   */
  private val auth: NtlmPasswordAuthentication? = if (username.isNullOrBlank()) null
  else NtlmPasswordAuthentication(null, username, password)

  init {
    require(!url.isBlank()) { "url is blank" }
  }

  /**
   * All SMB access goes through this wrapper. The block's result is returned unchanged, and only
   * SmbException subtypes are translated.
   */
  private fun <T> samba(fileOrDir: IFileSystem.IFile?, block: (SmbFile) -> T) = try {
    block(SmbFile(fileOrDir?.id ?: url, auth))
  } catch (e: SmbAuthException) {
    // Rethrown as AccessControlException, so callers can tell rejected credentials apart from
    // other I/O errors.
    throw AccessControlException("Access rejected to $fileOrDir: ${e.message}").initCause(e)
  } catch (e: SmbException) {
    // this client can't talk to servers that require newer protocol dialects
    if (e.rootCause2.message?.contains("This client does not support the negotiated dialect") == true) {
      // Only this root-cause message is rewritten. Every other SmbException is rethrown unchanged.
      throw IOException("This client only supports older Samba servers. Please use the New Samba client instead", e)
    }
    throw e
  }

  override fun list(directory: IFileSystem.IFile?, intermediateResults: (List<IFileSystem.IFile>) -> Unit): List<IFileSystem.IFile> {
    // A null directory lists the root url, which is how the top-level shares are reached.
    require(directory == null || directory.isDirectory) { "Parameter directory: invalid value $directory: must be a directory" }
    return samba(directory) { dir ->
      dir.listFiles().orEmpty().mapNotNull { dirEntry ->
        // only shares and files/directories are listed
        if (dirEntry.type == SmbFile.TYPE_SHARE || dirEntry.type == SmbFile.TYPE_FILESYSTEM) {
          // For example, "photos/" becomes "photos", which is also the display name passed to
          // IFile.
          val name = dirEntry.name.removeSuffix("/")
          if (!name.endsWith('$')) {
            // lastModified is taken from the creation time, not the modification time.
            IFileSystem.IFile(dirEntry.canonicalPath, dirEntry.isDirectory, name, directory, size = dirEntry.length(), lastModified = dirEntry.createTime())
          } else {
            null // skip hidden shares
          }
        } else {
          null
        }
      }
    }
  }

  override val realRoot: LinkedHashSet<IFileSystem.IFile>? = null

  override val isRemote = true

  override fun supportsQuery() = false

  override fun queryAllImages(random: Boolean): Nothing = throw UnsupportedOperationException("unsupported")

  override val delegates: List<IFileSystem> = emptyList()

  override fun read(file: IFileSystem.IFile, directory: File): IFileSystem.LocalFile {
    require(file.isFile) { "Parameter file: invalid value $file: not a file" }
    return samba(file) { smb ->
      val f = file.createTempFile(directory)
      smb.inputStream.use { input ->
        input.copyTo(f)
      }
      IFileSystem.LocalFile(file, f, true)
    }
  }

  /**
   * Always false, because every read downloads the whole file over the network.
   */
  override fun canReadImmediately(file: IFileSystem.IFile) = false

  override fun getThumbnail(file: IFileSystem.IFile, directory: File): IFileSystem.LocalFile? = null

  override fun isThumbnailAvailableImmediately(file: IFileSystem.IFile) = false

  override fun toString() = "SambaFileSystem($url)"

}
