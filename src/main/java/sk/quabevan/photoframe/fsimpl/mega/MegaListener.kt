/*
 * Turns the Mega SDK's asynchronous request callbacks into a blocking call. The SDK calls
 * onRequestFinish, which completes a shared Completable, while the thread that started the request
 * waits in await until then. A null or zero error code completes it normally. Any other code
 * completes it with an IOException whose text comes from toString(loggingIn).
 */
package sk.quabevan.photoframe.fsimpl.mega

import java.io.IOException
import java.util.concurrent.ExecutionException
import nz.mega.sdk.MegaApiJava
import nz.mega.sdk.MegaError
import nz.mega.sdk.MegaRequest
import nz.mega.sdk.MegaRequestListenerInterface
import org.slf4j.LoggerFactory
import sk.quabevan.photoframe.util.Completable

internal class MegaListener(
    val request: String,
    val loggingIn: Boolean
) : MegaRequestListenerInterface {

    private val latch = Completable<Any>()

    override fun onRequestTemporaryError(api: MegaApiJava, request: MegaRequest, e: MegaError?) {
        log.warn("$request: temporary error: ${e.toString(loggingIn)}")
    }

    override fun onRequestFinish(api: MegaApiJava, request: MegaRequest, e: MegaError?) {
        if (e == null || e.errorCode == 0) {
            latch.complete("")
        } else {
            latch.completeExceptionally(IOException(e.toString(loggingIn)))
        }
    }

    override fun onRequestUpdate(api: MegaApiJava, request: MegaRequest) {
    }

    override fun onRequestStart(api: MegaApiJava, request: MegaRequest) {
    }

    /**
     * Blocks until the request finishes. A failure stored in the latch comes out of get wrapped in
     * ExecutionException and is rethrown as IOException, so callers only need to handle
     * IOException.
     */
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
