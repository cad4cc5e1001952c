package sk.quabevan.photoframe.host

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.text.SimpleDateFormat

/**
 * The host's media provider (Android's MediaStore, which Robolectric lacks): the images found under the emulated
 * external storage at [register], in tables with MediaStore's column names, answering queries with the caller's SQL.
 */
class MediaStoreProvider : ContentProvider() {
    private val db = SQLiteDatabase.create(null)

    override fun onCreate(): Boolean {
        db.execSQL("create table images(_id integer primary key, _data text, _display_name text, bucket_display_name text, datetaken integer, date_modified integer)")
        db.execSQL("create table thumbnails(_id integer primary key, _data text, image_id integer, kind integer)")
        // the images Android's media scanner files as such, camera RAWs among them
        Environment.getExternalStorageDirectory().walk().filter { it.isFile && it.extension.lowercase() in setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif", "dng", "cr2", "nef", "nrw", "arw", "rw2", "orf", "raf", "pef", "srw") }.forEach { f ->
            // the date taken: EXIF's DateTimeOriginal, else the file's time, as Android's media scanner does
            val taken = ExifInterface(f.absolutePath).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                ?.let { runCatching { SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(it)!!.time }.getOrNull() } ?: f.lastModified()
            db.insert("images", null, ContentValues().apply {
                put("_data", f.absolutePath); put("_display_name", f.name); put("bucket_display_name", f.parentFile!!.name)
                put("datetaken", taken); put("date_modified", f.lastModified() / 1000)
            })
        }
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        db.query(if ("thumbnails" in uri.pathSegments) "thumbnails" else "images", projection, selection, selectionArgs, null, null, sortOrder)

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        /** Registers the provider for MediaStore's authority, over the images stored now. */
        fun register(): MediaStoreProvider = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    }
}
