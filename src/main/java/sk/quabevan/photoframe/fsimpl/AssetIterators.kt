/*
 * Supplies file iterators that show a bundled image asset. Each factory wraps a lambda calling
 * assetIterator in a RepeatingFileIterator; assetIterator copies the asset into a temp file under
 * App's tmpDownload directory and exposes it as a one-element file iterator.
 */
package sk.quabevan.photoframe.fsimpl

import java.io.File
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.stream.IFileIterator
import sk.quabevan.photoframe.stream.RepeatingFileIterator
import sk.quabevan.photoframe.stream.fileIterator
import sk.quabevan.photoframe.util.copyTo

object AssetIterators {
    fun createPleasePurchaseNagIterator(): IFileIterator {
        return RepeatingFileIterator { assetIterator("please_purchase.png") }
    }

    fun createFailedStreamPleaseWaitIterator(): IFileIterator {
        return RepeatingFileIterator { assetIterator("failed_stream_please_wait.png") }
    }

    internal fun assetIterator(assetFileName: String): IFileIterator {
        return listOf(assetToLocalFile(assetFileName)).fileIterator()
    }

    private fun assetToLocalFile(assetFileName: String): IFileSystem.LocalFile {
        // The asset name serves as the temp file prefix; the file is removed only at JVM exit, not
        // when the iterator is done.
        val tmpFile = File.createTempFile(assetFileName, ".png", App.get().tmpDownload)
        tmpFile.deleteOnExit()
        App.get().assets.open(assetFileName).use { i ->
            i.copyTo(tmpFile)
        }
        // Size and modification time are read from the copied temp file, so they describe the
        // local copy.
        val ifile = IFileSystem.IFile(assetFileName, false, assetFileName, null, null,
                tmpFile.length(), tmpFile.lastModified(), null)
        return IFileSystem.LocalFile(ifile, tmpFile, false)
    }
}
