/*
 * Blocks a caller until a single Mega SDK transfer finishes, in the same way MegaListener does for
 * requests. onTransferFinish completes a shared Completable: normally for a null or zero error
 * code, otherwise with an IOException. await waits on it and rethrows any failure as IOException.
 * Temporary errors are only logged and do not complete the latch.
 */
package sk.quabevan.photoframe.fsimpl.mega

import java.io.IOException
import java.util.concurrent.ExecutionException
import nz.mega.sdk.MegaApiJava
import nz.mega.sdk.MegaError
import nz.mega.sdk.MegaTransfer
import nz.mega.sdk.MegaTransferListenerInterface
import org.slf4j.LoggerFactory
import sk.quabevan.photoframe.util.Completable

internal class MegaTransferListener(
    val request: String
) : MegaTransferListenerInterface {

    private val latch = Completable<Any>()

    override fun onTransferStart(api: MegaApiJava, transfer: MegaTransfer) {
    }

    override fun onTransferUpdate(api: MegaApiJava, transfer: MegaTransfer) {
    }

    override fun onTransferTemporaryError(api: MegaApiJava, transfer: MegaTransfer, e: MegaError?) {
        log.warn("$request: temporary error: ${e.toString(false)}")
    }

    override fun onTransferData(api: MegaApiJava, transfer: MegaTransfer, buffer: ByteArray) = true

    override fun onTransferFinish(api: MegaApiJava, transfer: MegaTransfer, e: MegaError?) {
        if (e == null || e.errorCode == 0) {
            latch.complete("")
        } else {
            latch.completeExceptionally(IOException(e.toString(false)))
        }
    }

    @Throws(IOException::class)
    fun await() = try {
        latch.future.get()
        Unit
    } catch (e: ExecutionException) {
        throw IOException(e.message, e)
    }

    companion object {
        @JvmStatic
        private val log = LoggerFactory.getLogger(MegaListener::class.java)
    }
}
