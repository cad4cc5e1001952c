/*
 * Wraps a list of local files as an already started iterator.
 */
@file:JvmName("IFileIteratorKt")

package sk.quabevan.photoframe.stream

import sk.quabevan.photoframe.fs.IFileSystem

fun List<IFileSystem.LocalFile>.fileIterator(): IFileIterator {
    // Started here, so callers must not call start() again.
    return ListFileIterator(iterator()).apply { start() }
}

fun emptyFileIterator(): IFileIterator {
    return emptyList<IFileSystem.LocalFile>().fileIterator()
}
