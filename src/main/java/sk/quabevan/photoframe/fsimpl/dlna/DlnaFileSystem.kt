/*
 * Presents a DLNA media server, found by its UDN, as a remote file system of folders and photos
 * that can be browsed. Building the object starts network discovery at once through
 * DeviceResolver, and each later access to the device blocks until discovery succeeds, fails or
 * times out. list browses one container per call and turns containers into directories and items
 * into files with download and thumbnail URLs taken from the item's resources. read and
 * getThumbnail then fetch those URLs over HTTP into a temp file in the given directory.
 */
package sk.quabevan.photoframe.fsimpl.dlna

import java.io.File
import java.io.IOException
import java.net.URL
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import org.fourthline.cling.model.meta.RemoteDevice
import org.fourthline.cling.model.meta.RemoteService
import org.fourthline.cling.model.types.UDN
import org.fourthline.cling.registry.Registry
import org.fourthline.cling.support.model.Res
import org.fourthline.cling.support.model.item.ImageItem
import org.fourthline.cling.support.model.item.Item
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.util.Completable
import sk.quabevan.photoframe.util.PhotoSizes
import sk.quabevan.photoframe.util.closeQuietly
import sk.quabevan.photoframe.util.downloadTo
import sk.quabevan.photoframe.util.android.pickBestScreenSize
import sk.quabevan.photoframe.util.android.pickBestThumbnailSize

/**
 * File system URL is the UDN of a DLNA server.
 */
class DlnaFileSystem(udn: UDN) : IFileSystem {
    companion object {
        @JvmStatic
        internal val log: Logger = LoggerFactory.getLogger(DlnaFileSystem::class.java)
    }

    /**
     * Created along with the file system, so discovery runs in the background from construction
     * on.
     */
    private val resolver = DeviceResolver(udn)

    override val delegates = emptyList<IFileSystem>()

    /**
     * Each read waits on the resolver, so it can block for up to 10 seconds and throw IOException
     * on timeout.
     */
    private val device: RemoteDevice
        get() = resolver.get()

    private val service: RemoteService
        get() = device.getContentDirectoryService() ?: throw IllegalStateException("$device has no content directory")

    override fun isThumbnailAvailableImmediately(file: IFileSystem.IFile) = true

    override fun canReadImmediately(file: IFileSystem.IFile) = false

    /**
     * Waits for one device to show up during discovery and hands it out through a future; the DLNA
     * client is closed once an outcome is set, whether success, error or timeout.
     */
    private class DeviceResolver(val udn: UDN) {
        companion object {
            @JvmStatic
            private val log = LoggerFactory.getLogger(DlnaFileSystem::class.java)
        }

        private val completable = Completable<RemoteDevice>()
        private val dlna = DLNA()
        /**
         * Start time for the 10-second deadline checked in maybeFailOnTimeout.
         */
        private val started = System.currentTimeMillis()

        init {
            dlna.listener = (object : DLNA.Listener {
                override fun onDeviceListChanged(registry: Registry) {
                    // A device matches only if its UDN equals the wanted one and it already lists
                    // a content directory service; otherwise the search waits for later registry
                    // changes.
                    registry.devices.filterIsInstance<RemoteDevice>()
                            .firstOrNull { it.identity.udn == udn }
                            ?.let {
                                if (it.getContentDirectoryService() != null) {
                                    // has CD service
                                    completable.complete(it)
                                    onCompleted()
                                }
                            }
                    maybeFailOnTimeout()
                }

                private fun maybeFailOnTimeout() {
                    // The deadline is checked only when a registry change or error arrives, so
                    // with no events the future stays open and only the wait in get ends the call.
                    if (System.currentTimeMillis() - started > 10_000) {
                        completable.completeExceptionally(TimeoutException("Failed to find DLNA device ${udn}"))
                        onCompleted()
                    }
                }

                override fun onError(device: RemoteDevice?, ex: Exception) {
                    // Errors from other devices are only logged; an error from the wanted device
                    // fails the future at once.
                    if (device?.identity?.udn == udn) {
                        completable.completeExceptionally(ex)
                        onCompleted()
                    }
                    log.error("Device $device failed", ex)
                    maybeFailOnTimeout()
                }
            })
            dlna.discoverAllRemoteServices()
        }

        private fun onCompleted() {
            dlna.closeQuietly()
        }

