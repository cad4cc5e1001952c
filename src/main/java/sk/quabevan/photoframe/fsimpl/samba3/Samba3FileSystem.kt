/*
 * Exposes one SMB share as an IFileSystem that can list directories and copy remote files into
 * local temporary files. Each operation goes through connect, which builds a new client, connects
 * and authenticates, opens the share, runs the given block, and then closes the share and the
 * connection. sambaDir and sambaFile check the IFile argument before connecting. Listed entries
 * become IFile objects whose id is the slash-joined path from the share root.
 */
package sk.quabevan.photoframe.fsimpl.samba3

import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.protocol.commons.EnumWithValue
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.share.DiskShare
import com.hierynomus.smbj.share.File
import java.security.AccessControlException
import java.util.EnumSet
import kotlin.io.use
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.fs.IFileSystem.IFile
import sk.quabevan.photoframe.fs.IFileSystem.LocalFile
import sk.quabevan.photoframe.util.copyTo

/**
 * Creates new SMB filesystem wrapper.
 * @param hostName host name or IP address of the SMB host
 * @param shareName name of the SMB file share
 * @param username username or blank if anonymous access
 * @param password password; used only if username is not blank, in which case it must be non null
 */
class Samba3FileSystem(
    val hostName: String,
    val shareName: String,
    username: String?,
    password: String?
) : IFileSystem {
    private val auth: AuthenticationContext

    init {
        require(hostName.isNotBlank()) { "url is blank" }
        require(shareName.isNotBlank()) { "url is blank" }
        // A null or blank username gives anonymous access; otherwise the password is required, and
        // a null password throws NullPointerException here.
        auth = if (username.isNullOrBlank())
            AuthenticationContext.anonymous()
        else
            AuthenticationContext(username, password!!.toCharArray(), "")
    }

    override val delegates: List<IFileSystem> = emptyList()

    private fun <T> connect(block: (DiskShare) -> T): T =
        try {
            // use closes the share and the connection even if the block throws, so results must be
            // fully computed inside the block.
            SMBClient(
                SmbConfig
                    .builder()
                    .withDfsEnabled(true)
                    .withMultiProtocolNegotiate(true)
                    .build()
            )
                .connect(hostName).use { connection ->
                    (connection.authenticate(auth).connectShare(shareName) as DiskShare).use { share -> block(share) }
                }
        } catch (e: SMBApiException) {
            // Only SMB errors whose message contains "Authentication failed" become
            // AccessControlException, with the original kept as the cause; all other SMB errors
            // are rethrown unchanged.
            if (e.message!!.contains("Authentication failed"))
                AccessControlException("Access rejected to $hostName/$shareName: ${e.message}")
                    .apply { initCause(e) }
                    .let { throw it }
            else
                throw e
        }

    private fun <T> sambaDir(directory: IFile?, block: (DiskShare, String) -> T): T {
        require(directory == null || directory.isDirectory) { "Parameter directory: invalid value $directory: must be a directory" }
        // A null directory means the share root, which is passed to the block as the empty path.
        return connect { share -> block(share, directory?.id ?: "") }
    }

    private fun <T> sambaFile(file: IFile, block: (File) -> T): T {
        require(file.isFile) { "Parameter file: invalid value $file: not a file" }
        // The handle is closed after the block returns, so any stream from it must be consumed
        // inside the block.
        return connect { share -> openFileForRead(share, file.id).use(block) }
    }

    override fun list(directory: IFile?, intermediateResults: (List<IFile>) -> Unit): List<IFile> =
        sambaDir(directory) { share, dir ->
            share
                .list(dir)
                .mapNotNull { fileMetadata ->
                    val fileName = fileMetadata.fileName!!
                    // Skips the self and parent entries that the server includes in listings.
                    if (isValidSmbName(fileName)) {
                        // The id joins the parent path and the entry name, for example "photos"
                        // and "a.jpg" give "photos/a.jpg", while at the root the id is just
                        // "a.jpg". Directories get size 0, and lastModified comes from the
                        // creation time, or -1 if none is present.
                        IFile(
                            id = if (dir.isEmpty()) fileName else "$dir/$fileName",
                            isDirectory = isDirectory(fileMetadata),
                            name = fileName,
                            parent = directory,
                            size = if (isDirectory(fileMetadata)) 0 else fileMetadata.endOfFile,
                            lastModified = fileMetadata.creationTime?.toEpochMillis() ?: -1,
                        )
                    } else
                        null
                }

        }

    private fun isValidSmbName(name: String): Boolean = (name != "." && name != ".." && name != "/")
    private fun isDirectory(information: FileIdBothDirectoryInformation): Boolean =
        EnumWithValue.EnumUtils.isSet(information.fileAttributes, FileAttributes.FILE_ATTRIBUTE_DIRECTORY)

    /**
     * Opens the file read-only and lets others read it at the same time; FILE_OPEN fails if the
     * file does not exist.
     */
    internal fun openFileForRead(diskShare: DiskShare, path: String): File =
        diskShare.openFile(
            path, EnumSet.of(AccessMask.GENERIC_READ), null,
            setOf(SMB2ShareAccess.FILE_SHARE_READ), SMB2CreateDisposition.FILE_OPEN, null
        )

    /**
     * Copies the remote content into a temp file created in directory and returns it marked
     * temporary. The copy finishes before the connection closes.
     */
    override fun read(file: IFile, directory: java.io.File): LocalFile =
        sambaFile(file) { sambaFile ->
            file.createTempFile(directory).also { localTarget ->
                sambaFile.inputStream.use { input -> input.copyTo(localTarget) }
            }.let { localFile -> LocalFile(file, localFile, temporary = true) }
        }

    /**
     * Agrees with supportsQuery returning false.
     */
    override fun queryAllImages(random: Boolean) = throw UnsupportedOperationException("unsupported")
    override fun toString() = "SambaFileSystem3($hostName/$shareName)"
    override fun canReadImmediately(file: IFile) = false
    override val realRoot: LinkedHashSet<IFile>? = null
    override fun getThumbnail(file: IFile, directory: java.io.File): LocalFile? = null
    override val isRemote = true
    override fun isThumbnailAvailableImmediately(file: IFile) = false
    override fun supportsQuery(): Boolean = false
}
