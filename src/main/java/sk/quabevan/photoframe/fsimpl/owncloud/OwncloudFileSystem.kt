/*
 * Presents an ownCloud server as an IFileSystem through the ownCloud Android client library. The
 * constructor builds one client with credentials and a timeout, and every later call goes through
 * it. list and read turn IFile ids into remote paths with getRemotePath and run library operations
 * through run. run retries one timeout, passes certificate errors to handleCertificateException
 * and turns other failures into FileNotFoundException or IOException. Thumbnails bypass run: they
 * are plain GET requests to the server's thumbnail endpoint, first at the cache's size and then at
 * 100 pixels.
 */
package sk.quabevan.photoframe.fsimpl.owncloud

import android.content.Context
import android.net.Uri
import com.owncloud.android.lib.common.OwnCloudClient
import com.owncloud.android.lib.common.OwnCloudClientFactory
import com.owncloud.android.lib.common.OwnCloudCredentialsFactory
import com.owncloud.android.lib.common.network.CertificateCombinedException
import com.owncloud.android.lib.common.operations.RemoteOperation
import com.owncloud.android.lib.common.operations.RemoteOperationResult
import com.owncloud.android.lib.resources.files.DownloadRemoteFileOperation
import com.owncloud.android.lib.resources.files.ReadRemoteFolderOperation
import com.owncloud.android.lib.resources.files.RemoteFile
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.stream.Collectors
import org.apache.commons.httpclient.methods.GetMethod
import org.slf4j.LoggerFactory
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.fsimpl.cache.ThumbnailCache
import sk.quabevan.photoframe.util.copyTo

