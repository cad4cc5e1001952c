/*
 * Presents a Google Photos library through IFileSystem: at the root, albums are listed as
 * directories, and inside an album its photo media items are listed as files. Every network call
 * runs inside runRequest. For a recoverable auth failure, runRequest launches the consent intent
 * on the UI thread and then rethrows. Listing uses paged GET or POST loops that reject any reply
 * carrying an error object and pass each page to a callback, so callers see results as pages
 * arrive. Each file keeps its baseUrl in tag, which read and getThumbnail extend with size
 * parameters and download into a temp file.
 */
package sk.quabevan.photoframe.fsimpl.googlephotos

import android.content.Intent
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.http.ByteArrayContent
import com.google.api.client.http.GenericUrl
import com.google.api.client.http.HttpRequestFactory
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.fs.IFileSystem.IFile
import sk.quabevan.photoframe.fs.IFileSystem.LocalFile
import sk.quabevan.photoframe.fsimpl.cache.ThumbnailCache
import sk.quabevan.photoframe.fsimpl.google.sanitizeForIFileName
import sk.quabevan.photoframe.util.copyTo
import sk.quabevan.photoframe.util.android.parseRFC3339UTC
import sk.quabevan.photoframe.util.android.ui

class GooglePhotosFileSystem(
        val httpRequestFactory: HttpRequestFactory,
        val handleRecoverableAuthErrors: Boolean = true
) : IFileSystem {
    /**
     * Edge length in pixels used for the cropped square thumbnail URL in getThumbnail.
     */
    private val bestThumbnailSizePx = ThumbnailCache.getThumbnailSizePixels()
    /**
     * Larger of the two screen dimensions, so a full image fits either orientation; for example
     * 1080x1920 gives 1920, and read then asks for an image bounded by 1920x1920.
     */
    private val screenSize: Int = App.get().resources.displayMetrics.let { maxOf(it.widthPixels, it.heightPixels) }

    override val delegates: List<IFileSystem> = listOf()

    override fun list(directory: IFile?, intermediateResults: (List<IFile>) -> Unit): List<IFile> {
        // A null directory means the root, whose children are the albums; any other directory is
        // treated as an album whose id is the album id.
        require(directory == null || directory.isDirectory) { "Parameter directory: invalid value $directory: must be a directory" }
        if (directory == null) {
            return runRequest {
                val albums = mutableListOf<IFile>()
                fetchAllPages("get all albums", "https://photoslibrary.googleapis.com/v1/albums") { json ->
                    json.getAsJsonArray("albums")?.forEach {
                        val id = it.asJsonObject.getAsJsonPrimitive("id").asString
                        // A missing or blank title becomes "no name <id>", so every album gets a
                        // non-empty name.
                        val name = it.asJsonObject.getAsJsonPrimitive("title")?.asString
                                .let { if (it.isNullOrBlank()) "no name $id" else it }
                        albums.add(IFile(
                                id = id,
                                isDirectory = true,
                                name = name.sanitizeForIFileName(null),
                                parent = null,
                                tag = null,
                                size = 0,
                                lastModified = 0
                        ))
                    }
                    // Runs once per page with the same growing list, so the callback sees every
                    // album fetched so far, not only the new page.
                    intermediateResults(albums)
                }
                albums
            }
        } else {
            val albumId = directory.id
            return runRequest {
                // Request body for the search; fetchPostAllPages adds or removes pageToken on this
                // object between pages.
                val json = JsonObject()
                json.addProperty("albumId", albumId)

                val files = mutableListOf<IFile>()
                fetchPostAllPages(
                        "query album mediaitems",
                        "https://photoslibrary.googleapis.com/v1/mediaItems:search",
                        json) { json ->
                    json.getAsJsonArray("mediaItems")?.forEach { mediaItem ->
                        val file = mediaItemToIfile(mediaItem as JsonObject, directory)
                        // mediaItemToIfile returns null for items without photo metadata, so those
                        // items never appear in the listing.
                        if (file != null) {
                            files.add(file)
                        }
                    }
                    intermediateResults(files)
                }

                files
            }
        }
    }

    /**
     * Turns an "error" object in a reply into an IOException carrying its code and message,
     * falling back to the whole error JSON when there is no message.
     */
    internal fun JsonObject.checkNotError(action: String) {
        val error = getAsJsonObject("error")
        if (error != null) {
            val code = error.getAsJsonPrimitive("code")?.asString
            val msg = error.getAsJsonPrimitive("message")?.asString ?: error.toString()
            throw IOException("Error during '$action': #${code} ${msg}")
        }
    }

    private fun fetchAllPages(action: String, url: String, block: (json: JsonObject) -> Unit) {
        var nextPageToken: String? = null
        do {
            // The first request uses the bare URL and later requests add the token from the
            // previous reply as a query parameter.
            val json = get(if (nextPageToken != null) "$url?pageToken=$nextPageToken" else url)
            json.checkNotError(action)

            block(json)

            // The loop ends on the first reply without nextPageToken; block has already run for
            // that last page.
            nextPageToken = json.getAsJsonPrimitive("nextPageToken")?.asString
        } while (nextPageToken != null)
    }

    internal fun fetchPostAllPages(action: String, url: String, json: JsonObject, block: (json: JsonObject) -> Unit) {
        var nextPageToken: String? = null
        do {
            // The token from the previous reply is set on the body, and on the first pass any
            // leftover pageToken is removed so the search starts at page one.
            if (nextPageToken != null) {
                json.addProperty("pageToken", nextPageToken)
            } else {
                json.remove("pageToken")
            }
            val content = json.toString()

            val oJson = post(url, content)
            oJson.checkNotError(action)

            block(oJson)

            nextPageToken = oJson.getAsJsonPrimitive("nextPageToken")?.asString
        } while (nextPageToken != null)
    }

    internal fun mediaItemToIfile(mediaItem: JsonObject, directory: IFile?): IFile? {
        // Only items whose mediaMetadata holds a "photo" entry become files; everything else
        // yields null.
        if (mediaItem.getAsJsonObject("mediaMetadata").has("photo")) {
            val id = mediaItem.getAsJsonPrimitive("id").asString
            // Name precedence is a non-blank description, then a non-blank filename, then "no name
            // <id>".
            val name = mediaItem.getAsJsonPrimitive("description")?.asString
                    .let { if (it == null || it.isBlank()) mediaItem.getAsJsonPrimitive("filename")?.asString else it }
                    .let { if (it.isNullOrBlank()) "no name $id" else it }
            val mimeType = mediaItem.getAsJsonPrimitive("mimeType")?.asString

            val creationTime = mediaItem.getAsJsonPrimitive("creationTime")?.asString
            // lastModified is creationTime in epoch milliseconds, or -1 when the field is missing
            // or does not parse.
            val datetaken = creationTime?.let(String::parseRFC3339UTC)?.time ?: -1

            val baseUrl = mediaItem.getAsJsonPrimitive("baseUrl").asString

            // The tag holds baseUrl for read and getThumbnail, and size -1 marks the byte size as
            // unknown.
            return IFile(
                    id = id,
                    isDirectory = false,
                    name = name.sanitizeForIFileName(mimeType),
                    parent = directory,
                    tag = baseUrl,
                    size = -1,
                    lastModified = datetaken
            )
        } else {
            return null
        }
    }

    /**
     * Returns the response body parsed as JSON; a body that is not a JSON object makes
     * asJsonObject throw.
     */
    internal fun get(url: String): JsonObject {
        val http = httpRequestFactory.buildGetRequest(GenericUrl(url))
        val sJson = http.execute().parseAsString()
        val json = JsonParser().parse(sJson)
        return json.asJsonObject
    }

    private fun post(url: String, content: String): JsonObject {
        val http = httpRequestFactory.buildPostRequest(GenericUrl(url), ByteArrayContent("text/json", content.toByteArray()))
        val sJson = http.execute().parseAsString()
        val json = JsonParser().parse(sJson)
        return json.asJsonObject
    }

    /**
     * Catches only IOException and always rethrows it, so the caller still fails even after the
     * consent screen is launched; a recoverable error without an intent becomes a RuntimeException
     * wrapping it.
     */
    internal fun <T> runRequest(block: () -> T): T {
        try {
            return block()
        } catch (e: IOException) {
            if (e is UserRecoverableAuthIOException && handleRecoverableAuthErrors) {
                val intent = e.intent ?: throw RuntimeException("Cannot recover from Authentication exception: null intent", e)
                ui {
                    // The activity is started from the application object, not from an activity,
                    // so NEW_TASK is set.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    App.get().startActivity(intent)
                }
            }
            throw e
        }
    }

    override fun read(file: IFile, directory: File): LocalFile {
        require(file.isFile) { "Parameter file: invalid value $file: must be a file" }
        // Relies on tag holding the baseUrl stored by mediaItemToIfile.
        val baseUrl = file.tag!!

        // With screenSize 1920 this requests "<baseUrl>=w1920-h1920".
        val url = "$baseUrl=w$screenSize-h$screenSize" // w = max width, h = max height
        return runRequest {
            val http = httpRequestFactory.buildGetRequest(GenericUrl(url))
            // use closes the response stream once its bytes are copied into the temp file created
            // in directory.
            http.execute().content.use {
                val localFile = file.createTempFile(directory)
                it.copyTo(localFile)
                LocalFile(file, localFile, true)
            }
        }
    }

    override fun getThumbnail(file: IFile, directory: File): LocalFile {
        require(file.isFile) { "Parameter file: invalid value $file: must be a file" }
        val baseUrl = file.tag!!

        // With the c option the image is cropped to an exact square of bestThumbnailSizePx per
        // side rather than only bounded.
        val url = "$baseUrl=w$bestThumbnailSizePx-h$bestThumbnailSizePx-c" // w = max width, h = max height, c = crop
        return runRequest {
            val http = httpRequestFactory.buildGetRequest(GenericUrl(url))
            http.execute().content.use {
                val localFile = file.createTempFile(directory)
                it.copyTo(localFile)
                LocalFile(file, localFile, true)
            }
        }
    }

    override fun queryAllImages(random: Boolean): IFileSystem.PagedIterator {
        return object : IFileSystem.PagedIterator {
            /**
             * State shared across next calls: the token for the following page, an end flag, and a
             * page size that is fixed on the first call.
             */
            private var pageToken: String? = null
            private var noMoreItems = false
            private var itemCount: Int? = null

            override fun next(count: Int): List<IFile>? {
                if (noMoreItems) {
                    return null
                }
                if (itemCount == null) {
                    // Only the first call's count is kept, so later counts do not change the page
                    // size.
                    itemCount = count
                }

                return runRequest {
                    val url = "https://photoslibrary.googleapis.com/v1/mediaItems?pageSize=$itemCount"
                    val urlWithToken = if (pageToken != null) "$url&pageToken=$pageToken" else url

                    val json = get(urlWithToken)
                    json.checkNotError("queryAllImages()")

                    val mediaItems = json.getAsJsonArray("mediaItems")
                    // A page without mediaItems is treated as the last page even if the reply
                    // carries a token.
                    pageToken = if (mediaItems != null) json.getAsJsonPrimitive("nextPageToken")?.asString else null
                    if (pageToken == null) {
                        // This call still returns its own files, which may be empty; only the next
                        // call returns null.
                        noMoreItems = true
                    }

                    val files = mutableListOf<IFile>()
                    mediaItems?.forEach { mediaItem ->
                        val file = mediaItemToIfile(mediaItem.asJsonObject, directory = null)
                        if (file != null) {
                            files.add(file)
                        }
                    }

                    files
                }
            }

            override fun close() {
                // no-op
            }
        }
    }

    /**
     * Content is always fetched over the network, so neither images nor thumbnails are available
     * without a download.
     */
    override fun canReadImmediately(file: IFile): Boolean = false
    override val realRoot: LinkedHashSet<IFile>? = null

    override val isRemote: Boolean = true
    override fun isThumbnailAvailableImmediately(file: IFile): Boolean = false
    override fun supportsQuery(): Boolean = true

    override fun toString(): String = "GooglePhotosFileSystem{}"
}
