/*
 * Declares a channel of local files that is started once, pulled with next(), and reports status
 * messages and whether it is closed.
 */
package sk.quabevan.photoframe.stream

import sk.quabevan.photoframe.blockingchannel.BlockingChannel
import sk.quabevan.photoframe.fs.IFileSystem

interface IFileIterator : BlockingChannel<IFileSystem.LocalFile> {
    /**
     * This method must only be called once.
     */
    fun start()

    override fun next(): IFileSystem.LocalFile?

    val status: List<Message>

    val isClosed: Boolean
}
