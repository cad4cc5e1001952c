package sk.quabevan.photoframe.fsimpl.onedrive

import com.onedrive.sdk.http.OneDriveServiceException

import java.io.FileNotFoundException
import java.io.IOException

import org.slf4j.LoggerFactory

import sk.quabevan.photoframe.fs.IFileSystem

private fun OneDriveServiceException.isUnauthenticated(): Boolean {
    return serviceError.code == "unauthenticated"
}

private fun OneDriveServiceException.is404(): Boolean {
    return serviceError.code == "itemNotFound"
}

/**
 * Wrapper around every fs operation which returns some value that needs retry and basic exception translation.
 *
 * Namely it retries the block on the `unauthenticated` error, translates `itemNotFound` to [FileNotFoundException]
 * and wraps any other OneDrive error into an [IOException].
 */
private inline fun <T> retry(fileOrDir: IFileSystem.IFile, times: Int, block: () -> T): T {
    // With times = 3, an unauthenticated error is retried after sleeping 1 s, then 2 s; the third
    // failure is rethrown.
    require(times >= 1) { "$times must be 1 or greater" }
    try {
        var i = 0
        while (true) {
            try {
                return block()
            } catch (e: OneDriveServiceException) {
                LoggerFactory.getLogger(OneDriveFileSystem2::class.java).error("Failed with ${e.serviceError.code}: ${e.serviceError.message}")
                when {
                    // A missing item is never retried and escapes as FileNotFoundException, which
                    // the outer catch does not wrap.
                    e.is404() -> {
                        val e2 = FileNotFoundException(fileOrDir.toString())
                        e2.initCause(e)
                        throw e2
                    }
                    e.isUnauthenticated() ->
                        if (++i >= times) throw e
                        else Thread.sleep((i * 1000).toLong())
                    else -> throw e
                }
            }
        }
    } catch (e: OneDriveServiceException) {
        // Catches an unauthenticated error that ran out of attempts, and any other OneDrive error,
        // wrapping it into an IOException.
        throw IOException("Failed to process $fileOrDir: $e", e)
    }
}
