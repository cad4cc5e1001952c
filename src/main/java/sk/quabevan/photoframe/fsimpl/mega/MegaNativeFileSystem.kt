/*
 * Presents a Mega cloud account as a remote IFileSystem that can list folders and download files.
 * It offers no queries, thumbnails or immediate reads. The SDK client is built lazily on first
 * use: it logs in and then fetches the node tree, blocking on a MegaListener at each step. The
 * first access to mega therefore waits on the network and throws IOException if either step fails.
 * A file is identified by its Mega path, which toFile stores as the IFile id and toMegaNode
 * resolves back into a node.
 */
package sk.quabevan.photoframe.fsimpl.mega

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import nz.mega.sdk.MegaApiAndroid
import nz.mega.sdk.MegaNode
import org.slf4j.LoggerFactory
import sk.quabevan.android.rmf
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.fs.IFileSystem

class MegaNativeFileSystem(
    private val mail: String,
    private val password: String
) : IFileSystem {

    /**
     * Login must finish before fetchNodes, and both must finish before any node lookup. If the
     * initializer throws, Kotlin's lazy stays uninitialized, so the next access tries the login
     * again.
     */
    private val mega by lazy {
        val mega = MegaApiAndroid("UNRFHIIK", "PhotoCloud", App.get().tmpDownload.absolutePath)

        val loginListener = MegaListener("login as $mail", true)
        mega.login(mail, password, loginListener)
        loginListener.await()
        val fetchListener = MegaListener("fetch nodes", false)
        mega.fetchNodes(fetchListener)
        fetchListener.await()

        mega
    }

    override val realRoot: LinkedHashSet<IFileSystem.IFile>?
        get() = null

    override val isRemote: Boolean
        get() = true

    override fun supportsQuery() = false

    /**
     * A null file stands for the account root. Any other file is looked up by the path kept in its
     * id, which gives null once that path no longer exists.
     */
    private fun IFileSystem.IFile?.toMegaNode() =
        if (this == null) mega.rootNode else mega.getNodeByPath(id)

    /**
     * Maps the node's children to IFiles with this directory as their parent. If the directory's
     * path no longer resolves to a node, the result is an empty list.
     */
    override fun list(
        directory: IFileSystem.IFile?,
        intermediateResults: (List<IFileSystem.IFile>) -> Unit
    ) = directory.toMegaNode()?.let { node ->
        mega.getChildren(node).map { it.toFile(directory) }
    } ?: emptyList()

    // the SDK gives the modification time in seconds; IFile holds milliseconds
    private fun MegaNode.toFile(parent: IFileSystem.IFile?) = IFileSystem.IFile(
        mega.getNodePath(this), isFolder, name, parent, null, size, modificationTime * 1000, null
    )

    override val delegates = emptyList<IFileSystem>()

    override fun queryAllImages(random: Boolean) =
        throw UnsupportedOperationException("not supported")

    override fun getThumbnail(file: IFileSystem.IFile, directory: File): IFileSystem.LocalFile? {
        return null
    }

    override fun read(file: IFileSystem.IFile, directory: File): IFileSystem.LocalFile {
        require(file.isFile) { "$file is not a file" }
        val node = file.toMegaNode() ?: throw FileNotFoundException("$file")
        val transferListener = MegaTransferListener("download of $file")
        // Any leftover file at the temp path is removed first, so the checks for existence and
        // size below reflect only this download.
        val destinationFile = file.createTempFile(directory).also { it.rmf() }
        mega.startDownload(node, destinationFile.absolutePath, transferListener)
        transferListener.await()
        if (!destinationFile.exists())
            throw IOException("Unknown error downloading $file to $destinationFile - nothing has been downloaded")
        // A zero-byte result is deleted before throwing, so an empty file is not left behind in
        // the directory.
        if (destinationFile.length() <= 0L) {
            destinationFile.delete()
            throw IOException("Unknown error downloading $file to $destinationFile - 0 bytes were downloaded")
        }
        return IFileSystem.LocalFile(file, destinationFile, true)
    }

    override fun canReadImmediately(file: IFileSystem.IFile) = false

    override fun isThumbnailAvailableImmediately(file: IFileSystem.IFile) = false

    companion object {
        @JvmStatic
        private val log = LoggerFactory.getLogger(MegaNativeFileSystem::class.java)

        /**
         * Runs once when the class is loaded, so every SDK log line at every level reaches this
         * class's SLF4J logger before any client exists.
         */
        init {
            MegaApiAndroid.addLoggerObject(Slf4jMegaLogger(log))
            MegaApiAndroid.setLogLevel(MegaApiAndroid.LOG_LEVEL_MAX)
        }
    }
}
