/*
 * Gives the photo frame read access to a remote SFTP server. It can list directories and download
 * files into local temporary files. Every operation goes through sftp, which builds a fresh
 * session from the constructor's credentials and configured host key, connects, opens one SFTP
 * channel, runs the block and then closes both, so no connection is kept between calls. Queries,
 * thumbnails and immediate reads are reported as unsupported, so callers must list first and then
 * read.
 */
package sk.quabevan.photoframe.fsimpl.sftp

import android.util.Base64

import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.HostKey
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.Session
import com.jcraft.jsch.SftpException

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.LinkedHashSet

import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.fs.IFileSystem.IFile
import sk.quabevan.photoframe.fs.IFileSystem.LocalFile
import sk.quabevan.photoframe.util.copyTo

class SftpFileSystem(
        private val username: String,
        private val password: String?,
        private val host: String,
        private val port: Int,
        private val hostKeyBase64: String
) : IFileSystem {

    /**
     * Shared by all calls, and only used to create sessions.
     */
    private val jsch = JSch()

    override val delegates: List<IFileSystem>
        get() = emptyList()

    @Throws(JSchException::class)
    private fun createSession(): Session = jsch.getSession(username, host, port).also { session ->
        session.setPassword(password)
        // The configured key is decoded from Base64 and registered for the session's host, so the
        // key the server presents on connect can be matched against it.
        val key = HostKey(session.host, Base64.decode(hostKeyBase64, Base64.DEFAULT))
        session.hostKeyRepository.add(key, null)
    }

    @Throws(IOException::class)
    override fun list(directory: IFile?, intermediateResults: (List<IFile>) -> Unit): List<IFile> {
        // A null directory means the channel's working directory, which right after connecting is
        // the login directory.
        require(directory == null || directory.isDirectory) { "$directory is not a directory" }
        return sftp { channel ->
            val path = directory?.id ?: channel.pwd()
            @Suppress("UNCHECKED_CAST")
            (channel.ls(path) as List<ChannelSftp.LsEntry>)
                    .filter { it.filename != "." && it.filename != ".." }
                    .map {
                        // For example, path "/photos" and entry "a.jpg" give the id
                        // "/photos/a.jpg" and the last argument "photos".
                        val filePath = "$path/${it.filename}"
                        // Links count as directories without checking their target, and
                        // directories report size 0.
                        val isDir = it.attrs.isDir || it.attrs.isLink
                        // mTime is in seconds, and multiplying by 1000L gives milliseconds as a
                        // Long without Int overflow.
                        IFile(filePath,
                                isDir,
                                it.filename,
                                directory,
                                null,
                                if (isDir) 0L else it.attrs.size,
                                it.attrs.mTime * 1000L,
                                path.removePrefix("/"))
                    }
        }
    }

    @Throws(IOException::class)
    private fun <T> sftp(block: (ChannelSftp) -> T): T {
        try {
            // The channel and session are disconnected as soon as the block returns or throws, so
            // the block must finish all channel I/O before returning.
            return createSession().use { session ->
                session.sftp { channel ->
                    block(channel)
                }
            }
        } catch (e: SftpException) {
            // A missing path becomes FileNotFoundException, with the SftpException kept as its
            // cause. Any other SFTP error becomes a plain IOException.
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                throw FileNotFoundException(e.toString()).initCause(e)
            }
            throw IOException(e.toString(), e)
        }
    }

    @Throws(IOException::class)
    override fun read(file: IFile, directory: File): LocalFile {
        require(file.isFile) { "$file is not a file" }
        // The temp file exists before connecting, so connection failures also reach the catch
        // below and remove it.
        return file.createTempFile(directory).also { temp ->
            try {
                sftp { channel ->
                    channel.get(file.id).use { input ->
                        input.copyTo(temp)
                    }
                }
            } catch (e: Exception) {
                // a failed download leaves no partial file behind
                temp.delete()
                throw e
            }
        }.let { LocalFile(file, it, true) }
    }

    override val realRoot: LinkedHashSet<IFile>? = null

    override val isRemote: Boolean
        get() = true

    /**
     * Throws instead of returning nothing, and supportsQuery returning false tells callers not to
     * call it.
     */
    override fun queryAllImages(random: Boolean) = throw UnsupportedOperationException("queries not supported")
    override fun canReadImmediately(file: IFile): Boolean = false
    override fun getThumbnail(file: IFile, directory: File): Nothing? = null
    override fun isThumbnailAvailableImmediately(file: IFile): Boolean = false
    override fun supportsQuery(): Boolean = false
}
