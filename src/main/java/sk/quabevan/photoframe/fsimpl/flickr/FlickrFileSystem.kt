/*
 * Presents a Flickr account as a read-only file system of photos. `list` returns a fixed root of
 * three pseudo-directories, then turns ids such as "gallery:…" or "photoset:…" back into Flickr
 * API calls. `wrap` turns each photo into a file entry that holds a download URL. `read` later
 * feeds that URL back through a `Photo` subclass to download the image into a temp file. Each call
 * fetches the authenticated client from `FlickrAuth`, and the only state kept between calls is the
 * page counter inside the query iterator.
 */
package sk.quabevan.photoframe.fsimpl.flickr

import com.googlecode.flickrjandroid.Flickr
import com.googlecode.flickrjandroid.FlickrException
import com.googlecode.flickrjandroid.photos.Photo
import com.googlecode.flickrjandroid.photos.PhotoList
import com.googlecode.flickrjandroid.photos.SearchParameters
import com.googlecode.flickrjandroid.photos.Size

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Random

import org.json.JSONException
import org.slf4j.LoggerFactory

import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.fs.IFileSystem.IFile
import sk.quabevan.photoframe.fs.IFileSystem.LocalFile
import sk.quabevan.photoframe.fs.ifileDirName
import sk.quabevan.photoframe.fs.ifileFileName
import sk.quabevan.photoframe.util.PhotoSizes
import sk.quabevan.photoframe.util.copyTo
import sk.quabevan.photoframe.util.android.pickBestThumbnailSize

class FlickrFileSystem : IFileSystem {
    companion object {
        private val log = LoggerFactory.getLogger(FlickrFileSystem::class.java)
        /**
         * Page size for every paging loop; a page shorter than this ends the loop.
         */
        private const val PHOTOS_PER_PAGE = 500
        /**
         * Requests the url_o extra in listing calls so `wrap` can find an original URL for each
         * photo.
         */
        private val EXTRAS = hashSetOf("url_o")

        /**
         * Adds a thumbnail candidate only when Flickr returned a URL for that size, with the size
         * constant as its label and its `longestDimension` as the ranking key.
         */
        private fun addSize(sizes: PhotoSizes<Size>, size: Int, url: String?) {
            if (url != null) {
                val photoSize = Size().apply {
                    label = size
                }
                sizes.add(photoSize, photoSize.longestDimension)
            }
        }

        /**
         * Photos with no usable URL are dropped, so the result can be shorter than the page. The
         * size is always -1, and the timestamp is -1 when no date is known.
         */
        fun wrap(photos: PhotoList, parent: IFile?): List<IFile> {
            val result = ArrayList<IFile>()
            for (photo in photos) {
                val name = photo.title.ifileFileName(true)
                // the original is only available when its secret is known
                val original = photo.originalSecret?.isBlank() ?: true == false
                val url = if (original) photo.originalUrl else photo.large1600Url
                if (url != null) {
                    // Falls back from taken, to added, to posted date.
                    val date = photo.dateTaken ?: photo.dateAdded ?: photo.datePosted
                    result.add(IFile(photo.id, false, name, parent, url, -1L, date?.time ?: -1L, null))
                }
            }
            return result
        }
    }

    /**
     * A null directory returns the fixed root without touching the network.
     */
    override fun list(directory: IFile?, intermediateResults: (List<IFile>) -> Unit): List<IFile> {
        directory ?: return listOf(
                IFile("galleries", true, "Galleries", null, null, 0L, 0L, null),
                IFile("photosets", true, "Albums", null, null, 0L, 0L, null),
                IFile("all", true, "All", null, null, 0L, 0L, null))
        // Fails with IllegalArgumentException before any network call.
        require(directory.isDirectory) { "Parameter directory: invalid value $directory: must be a directory" }
        val authenticated = FlickrAuth.getAuthenticated()
        val files: List<IFile>? = try {
            when {
                directory.id == "galleries" -> {
                    // retrieve galleries
                    val allGalleries = authenticated.galleriesInterface.getList(FlickrAuth.userId, 500, 1)
                    allGalleries.map { gallery ->
                        IFile("gallery:${gallery.galleryId}", true, gallery.title.ifileDirName(), directory, null, 0L, 0L, null)
                    }
                }
                // Strips the 8-character "gallery:" prefix to get the gallery id.
                directory.id.startsWith("gallery:") -> getGalleryPhotos(directory, authenticated, directory.id.substring(8))
                directory.id == "photosets" -> {
                    val photosets = authenticated.photosetsInterface.getList(FlickrAuth.userId).photosets
                    photosets.map { photoset -> IFile("photoset:${photoset.id}", true, photoset.title.ifileDirName(), directory, null, 0L, 0L, null) }
                }
                // Strips the 9-character "photoset:" prefix.
                directory.id.startsWith("photoset:") -> getPhotosetPhotos(directory, authenticated, directory.id.substring(9))
                directory.id == "all" -> search(directory, authenticated, SearchParameters().apply {
                    userId = FlickrAuth.userId
                    setExtras(EXTRAS)
                })
                else -> null
            }
        } catch(e: Exception) {
            throw IOException("Failed to list $directory", e)
        }
        // Unknown ids reach here as null; this FileNotFoundException is outside the try, so it is
        // not wrapped in IOException.
        return files ?: throw FileNotFoundException(directory.toString())
    }

    /**
     * Like `search` and `getPhotosetPhotos`, this keeps requesting pages until one is short. With
     * 1000 photos, pages 1 and 2 are full and the empty page 3 ends the loop.
     */
    private fun getGalleryPhotos(directory: IFile, authenticated: Flickr, galleryId: String): List<IFile> {
        val result = ArrayList<IFile>()
        var page = 1
        while (true) {
            val photos = authenticated.galleriesInterface.getPhotos(galleryId, EXTRAS, PHOTOS_PER_PAGE, page)
            val files = wrap(photos, directory)
            result += files
            if (photos.size < PHOTOS_PER_PAGE) return result
            page++
        }
    }