class OwncloudFileSystem(
    private val context: Context,
    url: String,
    username: String?,
    password: String?
): IFileSystem {

    private val client: OwnCloudClient = OwnCloudClientFactory.createOwnCloudClient(Uri.parse(url), context, true)

    init {
        when {
            // A non-blank username always gets basic credentials. With a null or blank username, a
            // blank password means no credentials at all, while a non-blank one (username "",
            // password "x") still falls to the else branch and sends basic credentials with that
            // username.
            !username.isNullOrBlank() -> {
                client.credentials = OwnCloudCredentialsFactory.newBasicCredentials(username, password)
            }

            password.isNullOrBlank() ->
                client.credentials = null

            else ->
                client.credentials = OwnCloudCredentialsFactory.newBasicCredentials(username, password)
        }
        // Set once here, this timeout applies to every operation and GET that later uses this
        // client.
        client.connectionTimeout = 15_000
    }

    override val delegates: List<IFileSystem>
        get() = emptyList()

    /**
     * Loops only to retry. A result counts as failed only when it is unsuccessful and carries an
     * exception or a code other than 200, so an unsuccessful result with code 200 and no exception
     * is returned to the caller unchanged.
     */
    private fun run(opname: String, op: RemoteOperation): RemoteOperationResult {
        var timeouts = 0
        while (true) {
            val result = op.execute(client)
            if (!result.isSuccess && (result.exception != null || result.httpCode != 200)) {
                val msg = "$opname failed: ${result.httpCode}"
                val exception = result.exception
                // A timeout gives httpCode -1 with code TIMEOUT. It is retried once, so a server
                // that keeps timing out fails this call on the second timeout.
                if (result.httpCode == -1 && result.code == RemoteOperationResult.ResultCode.TIMEOUT && ++timeouts < 2) {
                    log.warn("Timeout detected, trying again: $msg", exception)
                    continue
                }
                // Certificate handling may open an import dialog, but the call still throws below,
                // so the caller must retry after an import.
                exception?.let { handleCertificateException(it) }

                // A 404 becomes FileNotFoundException with the library's exception as cause, so
                // callers can tell a missing path apart from other IO failures.
                if (result.httpCode == 404) {
                    val e = FileNotFoundException(msg)
                    e.initCause(exception)
                    throw e
                }

                throw if (exception == null) IOException(msg) else IOException("$msg: ${exception}", exception)
            }
            else {
                return result
            }
        }
    }

    /**
     * Walks the cause chain and handles only the first CertificateCombinedException found; the
     * loop stops when a cause is null.
     */
    private fun handleCertificateException(t: Throwable) {
        var t = t
        while (true) {
            if (t is CertificateCombinedException) {
                log.debug("Caught CertificateCombinedException: host=${t.hostInUrl} SslPeerUnverified=${t.sslPeerUnverifiedException} CertPathValidator=${t.certPathValidatorException} Expired=${t.certificateExpiredException} NotYetValid=${t.certificateNotYetValidException} Other=${t.otherCertificateException}")
                log.debug("Certificate=${t.serverCertificate}")

                // Only a certificate offered for import gets the import dialog. Expired or
                // not-yet-valid certificates are only logged.
                if (t.isOfferedForImport) {
                    OwncloudCertificateManager(context).importCertificateDialog(t.serverCertificate)
                }
                break
            }
            t = t.cause ?: break
        }
    }

    /**
     * The root (null) maps to "/", any other file to its id plus a slash, so id "/Photos" gives
     * "/Photos/"; ids built in list always start with a slash.
     */
    private fun getRemotePath(file: IFileSystem.IFile?) =
        if (file == null) "/"
        else "${file.id}/"

    override fun list(
        directory: IFileSystem.IFile?,
        intermediateResults: (List<IFileSystem.IFile>) -> Unit
    ): List<IFileSystem.IFile> {
        require(directory == null || directory.isDirectory) {
            "Parameter directory: invalid value $directory: not a directory"
        }

        val op = ReadRemoteFolderOperation(getRemotePath(directory))
        @Suppress("UNCHECKED_CAST")
        val files: List<RemoteFile> = (run("list ${getRemotePath(directory)}", op).data as List<RemoteFile>?) ?: emptyList()
        return files
            .stream()
            .filter { file ->
                file.remotePath != getRemotePath(directory)
            }
            .map { file ->
                // a trailing slash also marks a directory
                var path = file.remotePath
                var isDirectory = file.mimeType == "DIR"
                while (path.endsWith("/")) {
                    path = path.substring(0, path.length - 1)
                    isDirectory = true
                }

                // For "/Photos/Trip/" the loop above leaves "/Photos/Trip" with isDirectory true,
                // and the name becomes "Trip".
                val name = path.substring(path.lastIndexOf('/') + 1)
                // A zero or negative modified time falls back to the creation time; if both are
                // unusable, lastModified becomes -1.
                val timestamp =
                    if (file.modifiedTimestamp > 0) file.modifiedTimestamp
                    else file.creationTimestamp

                // The id joins the parent's path and the name ("/" + "Trip" gives "/Trip"), which
                // getRemotePath later extends for children. Directories always report 0 for time
                // and size, and files with unknown values report -1.
                IFileSystem.IFile(
                    id = "${getRemotePath(directory)}${name}",
                    isDirectory = isDirectory,
                    name = name,
                    parent = directory,
                    lastModified =
                    if (isDirectory) 0
                    else if (timestamp > 0) timestamp
                    else -1,
                    size =
                    if (isDirectory) 0
                    else if (file.length > 0) file.length
                    else -1,
                )
            }
            .filter { it.name.isNotBlank() }
            .collect(Collectors.toList())
    }

    override fun read(file: IFileSystem.IFile, directory: File): IFileSystem.LocalFile {
        require(file.isFile) {
            "Parameter file: invalid value $file: must be a file"
        }
        require(directory.exists()) {
            "Parameter directory: invalid value $directory: does not exist"
        }
        require(directory.isDirectory) {
            "Parameter directory: invalid value $directory: not a directory"
        }

        val remotePath = getRemotePath(file)
        // The download mirrors the remote tree under directory, so "/Photos/a.jpg" is expected at
        // directory + "/Photos/a.jpg"; java.io.File drops the trailing slash from the path.
        val localFile = File(directory.absolutePath + remotePath)
        val op = DownloadRemoteFileOperation(remotePath, directory.absolutePath)
        run("download $remotePath", op)

        return IFileSystem.LocalFile(
            file,
            localFile,
            temporary = true,
        )
    }

    /**
     * Always throws; supportsQuery returns false so callers can check before calling.
     */
    override fun queryAllImages(random: Boolean): Nothing {
        throw UnsupportedOperationException("unsupported")
    }

    override val realRoot: LinkedHashSet<IFileSystem.IFile>?
        get() = null

    override fun getThumbnail(file: IFileSystem.IFile, directory: File): IFileSystem.LocalFile? {
        log.debug("Downloading thumbnail for ${file.name}")
        // Tries the cache's configured size first and falls back to 100 pixels. Null from both
        // attempts means no thumbnail, without an exception.
        val bytes =
            downloadThumbnail(file, ThumbnailCache.getThumbnailSizePixels())
                ?: downloadThumbnail(file, 100)
        if (bytes == null) {
            return null
        }

        val tempFile = file.createTempFile(directory)
        bytes
            .inputStream()
            .use {
                it.copyTo(tempFile)
            }

        log.debug("Done downloading thumbnail, got $tempFile: ${if (tempFile.exists()) "exists, ${tempFile.length()}b long" else "does not exist"}")

        return IFileSystem.LocalFile(file, tempFile, temporary = true)
    }

    private fun downloadThumbnail(file: IFileSystem.IFile, size: Int): ByteArray? {
        // Strips the trailing slash and URL-encodes everything but "/", so "/Photos/my pic.jpg"
        // becomes "/Photos/my%20pic.jpg" and the URI ends in
        // ".../thumbnail/100/100/Photos/my%20pic.jpg".
        val path = Uri.encode(
            getRemotePath(file)
                .removeSuffix("/"),
            "/")
        val uri = "${client.baseUri}/index.php/apps/files/api/v1/thumbnail/${size}/${size}${path}"
        log.debug("Thumbnail download URI: $uri")
        val get = GetMethod(uri)
        try {
            val status = client.executeMethod(get)
            // Any status other than 200 is logged and returned as null so the caller can try
            // another size; exceptions from executeMethod still propagate.
            if (status == 200) {
                return get.responseBody
            }
            else {
                log.warn("Failed to download $uri: $status ${get.responseBodyAsString}")
                return null
            }
        }
        finally {
            // Releases the connection on every path, including when reading the response throws.
            get.releaseConnection()
        }
    }

    /**
     * Remote files always need a download first, so neither content nor thumbnails are available
     * at once.
     */
    override fun canReadImmediately(file: IFileSystem.IFile) = false

    override fun supportsQuery() = false

    override fun isThumbnailAvailableImmediately(file: IFileSystem.IFile) = false

    override val isRemote = true

    override fun toString(): String {
        return "OwncloudFileSystem{}"
    }

    companion object {
        private val log = LoggerFactory.getLogger(OwncloudFileSystem::class.java)

        /**
         * An unverified peer or a failed path validation: the user may import such a certificate.
         */
        internal val CertificateCombinedException.isOfferedForImport: Boolean
            get() = sslPeerUnverifiedException != null || certPathValidatorException != null
    }
}
