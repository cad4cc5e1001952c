/*
 * Exposes the signed-in OneDrive as an IFileSystem. Listing pages through an item's children and
 * turns each one into an IFile, and reading downloads an item's content into a temp file. Reading
 * and listing a non-null directory run inside retry, which repeats unauthenticated failures with
 * growing sleeps and turns OneDrive errors into FileNotFoundException or IOException. Each use of
 * drive asks OneDriveAuth for the client again. Thumbnails, queries and immediate reads are not
 * offered.
 */
package sk.quabevan.photoframe.fsimpl.onedrive

import com.onedrive.sdk.extensions.IDriveRequestBuilder
import com.onedrive.sdk.extensions.IItemRequestBuilder
import com.onedrive.sdk.http.OneDriveServiceException

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

import org.slf4j.LoggerFactory

import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.fs.ifileDirName
import sk.quabevan.photoframe.fs.ifileFileName
import sk.quabevan.photoframe.util.copyTo

private fun OneDriveServiceException.isUnauthenticated(): Boolean {
    return serviceError.code == "unauthenticated"
}

private fun OneDriveServiceException.is404(): Boolean {
    return serviceError.code == "itemNotFound"
}

/**
 * Wrapper around every fs operation which returns some value that needs retry and basic exception translation.
 *
 * Namely it retries the block on the `unauthenticated` error, translates `itemNotFound` to [FileNotFoundException]
 * and wraps any other OneDrive error into an [IOException].
 */
private inline fun <T> retry(fileOrDir: IFileSystem.IFile, times: Int, block: () -> T): T {
    require(times >= 1) { "$times must be 1 or greater" }
    try {
        var i = 0
        while (true) {
            try {
                return block()
            } catch (e: OneDriveServiceException) {
                LoggerFactory.getLogger(OneDriveFileSystem2::class.java).error("Failed with ${e.serviceError.code}: ${e.serviceError.message}")
                when {
                    e.is404() -> {
                        val e2 = FileNotFoundException(fileOrDir.toString())
                        e2.initCause(e)
                        throw e2
                    }
                    // With times = 3, the first unauthenticated failure sets i to 1 and sleeps
                    // 1000 ms, and the second sets i to 2 and sleeps 2000 ms. The third reaches i
                    // = 3 and rethrows, so the block runs at most three times.
                    e.isUnauthenticated() ->
                        if (++i >= times) throw e
                        else Thread.sleep((i * 1000).toLong())
                    else -> throw e
                }
            }
        }
    } catch (e: OneDriveServiceException) {
        // Both the rethrown unauthenticated error and any other service error end up here as an
        // IOException. The FileNotFoundException from the 404 branch is not a
        // OneDriveServiceException, so it passes through unwrapped.
        throw IOException("Failed to process $fileOrDir: $e", e)
    }
}

/**
 * The signed-in user's OneDrive, through the client of [OneDriveAuth]. A file's id is its OneDrive
 * item id.
 */
class OneDriveFileSystem2 : IFileSystem {
    /**
     * This is a getter, so every access fetches a fresh client instead of caching a drive.
     */
    private val drive: IDriveRequestBuilder
        get() = OneDriveAuth.getClient().drive

    override fun list(directory: IFileSystem.IFile?, intermediateResults: (List<IFileSystem.IFile>) -> Unit): List<IFileSystem.IFile> {
        require(directory == null || directory.isDirectory) { "Parameter directory: invalid value $directory: must be a directory" }
        // A null directory lists the drive root directly, without retry. Any other directory is
        // addressed by its item id, with up to three attempts.
        return if (directory == null) children(drive.root, null) else retry(directory, 3) { children(drive.getItems(directory.id), directory) }
    }

    /**
     * The given directory becomes the parent of every returned entry, which is null for root
     * children.
     */
    private fun children(item: IItemRequestBuilder, directory: IFileSystem.IFile?): List<IFileSystem.IFile> {
        val files = mutableListOf<IFileSystem.IFile>()
        var page = item.children.buildRequest().get()
        while (true) {
            page.currentPage.mapTo(files) {
                // An item is a directory exactly when its folder facet is present.
                val folder = it.folder != null
                // A missing size or modification time is stored as -1.
                IFileSystem.IFile(it.id, folder, if (folder) it.name.ifileDirName() else it.name.ifileFileName(false), directory,
                        size = it.size ?: -1, lastModified = it.lastModifiedDateTime?.timeInMillis ?: -1)
            }
            // This follows nextPage links until none is left, then returns everything gathered
            // across the pages.
            page = page.nextPage?.buildRequest()?.get() ?: return files
        }
    }

    override fun read(file: IFileSystem.IFile, directory: File): IFileSystem.LocalFile = retry(file, 3) {
        // This check is inside the retry block, but its IllegalArgumentException is not caught
        // there and reaches the caller as is.
        require(file.isFile) { "Parameter file: invalid value $file: must be a file" }
        val localFile = file.createTempFile(directory)
        // use closes the download stream after the copy, even if the copy throws.
        drive.getItems(file.id).content.buildRequest().get().use { it.copyTo(localFile) }
        IFileSystem.LocalFile(file, localFile, true)
    }

    override fun getThumbnail(file: IFileSystem.IFile, directory: File): IFileSystem.LocalFile? = null

    override fun queryAllImages(random: Boolean): Nothing = throw UnsupportedOperationException("Query not supported")

    override fun supportsQuery() = false

    override fun canReadImmediately(file: IFileSystem.IFile) = false

    override fun isThumbnailAvailableImmediately(file: IFileSystem.IFile) = false

    override val delegates: List<IFileSystem>
        get() = emptyList()

    override val realRoot: LinkedHashSet<IFileSystem.IFile>?
        get() = null

    override val isRemote: Boolean
        get() = true

    override fun toString() = "OneDriveFileSystem2{}"
}
