/*
 * Exposes Google Drive as an IFileSystem. list pages through the children of a folder, or of the
 * Drive root when no directory is given, while read and getThumbnail download a file's content or
 * thumbnail into a temp file, and queryAllImages returns a pager over every non-trashed image.
 * toFile turns each Drive file into an IFile and packs its download URL and thumbnail link into
 * the tag as two space-separated words, which read and getThumbnail later split apart. Every
 * network call goes through runDrive, which launches the fix-up intent for a recoverable
 * authentication error and then rethrows. Listing is serialized on one lock, and downloads and
 * query pages share another.
 */
package sk.quabevan.photoframe.fsimpl.google

import android.content.Intent
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.http.GenericUrl
import com.google.api.services.drive.Drive
import java.io.File
import java.io.IOException
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.util.splitByWhitespaces
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.util.copyTo
import sk.quabevan.photoframe.util.android.ui

/**
 * When handleRecoverableAuthErrors is false, runDrive only rethrows authentication errors and
 * shows nothing to the user.
 */
class GoogleDriveFileSystem(private val drive: Drive,
                            val handleRecoverableAuthErrors: Boolean = true) : IFileSystem {
    override val delegates: List<IFileSystem> = emptyList<IFileSystem>()

    /**
     * listLock guards only list; readLock is shared by read, getThumbnail and each page fetch of
     * queryAllImages, so at most one of those runs at a time.
     */
    private val listLock = Object()
    private val readLock = Object()


    override fun list(directory: IFileSystem.IFile?, intermediateResults: (List<IFileSystem.IFile>) -> Unit): List<IFileSystem.IFile> {
        if (directory != null && !directory.isDirectory)
            throw IllegalArgumentException("Parameter directory: invalid value $directory: must be a directory")

        // A null directory means the top level, and Drive accepts "root" as the id of the root
        // folder.
        val parentId = directory?.id ?: "root"

        synchronized(listLock) {
            return runDrive {

                // The query leaves out trashed items and keeps only direct children, and FIELDS
                // limits each response to what toFile reads plus the next-page token.
                val request = drive.files().list().setQ("trashed=false and ('$parentId' in parents)").setFields(FIELDS)
                val files = ArrayList<IFileSystem.IFile>()
                // Each execute returns one page, and its nextPageToken is fed back into the same
                // request; a null or empty token ends the loop with every page collected.
                do {
                    val result = request.execute()
                    for (file in result.items)
                        files.add(GoogleDriveFileSystem.toFile(file, directory))
                    request.pageToken = result.nextPageToken
                } while (!request.pageToken.isNullOrEmpty())
                files
            }
        }
    }

    override fun read(file: IFileSystem.IFile, directory: File): IFileSystem.LocalFile {
        if (!file.isFile) throw IllegalArgumentException("Parameter file: invalid value $file: must be a file")

        // The tag is "downloadUrl thumbnailLink" as built by toFile, so index 0 is the download
        // URL.
        val downloadUrl = file.tag!!.splitByWhitespaces()[0]
        synchronized(readLock) {
            return runDrive {
                // The GET is built by the Drive client's own request factory, so it carries the
                // same credential as the API calls, and use closes the response stream even if
                // copying fails.
                drive.requestFactory.buildGetRequest(GenericUrl(downloadUrl)).execute().content.use { stream ->
                    val target = file.createTempFile(directory)
                    stream.copyTo(target)

                    IFileSystem.LocalFile(file, target, true)
                }
            }
        }
    }

    override fun queryAllImages(random: Boolean): IFileSystem.PagedIterator {
        // drive.files().list() declares IOException; since the pager cannot exist without this
        // request, such a failure is rethrown unchecked.
        val request = try {
            drive.files().list()
                    .setQ("trashed=false and (mimeType contains 'image/')")
                    .setFields(FIELDS)
        } catch (e: IOException) {
            throw RuntimeException("Shouldn't fail", e)
        }

        // The pager keeps this single request and moves its pageToken forward after each fetch, so
        // successive next calls walk the pages in order.
        return object : IFileSystem.PagedIterator {
            var hasNext = true
            /**
             * Each call fetches one Drive page and returns null once a page has come back without
             * a next-page token.
             */
            override fun next(count: Int): List<IFileSystem.IFile>? {
                if (!hasNext)
                    return null

                synchronized(readLock) {
                    return runDrive {
                        val result = request.execute()
                        val files = result.items.map { toFile(it, null) }
                        request.pageToken = result.nextPageToken
                        if (request.pageToken.isNullOrEmpty())
                            hasNext = false
                        files
                    }
                }
            }

            /**
             * No connection or stream stays open between pages, so there is nothing to release.
             */
            override fun close() {

            }


        }
    }

    override fun getThumbnail(file: IFileSystem.IFile, directory: File): IFileSystem.LocalFile? {
        if (!file.isFile) throw IllegalArgumentException("Parameter file: invalid value $file: must be a file")

        // Index 1 is the thumbnail link; toFile interpolates a missing link as the word "null".
        val thumbnailUrl = file.tag!!.splitByWhitespaces()[1]
        log.debug("Downloading thumbnail for ${file.name} from $thumbnailUrl")
        if (thumbnailUrl == "null") // the ugly way how it's serialized
            return null


        synchronized(readLock) {
            return runDrive {
                drive.requestFactory.buildGetRequest(GenericUrl(thumbnailUrl)).execute().content.use { stream ->
                    val target = file.createTempFile(directory)
                    stream.copyTo(target)
                    log.debug("Done downloading thumbnail, got $target: ${target.let { if (it.exists()) "exists, ${it.length()}b long" else "does not exist" }}")
                    IFileSystem.LocalFile(file, target, true)
                }
            }
        }
    }

    /**
     * Only IOException is intercepted and it is always rethrown. For a recoverable auth error the
     * intent is started on the UI thread from the application context, which needs
     * FLAG_ACTIVITY_NEW_TASK. A null intent replaces the error with a RuntimeException.
     */
    private fun <T> runDrive(block: () -> T): T {
        try {
            return block()
        } catch(e: IOException) {
            if (e is UserRecoverableAuthIOException && handleRecoverableAuthErrors) {
                val intent = e.intent ?: throw RuntimeException("Cannot recover from Authentication exception: null intent", e)
                ui {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    App.get().startActivity(intent)
                }
            }
            throw e
        }
    }

    /**
     * Both content and thumbnails always need a network download first.
     */
    override fun canReadImmediately(file: IFileSystem.IFile): Boolean = false

    override val realRoot: LinkedHashSet<IFileSystem.IFile>? = null


    override val isRemote: Boolean = true

    override fun isThumbnailAvailableImmediately(file: IFileSystem.IFile): Boolean = false

    override fun supportsQuery(): Boolean = true

    override fun toString(): String = "GoogleDriveFileSystem{}"

    companion object {
        private val log = LoggerFactory.getLogger(GoogleDriveFileSystem::class.java)

        /**
         * Specification how to fill in fields in File objects returned by {@link com.google.api.services.drive.Drive.Files#list()}
         *
         * NB: keep synchronized with {@link GoogleDriveFileSystem#toFile}
         */
        private val FIELDS = "items(title,mimeType,downloadUrl,id,fileSize,modifiedDate,thumbnailLink),nextPageToken"

        /**
         * Folders are recognised by the Drive folder mime type, and a blank title falls back to
         * the id. Size is 0 for folders or an unknown size, and the modified time is 0 for
         * folders. Example: downloadUrl "u" with no thumbnailLink gives the tag "u null".
         */
        fun toFile(f: com.google.api.services.drive.model.File, parent: IFileSystem.IFile?) =
                run {
                    val folder = f.mimeType == "application/vnd.google-apps.folder"
                    IFileSystem.IFile(
                            f.id,
                            folder,
                            (if (f.title.isNullOrBlank()) f.id else f.title).sanitizeForIFileName(f.mimeType),
                            parent,
                            "${f.downloadUrl} ${f.thumbnailLink}",
                            if (!folder && f.fileSize != null) f.fileSize else 0,
                            if (!folder) f.modifiedDate.value else 0,
                            null)
                }

        /**
         * Uses the default, so recoverable auth errors are shown to the user.
         */
        fun get(drive: Drive): IFileSystem = GoogleDriveFileSystem(drive)
    }
}
