/*
 * Exposes a Dropbox account through the IFileSystem interface: listing directories, downloading
 * whole files and downloading JPEG thumbnails, while random image queries are unsupported. Every
 * remote call goes through withDropbox. It waits out the server's requested backoff and retries,
 * unlinks the account when the token is rejected, and turns the remaining Dropbox errors into
 * FileNotFoundException, AccessControlException or IOException. Remote paths are the IFile ids,
 * built by joining the parent id and the entry name with a slash.
 */
package sk.quabevan.photoframe.fsimpl.dropbox

import com.dropbox.core.BadRequestException
import com.dropbox.core.DbxException
import com.dropbox.core.InvalidAccessTokenException
import com.dropbox.core.NetworkIOException
import com.dropbox.core.RetryException
import com.dropbox.core.v2.DbxClientV2
import com.dropbox.core.v2.files.DownloadErrorException
import com.dropbox.core.v2.files.FileMetadata
import com.dropbox.core.v2.files.FolderMetadata
import com.dropbox.core.v2.files.ListFolderErrorException
import com.dropbox.core.v2.files.ListFolderResult
import com.dropbox.core.v2.files.LookupError
import com.dropbox.core.v2.files.ThumbnailErrorException
import com.dropbox.core.v2.files.ThumbnailFormat
import com.dropbox.core.v2.files.ThumbnailSize

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.AccessControlException

import org.slf4j.LoggerFactory

import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.util.PhotoSizes
import sk.quabevan.photoframe.util.copyTo
import sk.quabevan.photoframe.util.android.pickBestThumbnailSize
import sk.quabevan.photoframe.util.android.ui

class DropboxFileSystem(private val dropbox: DbxClientV2) : IFileSystem {

    override val delegates = listOf<IFileSystem>()

    override val realRoot = null

    /**
     * The root directory is passed as null and maps to the empty path; any other file's id is used
     * as its full remote path.
     */
    private fun getRemotePath(file: IFileSystem.IFile?) = file?.id.orEmpty()

    /**
     * Example: parent id "/Photos" and name "a.jpg" give "/Photos/a.jpg"; a null parent gives
     * "/a.jpg".
     */
    private fun getRemotePath(parent: IFileSystem.IFile?, name: String) = getRemotePath(parent) + "/" + name

    override fun list(directory: IFileSystem.IFile?, intermediateResults: (List<IFileSystem.IFile>) -> Unit): List<IFileSystem.IFile> {
        // A null directory means the root; a non-null one must be a directory, or require throws
        // IllegalArgumentException.
        directory?.let { require(it.isDirectory) { "Parameter directory: invalid value $it: must be a directory" } }
        val ret = ArrayList<IFileSystem.IFile>()

        // further pages are fetched through the cursor returned by the previous call
        var cursor: String? = null
        do {
            // The var is copied into a val so the null check inside the lambda works on a value
            // that cannot change: the first pass lists the folder, later passes continue from the
            // cursor.
            val currentCursor = cursor
            val listFolderResult = withDropbox(directory) {
                if (currentCursor == null) files().listFolder(getRemotePath(directory)) else files().listFolderContinue(currentCursor)
            }

            ret.addAll(listFolderResult.toFiles(directory))
            // intermediateResults is called once, with the full accumulated list after the last
            // page, not after each page.
            if (!listFolderResult.hasMore) {
                intermediateResults(ret)
            }
            // A cursor is kept only while hasMore is true, so a null cursor ends the loop.
            cursor = listFolderResult.cursor.takeIf { listFolderResult.hasMore }
        } while (cursor != null)

        return ret
    }

    override fun queryAllImages(random: Boolean) = throw UnsupportedOperationException()

    override fun canReadImmediately(file: IFileSystem.IFile) = false
    override val isRemote = true
    override fun supportsQuery() = false

    override fun read(file: IFileSystem.IFile, directory: File): IFileSystem.LocalFile {
        require(file.isFile) { "Parameter file: invalid value $file: must be a file" }
        return withDropbox(file) {
            files().download(getRemotePath(file)).inputStream.use {
                val result = file.createTempFile(directory)
                it.copyTo(result)
                IFileSystem.LocalFile(file, result, true)
            }
        }
    }

    override fun isThumbnailAvailableImmediately(file: IFileSystem.IFile) = false

