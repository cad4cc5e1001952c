/*
 * Exposes a Box account as a remote IFileSystem, and every operation shares one BoxSession created
 * from the application context. Each Box call runs inside box(), which turns a BoxException into
 * an IOException for I/O failures, a FileNotFoundException for 404 responses and a
 * RuntimeException otherwise. list maps folder items to IFile entries linked to their parent. read
 * and getThumbnail download into a directory the caller gives. queryAllImages pages through search
 * results for the configured image extensions.
 */
package sk.quabevan.photoframe.fsimpl.box

import com.box.androidsdk.content.BoxApiFile
import com.box.androidsdk.content.BoxApiFolder
import com.box.androidsdk.content.BoxApiSearch
import com.box.androidsdk.content.BoxException
import com.box.androidsdk.content.models.BoxFolder
import com.box.androidsdk.content.models.BoxItem
import com.box.androidsdk.content.models.BoxSession
import com.box.androidsdk.content.requests.BoxRequestsFile
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.LinkedHashSet
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.fs.ifileFileName
import sk.quabevan.photoframe.util.PhotoSizes
import sk.quabevan.photoframe.util.android.pickBestThumbnailSize

class BoxFileSystem : IFileSystem {
    companion object {
        private val SIZES = PhotoSizes<Int>().add(32, 32).add(94, 94).add(160, 160).add(320, 320)
    }

    private val session = BoxSession(App.get())

    /**
     * The request label is used only in error messages. For example, a 404 during read(x) becomes
     * FileNotFoundException "read(x): not found: ..." with the BoxException as its cause.
     * Exceptions other than BoxException, such as the require failure in list, pass through
     * unchanged.
     */
    private fun <T : Any> box(request: String, f: () -> T): T =
            try {
                f()
            } catch (e: BoxException) {
                val err = if (e.cause is IOException)
                    IOException("I/O error on $request: ${e.message}", e)
                else {
                    if (e.responseCode == 404)
                        FileNotFoundException("$request: not found: ${e.message}").apply { initCause(e) }
                    else
                        RuntimeException("$request: ${e.message}: #${e.responseCode} '${e.response}'", e)
                }
                throw err
            }

    override fun list(directory: IFileSystem.IFile?,
                      intermediateResults: (List<IFileSystem.IFile>) -> Unit): List<IFileSystem.IFile> = box("list($directory)") {
        require(directory == null || directory.isDirectory) { "$directory is not a directory" }
        // A null directory means the account root, which is addressed as folder id "0".
        BoxApiFolder(session).getItemsRequest(directory?.id ?: "0").send()
                .map { it.toFile(directory) }
    }

    /**
     * A missing size or creation date becomes -1L, and only BoxFolder instances are marked as
     * directories.
     */
    private fun BoxItem.toFile(parent: IFileSystem.IFile?): IFileSystem.IFile =
            IFileSystem.IFile(this.id,
                    this is BoxFolder,
                    this.name.ifileFileName(false),
                    parent,
                    null,
                    this.size ?: -1L,
                    this.createdAt?.time ?: -1L,
                    null)

    override fun read(file: IFileSystem.IFile, directory: File): IFileSystem.LocalFile = box("read($file)") {
        val result = BoxApiFile(session).getDownloadRequest(directory, file.id).send()
        IFileSystem.LocalFile(
                file,
                result.outputFile,
                true
        )
    }

    override fun queryAllImages(random: Boolean): IFileSystem.PagedIterator =
            object : IFileSystem.PagedIterator {
                private val api = BoxApiSearch(session)
                private val pageSize = 50
                private var currentOffset = 0
                private var hasMore = true

                // The offset advances by a full page after every successful request, and a short
                // page ends paging. For example, 120 matches give pages of 50, 50 and 20, then
                // null. If box() throws, the offset is unchanged, so the next call requests the
                // same page again.
                override fun next(count: Int): List<IFileSystem.IFile>? {
                    if (!hasMore) return null
                    val result = box("getSearchRequest()") {
                        // The query joins the configured extensions with " or " (for example, jpg
                        // and png give "jpg or png"), and limitFileExtensions also restricts
                        // results to those extensions.
                        api.getSearchRequest(App.config.imageTypes.getFileExtensions().joinToString(" or ")).apply {
                            limitFileExtensions(App.config.imageTypes.getFileExtensions().toTypedArray())
                            setOffset(currentOffset)
                            setLimit(pageSize)
                        }.send()
                    }.map { it.toFile(null) }
                    currentOffset += pageSize
                    if (result.size < pageSize) {
                        hasMore = false
                    }
                    // An empty page returns null rather than an empty list, which is the same
                    // signal as the exhausted case above.
                    return if (result.isEmpty()) null else result
                }

                override fun close() {
                }
            }

    override fun getThumbnail(file: IFileSystem.IFile,
                              directory: File): IFileSystem.LocalFile = box("getThumbnail($file)") {
        // The destination file is created in the given directory before the request, because the
        // thumbnail request takes that file as its download target.
        val localFile = File.createTempFile("thumb", ".jpg", directory)
        val result = BoxApiFile(session).getDownloadThumbnailRequest(localFile, file.id).apply {
            setFormat(BoxRequestsFile.DownloadThumbnail.Format.JPG)
            // Setting the minimum and maximum width and height to one value requests a single
            // square size chosen from SIZES.
            val size = SIZES.pickBestThumbnailSize().id
            setMinHeight(size)
            setMinWidth(size)
            setMaxHeight(size)
            setMaxWidth(size)
        }.send()
        IFileSystem.LocalFile(
                file,
                result.outputFile,
                true
        )
    }

    override val delegates: List<IFileSystem>
        get() = listOf()

    /**
     * No file is local here, so files and thumbnails always need a download through read or
     * getThumbnail.
     */
    override fun canReadImmediately(file: IFileSystem.IFile): Boolean = false

    override val realRoot: LinkedHashSet<IFileSystem.IFile>? = null

    override val isRemote: Boolean
        get() = true

    override fun isThumbnailAvailableImmediately(file: IFileSystem.IFile) = false

    override fun supportsQuery(): Boolean = true

    override fun toString(): String {
        return "BoxFileSystem()"
    }
}
