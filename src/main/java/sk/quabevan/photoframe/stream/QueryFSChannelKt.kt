/*
 * Checks query support up front, then gives FileDownloadingIterator a factory that opens a new
 * QueryFSChannel, plus the temp directory.
 */
@file:JvmName("QueryFSChannelKt")

package sk.quabevan.photoframe.stream

import java.io.File

import sk.quabevan.photoframe.fs.IFileSystem

fun IFileSystem.queryFiles(randomOrder: Boolean, tempDirectory: File): IFileIterator {
    require(this.supportsQuery()) { "$this doesn't support query" }
    return FileDownloadingIterator(this, { QueryFSChannel(this, randomOrder) }, tempDirectory)
}