    override fun getThumbnail(file: IFileSystem.IFile, directory: File): IFileSystem.LocalFile? {
        require(file.isFile) { "Parameter file: invalid value $file: must be a file" }
        return withDropbox(file) {
            // pickBestThumbnailSize chooses one of the SIZES entries, and its id is the Dropbox
            // ThumbnailSize sent with the request.
            val size = SIZES.pickBestThumbnailSize().id
            log.debug("Downloading thumbnail for ${file.name} size=$size")
            try {
                dropbox.files()
                    .getThumbnailBuilder(getRemotePath(file))
                    .withFormat(ThumbnailFormat.JPEG)
                    .withSize(size)
                    .start()
                    .inputStream.use {
                        val result = file.createTempFile(directory)
                        it.copyTo(result)
                        log.debug("Done downloading thumbnail, got $result: ${if (result.exists()) "exists, ${result.length()}b long" else "does not exist"}")
                        IFileSystem.LocalFile(file, result, true)
                    }
            } catch (e: ThumbnailErrorException) {
                log.info("Failed to obtain thumbnail for $file: $e", e)
                null
            }
        }
    }

    /**
     * The token counts as invalid on the SDK's InvalidAccessTokenException, or on a
     * BadRequestException whose text says the app may not use API v2.
     */
    private fun isInvalidToken(e: DbxException) = e is InvalidAccessTokenException
            || e is BadRequestException && e.toString().contains("not currently allowed to use API v2")

    /**
     * Runs block on the client until it returns or fails with an error that is not retryable; a
     * RetryException sleeps on the calling thread for backoffMillis and loops again, with no limit
     * on the number of retries.
     */
    private fun <T> withDropbox(fileOrDir: IFileSystem.IFile?, block: DbxClientV2.() -> T): T {
        while (true) {
            try {
                return dropbox.block()
            } catch (e: DbxException) {
                if (e is RetryException) {
                    log.info("RetryException caught, backing off for ${e.backoffMillis}ms")
                    Thread.sleep(e.backoffMillis)
                    continue
                }
                if (isInvalidToken(e)) {
                    // Unlinking is posted to the UI thread because DropboxManager checks for it,
                    // and the original exception is then rethrown unchanged.
                    ui {
                        DropboxManager.get().unlink()
                    }
                    throw e
                }
                // Lookup errors are checked first: a missing path becomes FileNotFoundException
                // and restricted content becomes AccessControlException. Only after that do
                // network failures and all other errors become IOException.
                val lookupError = getLookupError(e)
                when {
                    lookupError == LookupError.NOT_FOUND -> throw FileNotFoundException("$fileOrDir: $e").also { it.initCause(e) }
                    lookupError == LookupError.RESTRICTED_CONTENT -> throw AccessControlException("Access rejected to $fileOrDir: $e").also { it.initCause(e) }
                    e is NetworkIOException -> throw IOException("I/O error accessing $fileOrDir: $e", e)
                    else -> throw IOException("Failed to access $fileOrDir: $e", e)
                }
            }
        }
    }

    /**
     * Only list-folder and download path errors carry a LookupError; thumbnail and other errors
     * give null.
     */
    private fun getLookupError(e: DbxException) = when (e) {
        is ListFolderErrorException -> e.errorValue.takeIf { it.isPath }?.pathValue
        is DownloadErrorException -> e.errorValue.takeIf { it.isPath }?.pathValue
        else -> null
    }

    private fun ListFolderResult.toFiles(directory: IFileSystem.IFile?) = entries.map { metadata ->
        val modified = if (metadata is FileMetadata) metadata.serverModified?.time ?: -1L else 0L
        val remotePath = getRemotePath(directory, metadata.name)
        IFileSystem.IFile(remotePath,
                metadata is FolderMetadata,
                metadata.name,
                directory,
                null,
                (metadata as? FileMetadata)?.size ?: 0L,
                modified,
                null)
    }

    override fun toString() = "DropboxFileSystem{}"

    companion object {
        /**
         * Candidate thumbnail sizes, each paired with a pixel dimension from 32 up to 1024.
         */
        private val SIZES = PhotoSizes<ThumbnailSize>()
                .add(ThumbnailSize.W32H32, 32)
                .add(ThumbnailSize.W64H64, 64)
                .add(ThumbnailSize.W128H128, 128)
                .add(ThumbnailSize.W640H480, 640)
                .add(ThumbnailSize.W1024H768, 1024)

        private val log = LoggerFactory.getLogger(DropboxFileSystem::class.java)
    }
}
