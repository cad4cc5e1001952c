/*
 * Presents the device's MediaStore image collection as a read-only, two-level virtual tree, using
 * ids that start with ":/". The root holds "Folders", grouped by bucket_display_name, and
 * "Moments", grouped by the calendar month of datetaken. Each group lists real image files through
 * one shared MediaStore query helper. That helper stores each image's MediaStore _ID as the entry
 * tag, which the thumbnail lookup later parses back into a number. Files are read in place from
 * their absolute paths. Querying is unsupported.
 */
package sk.quabevan.photoframe.fsimpl.local

import android.content.Context
import android.os.Build
import android.provider.MediaStore
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.fs.ifileDirName
import org.slf4j.LoggerFactory
import java.io.File
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class GalleryFileSystem(private val context: Context) : IFileSystem {
    companion object {
        private val log = LoggerFactory.getLogger(GalleryFileSystem::class.java)
    }

    override val delegates: List<IFileSystem> get() {
        return emptyList()
    }

    /**
     * Always throws, and supportsQuery reports false, so callers are expected to check
     * supportsQuery first.
     */
    override fun queryAllImages(random: Boolean): Nothing {
        throw UnsupportedOperationException("LocalFSWithThumbnails robi aj query")
    }

    @Throws(FileNotFoundException::class)
    private fun checkExists(file: File) {
        if (!file.exists()) {
            throw FileNotFoundException(file.absolutePath)
        }
    }

    /**
     * Null maps to the filesystem root. Otherwise the id is used as a path, which fits only the
     * file entries built by findFiles.
     */
    private fun toFile(file: IFileSystem.IFile?): File {
        return if (file == null) {
            File("/")
        } else File(file.id)
    }

    @Throws(FileNotFoundException::class)
    override fun canReadImmediately(file: IFileSystem.IFile): Boolean {
        require(file.isFile) { "Parameter file: invalid value $file: must be a file" }
        // An existing file counts as immediately readable, since read returns the file in place
        // without copying it.
        checkExists(toFile(file))
        return true
    }

    override fun read(file: IFileSystem.IFile, directory: File): IFileSystem.LocalFile {
        require(file.isFile) { "Parameter file: invalid value $file: must be a file" }
        // The directory argument is ignored; the returned LocalFile points straight at the image's
        // own path.
        return IFileSystem.LocalFile(file, toFile(file), false)
    }

    @Throws(FileNotFoundException::class)
    override fun list(
        directory: IFileSystem.IFile?,
        intermediateResults: (List<IFileSystem.IFile>) -> Unit
    ): List<IFileSystem.IFile> {
        // The null root always lists exactly the two virtual directories that the branches below
        // recognise.
        if (directory == null) {
            return listOf(
                IFileSystem.IFile(":/folders", true, "Folders", null, null, 0, 0, null),
                IFileSystem.IFile(":/moments", true, "Moments", null, null, 0, 0, null)
            )
        }
        require(directory.isDirectory) { "Parameter directory: invalid value $directory: must be a directory" }
        if (directory.id == ":/folders") {

            //below API 29 a DISTINCT projection is used, newer APIs de-duplicate the bucket names here
            val ret = ArrayList<IFileSystem.IFile>()
            // On API levels below 29, DISTINCT is written into the projection so the provider
            // removes duplicate buckets. From API 29 on, every row is read and duplicates are
            // skipped by hand. Both branches keep the provider's row order.
            if (Build.VERSION.SDK_INT < 29) {
                val projection = arrayOf("DISTINCT bucket_display_name")
                context.contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    null,
                    null,
                    null
                )
                    ?.use { cursor ->
                        while (cursor.moveToNext()) {
                            val bucketName: String = cursor.getString(0) ?: ""
                            ret.add(
                                toIFile(directory, bucketName)
                            )
                        }
                    }
            } else {
                val projection = arrayOf("bucket_display_name")
                //simulate DISTINCT bucket_display_name, use LinkedHashSet
                val bucketNames = LinkedHashSet<String>()
                context.contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    null,
                    null,
                    null
                )
                    ?.use { cursor ->
                        while (cursor.moveToNext()) {
                            val bucketName: String = cursor.getString(0) ?: ""
                            //added already?
                            if (bucketNames.add(bucketName)) {
                                ret.add(
                                    toIFile(directory, bucketName)
                                )
                            }
                        }
                    }
            }

            return ret
        } else if (directory.id.startsWith(":/folders/")) {
            // substring(10) strips the 10-character prefix ":/folders/", so ":/folders/Camera"
            // becomes the bucket name "Camera". The name is then bound as a query parameter rather
            // than concatenated into the selection.
            val name: String = directory.id.substring(10)
            val whereArgs = arrayOf(name)
            return findFiles("bucket_display_name=?", whereArgs, directory)
        } else if (directory.id == ":/moments") {
            // The names follow the pattern "yyyy-MM" plus the full month name. The child branch
            // below relies on the first 7 characters being year, dash and month.
            val monthFormat = SimpleDateFormat("yyyy-MM MMMM")
            val ret = ArrayList<IFileSystem.IFile>()
            val projection = if (Build.VERSION.SDK_INT < 29) {
                arrayOf("DISTINCT datetaken")
            } else {
                arrayOf("datetaken")
            }
            context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                "datetaken"
            )?.use { cursor ->
                var prev: IFileSystem.IFile? = null
                while (cursor.moveToNext()) {
                    val datetaken: Long = cursor.getLong(0)
                    val name: String = monthFormat.format(Date(datetaken))
                    if (prev == null || prev.name != name) {
                        // The first, and so earliest, datetaken of the month becomes the entry's
                        // modification time.
                        prev = IFileSystem.IFile(
                            ":/moments/$name", true, name, directory, null, 0,
                            datetaken, null
                        )
                        ret.add(prev)
                    }
                }
            }

            return ret
        } else if (directory.id.startsWith(":/moments/")) {
            val what = directory.id.substring(10)
            // After the 10-character ":/moments/" prefix is removed, characters 0–4 give the year
            // and 5–7 the month. The month is reduced by 1 because Calendar months are zero-based.
            val yyyymm = what.substring(0, 7)
            val cal = Calendar.getInstance()
            cal.set(yyyymm.substring(0, 4).toInt(), yyyymm.substring(5, 7).toInt() - 1, 1, 0, 0, 0)
            cal.set(Calendar.MILLISECOND, 0)
            val begin = cal.timeInMillis
            // Calendar.add carries December over into January of the next year. [begin, end)
            // therefore covers exactly one month in the default time zone, and the selection
            // excludes end.
            cal.add(Calendar.MONTH, 1)
            val end = cal.timeInMillis
            val whereArgs = arrayOf("$begin", "$end")
            return findFiles("datetaken>=? and datetaken<?", whereArgs, directory)
        } else {
            // Any id outside the four recognised forms is reported as not found.
            throw FileNotFoundException(directory.toString())
        }
    }

    /**
     * Folder ids embed the raw bucket name, which the ":/folders/" branch of list later recovers
     * with substring. Only the display name goes through ifileDirName.
     */
    private fun toIFile(parent: IFileSystem.IFile, bucketName: String) = IFileSystem.IFile(
        ":/folders/$bucketName", true, bucketName.ifileDirName(), parent, null, 0, 0,
        null
    )

    private fun findFiles(
        where: String,
        whereArgs: Array<String>,
        parent: IFileSystem.IFile
    ): List<IFileSystem.IFile> {
        // Column 0 is the file path and column 1 the MediaStore row id. The loop below reads them
        // by those positions.
        val projection = arrayOf(MediaStore.Images.ImageColumns.DATA, MediaStore.Images.Media._ID)
        val ret = ArrayList<IFileSystem.IFile>()
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            where,
            whereArgs,
            null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Rows with a null path, a relative path, or a path that no longer exists on disk
                // are skipped with a log entry, so the result can be shorter than the cursor.
                val path: String = cursor.getString(0) ?: run {
                    log.warn("Gallery returned null path, ignoring")
                    continue
                }
                if (!path.startsWith("/")) {
                    log.warn("Gallery returned non-absolute path, ignoring: $path")
                    continue
                }
                val file = File(path)
                if (!file.exists()) {
                    log.info("Gallery query returned non-existing file: $path")
                    continue
                }
                val filename: String = file.name
                // The MediaStore id is kept as a decimal string tag. getThumbnailFor parses it
                // back with toLong to look up the thumbnail.
                val tag = "" + cursor.getLong(1)
                val size: Long = file.length()
                val mtime: Long = file.lastModified()
                // The parent directory path is stored without its leading slash.
                val dir = file.parentFile.absolutePath.removePrefix("/")
                ret.add(
                    IFileSystem.IFile(
                        path,
                        false,
                        filename,
                        parent,
                        tag,
                        size,
                        mtime,
                        dir
                    )
                )
            }
        }
        return ret
    }

    override fun isThumbnailAvailableImmediately(file: IFileSystem.IFile): Boolean {
        // This runs a full MediaStore lookup and an existence check, so it costs as much as
        // fetching the thumbnail.
        return getThumbnailFor(file) != null
    }

    private fun getThumbnailFor(file: IFileSystem.IFile): File? {

        // Entries without a tag, such as the virtual directories, never have a thumbnail.
        return if (file.tag == null) {
            null
        } else {
            val mediaId = file.tag!!.toLong()
            @Suppress("DEPRECATION") val cursor =
                MediaStore.Images.Thumbnails.queryMiniThumbnail(
                    context.contentResolver,
                    mediaId,
                    MediaStore.Images.Thumbnails.MINI_KIND,
                    arrayOf(MediaStore.Images.Thumbnails.DATA)
                )
            cursor?.use {
                if (cursor.moveToFirst()) {
                    val thumbPath =
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA))
                    val absoluteFile = File(thumbPath).absoluteFile
                    // MediaStore may list a thumbnail whose file has been removed, so the path is
                    // only returned if it exists on disk.
                    return@use if (!absoluteFile.exists()) {
                        null
                    } else {
                        absoluteFile
                    }
                } else {
                    null
                }
            }
        }
    }

    override fun getThumbnail(file: IFileSystem.IFile, directory: File): IFileSystem.LocalFile? {
        val f = getThumbnailFor(file)
        return if (f == null) {
            null
        } else {
            // The thumbnail file is returned in place, and the directory argument is ignored, just
            // as in read.
            IFileSystem.LocalFile(file, f, false)
        }
    }

    override val realRoot: LinkedHashSet<IFileSystem.IFile>? get() {
        return null
    }

    override val isRemote: Boolean get() {
        return false
    }

    override fun supportsQuery(): Boolean {
        return false
    }

    override fun toString(): String {
        return "GalleryFileSystem"
    }
}
