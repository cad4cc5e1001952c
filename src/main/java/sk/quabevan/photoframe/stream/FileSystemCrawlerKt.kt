/*
 * Wires a FileSystemCrawler2 into a FileDownloadingIterator. It also supplies rethrow(), which
 * raises a new exception of a matching kind with the original throwable as its cause.
 */
@file:JvmName("FileSystemCrawlerKt")

package sk.quabevan.photoframe.stream

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.AccessControlException

import sk.quabevan.photoframe.fs.IFileSystem

fun IFileSystem.crawl(tempDirectory: File): IFileIterator {
    // The crawler is passed as a factory lambda rather than as an instance.
    return FileDownloadingIterator(this, { FileSystemCrawler2(this) }, tempDirectory)
}

/**
 * FileNotFoundException and AccessControlException keep their type and message, and other
 * IOExceptions become a plain IOException. Anything else becomes a RuntimeException, and the
 * original is always kept as the cause.
 */
fun Throwable.rethrow(): Nothing {
    val ex = when (this) {
        is FileNotFoundException -> FileNotFoundException(message).apply { initCause(this@rethrow) }
        is IOException -> IOException(this)
        is AccessControlException -> AccessControlException(message).apply { initCause(this@rethrow) }
        else -> RuntimeException(this)
    }
    throw ex
}