        /**
         * A timeout from this wait and one stored by maybeFailOnTimeout both become IOException;
         * other failures are rethrown as ExecutionException.
         */
        fun get(): RemoteDevice {
            try {
                return completable.future.get(10, TimeUnit.SECONDS)
            } catch (e: TimeoutException) {
                throw IOException("Timeout waiting for remote device $udn", e)
            } catch (e: ExecutionException) {
                if (e.cause is TimeoutException) {
                    throw IOException("Timeout waiting for remote device $udn", e)
                }
                throw e
            }
        }
    }

    override val realRoot: LinkedHashSet<IFileSystem.IFile>? = null

    /**
     * A null directory browses the server's root container; containers with empty titles are
     * skipped, and slashes in titles become dashes.
     */
    override fun list(directory: IFileSystem.IFile?, intermediateResults: (List<IFileSystem.IFile>) -> Unit): List<IFileSystem.IFile> {
        directory?.let {
            if (!it.isDirectory) {
                throw IllegalArgumentException("$it is not a directory")
            }
        }

        // A separate DLNA client serves each listing and is closed when use returns or throws.
        return DLNA(false).use {
            val content =  it.list(service, directory?.id)
            val list = arrayListOf<IFileSystem.IFile>()
            content.containers
                    .filter { it.title.isNotEmpty() }
                    .forEach { list += IFileSystem.IFile(it.id, true, it.title.replace("/", "-"), directory, null, 0, 0, null) }
            // Items without resources are dropped, but an item whose chosen URL does not start
            // with http makes toFile throw, which fails the whole listing.
            list += content.items.mapNotNull { toFile(it, directory) }
            list
        }
    }

    private fun toFile(item: Item, parent: IFileSystem.IFile?): IFileSystem.IFile? {
        if (item.resources.isEmpty()) {
            return null
        }

        val sizes = PhotoSizes<Res>()
        item.resources.forEach {
            // A side of 0 counts as 100, so a 0x480 resource is added with size 480 and a 0x0 one
            // with size 100.
            sizes.add(it, maxOf(if (it.resolutionX == 0) 100 else it.resolutionX, if (it.resolutionY == 0) 100 else it.resolutionY))
        }

        // The screen-size pick supplies the download URL and file size; the thumbnail pick
        // supplies the thumbnail URL.
        val defaultRes = sizes.pickBestScreenSize().id
        if (!defaultRes.value.startsWith("http")) {
            throw IllegalArgumentException("$item: invalid download url ${defaultRes.value}")
        }

        val thumbUrl = sizes.pickBestThumbnailSize().id.value
        if (!thumbUrl.startsWith("http")) {
            throw IllegalArgumentException("$item: invalid thumbnail url $thumbUrl")
        }

        // A title "a/b" on an ImageItem becomes "a-b.jpg"; a blank title becomes "No Name".
        val name = item.title.replace('/', '-').let {
            if (it.isBlank()) {
                "No Name"
            } else {
                it
            }
        }.let {
            if (item is ImageItem) {
                "$it.jpg"
            } else {
                it
            }
        }

        // A missing date and a missing size both become -1.
        val date = item.date?.time ?: -1L

        return IFileSystem.IFile(defaultRes.value, false, name, parent, thumbUrl, defaultRes.size ?: -1L, date, null)
    }

    override fun read(file: IFileSystem.IFile, directory: File): IFileSystem.LocalFile {
        require(file.isFile) { "$file is not a file" }

        // The file id is used directly as the HTTP URL, and the download goes into a temp file
        // created in the given directory.
        val url = file.id
        val localFile = file.createTempFile(directory)
        URL(url).downloadTo(localFile)
        return IFileSystem.LocalFile(file, localFile, true)
    }

    override fun supportsQuery() = false

    override fun queryAllImages(random: Boolean): Nothing {
        throw UnsupportedOperationException("Query not supported")
    }

    override fun getThumbnail(file: IFileSystem.IFile, directory: File): IFileSystem.LocalFile {
        require(file.isFile) { "$file is not a file" }

        // Throws NullPointerException if the file has no tag.
        val url = file.tag!!
        val localFile = file.createTempFile(directory)
        URL(url).downloadTo(localFile)
        return IFileSystem.LocalFile(file, localFile, true)
    }

    override val isRemote = true
}
