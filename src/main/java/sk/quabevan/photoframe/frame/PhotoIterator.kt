/*
 * Builds the endless file iterator that feeds a slideshow. Each configured source gets its own
 * iterator, and the iterators are interleaved, in random order when the config asks for it. For
 * one source, a single file becomes a one-item list. Otherwise the file system is filtered,
 * shuffled or sorted, optionally date-filtered, then queried or crawled again on each repeat.
 * Remote sources switch to cached files plus a wait asset depending on the connection flag.
 */
package sk.quabevan.photoframe.frame

import android.content.Context
import java.io.File
import org.slf4j.LoggerFactory
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.blockingchannel.BlockingChannel
import sk.quabevan.photoframe.blockingchannel.BufferedChannel
import sk.quabevan.photoframe.fs.DateBasedFilterFS
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.fs.filterOut
import sk.quabevan.photoframe.fs.imagesOnly
import sk.quabevan.photoframe.fs.noHidden
import sk.quabevan.photoframe.fs.randomOrder
import sk.quabevan.photoframe.fsimpl.AssetIterators
import sk.quabevan.photoframe.fsimpl.DatabaseBackedBag
import sk.quabevan.photoframe.stream.FallbackIterator
import sk.quabevan.photoframe.stream.FileDownloadingIterator
import sk.quabevan.photoframe.stream.FileListIterator
import sk.quabevan.photoframe.stream.FileSystemCrawler2
import sk.quabevan.photoframe.stream.IFileIterator
import sk.quabevan.photoframe.stream.RandomBag
import sk.quabevan.photoframe.stream.RepeatingFileIterator
import sk.quabevan.photoframe.stream.RepeatingFileIteratorFactory
import sk.quabevan.photoframe.stream.StreamSource
import sk.quabevan.photoframe.stream.ThrowOnStopIterator
import sk.quabevan.photoframe.stream.asBlockingBag
import sk.quabevan.photoframe.stream.bounded
import sk.quabevan.photoframe.stream.flatMapIterator
import sk.quabevan.photoframe.stream.interleave
import sk.quabevan.photoframe.stream.queryFiles
import sk.quabevan.photoframe.util.Observable

class PhotoIterator(
        private val ctx: Context,
        val config: SlideshowConfig,
        private val connectedAndUnmetered: Observable<Boolean>
) {

    companion object {
        private val log = LoggerFactory.getLogger(PhotoIterator::class.java)
    }

    /**
     * Passed as the temp directory to every list, query and crawl iterator built here.
     */
    val temp: File = App.get().tmpDownload

    fun createIterator() : IFileIterator {
        val iterators = config.src.sources.map {
            createIterator(it, connectedAndUnmetered)
        }

        val result = iterators.interleave() {
            random = config.isRandom
        }

        // The nag is mixed in only when remote streams are locked, the show is not cache-only, and
        // the source is remote and not a single file.
        if (!App.isUnlockedRemoteStreams() && !config.isFromCacheOnly && config.src.isRemote && !config.src.isSingleFile) {
            // Counts 10 and 2 pair, in order, with the slideshow iterator and the nag iterator.
            return listOf(result, AssetIterators.createPleasePurchaseNagIterator()).interleave() {
                counts = intArrayOf(10, 2)
            }
        } else {
            return result
        }
    }

    /**
     * Throws IllegalArgumentException when a single-file source is rejected by the configured
     * image types.
     */
    private fun createIterator(src: StreamSource, connectedAndUnmetered: Observable<Boolean>): IFileIterator {
        val iterator: IFileIterator
        val root: IFileSystem
        if (src.isSingleFile) {
            root = src.newFileSystem(ctx, true, true)
            // Only the first root file is shown; first() throws on an empty list and the cast
            // throws if it is not a Root.
            val first = src.rootFiles.first() as StreamSource.Root
            if (!config.imageTypes.accepts(first.root)) throw IllegalArgumentException("File ${first.root} is not an image file")
            log.debug("Showing single file ${first.root} on $root")
            log.info("Showing single file ${first.root}")
            iterator = FileListIterator(root, listOf(first.root), temp)
        } else {
            // check if cached files only
            root = if (config.isFromCacheOnly) {
                // Cache-only shows use the cached files directly, without the hidden, ignored-dir
                // and image filters below.
                src.cachedFiles
            } else {
                run {
                    val fs = src.newFileSystem(ctx, false, true).run {
                        // Hidden files and ignored directories are filtered only for file systems
                        // that cannot answer queries.
                        if (supportsQuery()) this else this.noHidden().filterOut(App.getConfig().ignoredDirs)
                    }
                    fs.imagesOnly(config.imageTypes)
                }
            }.run {
                if (config.isRandom)
                    randomOrder()
                else
                    App.getConfig().browserSort.sort(this)
            }.let {
                // Without a date filter the tree passes through unchanged.
                config.dateFilter?.run { DateBasedFilterFS(it, this, config.probabilityForOlderPhotos) } ?: it
            }
            log.debug("Slideshow of ${root}")

            // A lambda, so the repeating wrappers below can start a new query or crawl each time
            // they call it.
            val iteratorProducer = {
                if (root.supportsQuery()) {
                    root.queryFiles(config.isRandom, temp)
                } else {
                    // The true argument makes random crawls shuffle through DatabaseBackedBag
                    // rather than the bounded in-memory bag.
                    root.crawl(config.isRandom, true, temp)
                }
            }

            if (root.isRemote) {
                // The second lambda builds the fallback: cached files on repeat, followed by the
                // please-wait asset, flattened into one iterator.
                iterator = FallbackIterator(RepeatingFileIteratorFactory {
                    ThrowOnStopIterator(iteratorProducer(), connectedAndUnmetered)
                }, {listOf(
                        // or if remote the streamed files with fallback to cached files
                        RepeatingFileIterator {
                            // only cached files
                            src.cachedFiles.queryFiles(config.isRandom, temp)
                        },
                        AssetIterators.createFailedStreamPleaseWaitIterator()
                ).flatMapIterator()}) {
                    // Predicate for FallbackIterator, true while the connection is not both
                    // connected and unmetered.
                    !connectedAndUnmetered.value
                }
            } else {
                // show always files from storage
                iterator = RepeatingFileIterator(iteratorProducer)
            }
        }
        return iterator
    }
}

/**
 * Random order shuffles the tree and routes crawled files through a bag via BufferedChannel. That
 * bag is either DatabaseBackedBag or a RandomBag bounded at 100. Sorted order uses the crawler
 * channel directly.
 */
fun IFileSystem.crawl(randomOrder: Boolean, databaseBackedBag: Boolean, tempDirectory: File) : IFileIterator {
    val root = if (randomOrder) {
        this.randomOrder()
    } else this

    // Creates a fresh crawler, and in random mode a fresh bag, on every call.
    val producer: () -> BlockingChannel<IFileSystem.IFile> = {
        FileSystemCrawler2(root).let {
            if (randomOrder) {
                val bag = if (databaseBackedBag)
                    DatabaseBackedBag(IFileSystem.IFile::class.java).asBlockingBag()
                else
                    RandomBag<IFileSystem.IFile>().asBlockingBag().bounded(100)
                BufferedChannel(it, bag) {}
            } else it
        }
    }

    return FileDownloadingIterator(root, producer, tempDirectory)
}