    private fun search(directory: IFile, authenticated: Flickr, params: SearchParameters): List<IFile> {
        val result = ArrayList<IFile>()
        var page = 1
        while (true) {
            val photos = authenticated.photosInterface.search(params, PHOTOS_PER_PAGE, page)
            val files = wrap(photos, directory)
            result += files
            if (photos.size < PHOTOS_PER_PAGE) return result
            page++
        }
    }

    private fun getPhotosetPhotos(directory: IFile, authenticated: Flickr, photosetId: String): List<IFile> {
        val result = ArrayList<IFile>()
        var page = 1
        while (true) {
            // Unlike the other loops, the page count is read from the `photoList` of the returned
            // set.
            val photos = authenticated.photosetsInterface.getPhotos(photosetId, EXTRAS, 0, PHOTOS_PER_PAGE, page)
            val photoList = photos.photoList
            val files = wrap(photoList, directory)
            result += files
            if (photoList.size < PHOTOS_PER_PAGE) return result
            page++
        }
    }

    /**
     * `read` treats the file's tag as the image URL recorded when the entry was listed.
     */
    override fun read(file: IFile, directory: File): LocalFile {
        require(file.isFile) { "Parameter file: invalid value $file: must be a file" }
        val tag = file.tag
        val authenticated = FlickrAuth.getAuthenticated()
        // The only override makes `getOriginalUrl` return the stored URL, so the ORIGINAL-size
        // download below uses it.
        val photo = object : Photo() {
            override fun getOriginalUrl(): String? {
                return tag
            }
        }
        // The temp file is created before the download starts, so it exists even if starting the
        // stream fails.
        val result = file.createTempFile(directory)
        val stream = try {
            authenticated.photosInterface.getImageAsStream(photo, Size.ORIGINAL)
        } catch(e: FlickrException) {
            throw IOException("Failed to start photo download for $file", e)
        }
        // `use` closes the network stream whether or not copying succeeds.
        stream.use { it.copyTo(result) }
        return LocalFile(file, result, true)
    }

    override fun queryAllImages(random: Boolean): IFileSystem.PagedIterator {
        return object : IFileSystem.PagedIterator {
            private var page = 1

            /**
             * Each call builds fresh parameters with a sort picked from 0 to 5. Because of that,
             * successive pages are cut from differently ordered results. Returns null on an empty
             * page to signal the end.
             */
            override fun next(count: Int): List<IFile>? {
                val authenticated = FlickrAuth.getAuthenticated()
                val params = SearchParameters()
                params.userId = FlickrAuth.userId
                params.setExtras(EXTRAS)
                params.sort = Random().nextInt(6)
                try {
                    // `page` is incremented when the argument is evaluated, so a failed request
                    // still advances it.
                    val results = authenticated.photosInterface.search(params, 20, page++)
                    if (results.size == 0) return null
                    return FlickrFileSystem.wrap(results, null)
                } catch(e: Exception) {
                    throw IOException("Failed to search for photos: $e", e)
                }
            }

            /**
             * Nothing is held open between pages.
             */
            override fun close() { }
        }
    }

    /**
     * Looks up the photo's info, because thumbnail URLs are not part of the listed entries. It
     * then picks among three small sizes and returns null when Flickr offers none of them.
     */
    override fun getThumbnail(file: IFile, directory: File): LocalFile? {
        val authenticated = FlickrAuth.getAuthenticated()
        val sizes = PhotoSizes<Size>()
        val photo: Photo
        try {
            photo = authenticated.photosInterface.getInfo(file.id, null)
        } catch(e: FlickrException) {
            throw IOException("Flickr failed to get info for ${file.id}: ${e.message}", e)
        } catch(e: JSONException) {
            throw IOException("Failed to parse Flickr response: ${e.message}", e)
        }
        addSize(sizes, Size.SMALL_320, photo.small320Url)
        addSize(sizes, Size.MEDIUM, photo.mediumUrl)
        addSize(sizes, Size.MEDIUM_640, photo.medium640Url)
        if (sizes.isEmpty()) return null
        // `id` is the `Size` object stored by `addSize`, and its label selects the download size.
        val size = sizes.pickBestThumbnailSize().id
        val result = file.createTempFile(directory)
        log.debug("Downloading thumbnail for ${file.name} size=${size.label}")
        val stream = try {
            authenticated.photosInterface.getImageAsStream(photo, size.label)
        } catch(e: FlickrException) {
            throw IOException("Failed to start thumbnail download for ${file.name} size=${size.label}", e)
        }
        stream.use { it.copyTo(result) }
        // The log records whether the copy actually produced a file and its length.
        log.debug("Done downloading thumbnail, got $result: " +
                if (result.exists()) "exists, ${result.length()}b long" else "does not exist")
        return LocalFile(file, result, true)
    }

    override val isRemote: Boolean
        get() = true

    /**
     * Both reads and thumbnails always need a network request.
     */
    override fun canReadImmediately(file: IFile): Boolean = false

    override fun isThumbnailAvailableImmediately(file: IFile): Boolean = false

    override val delegates: List<IFileSystem>
        get() = emptyList()

    /**
     * Null because the root is the synthetic listing built in `list`.
     */
    override val realRoot: LinkedHashSet<IFile>?
        get() = null

    /**
     * Queries are served by `queryAllImages`.
     */
    override fun supportsQuery(): Boolean = true

    override fun toString(): String {
        return "FlickrFileSystem{}"
    }

}
