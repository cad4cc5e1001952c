/*
 * Runs posted tasks on the main thread through a Handler bound to the main Looper, which is
 * created on first use; the UI-thread check is passed on to MessengerClient.
 */
package sk.quabevan.aedict.util

import android.os.Handler
import android.os.Looper

import sk.quabevan.aedict.remote.MessengerClient

/**
 * Runs the tasks on the main thread.
 */
object AndroidUI : UIHandler {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    override fun execute(command: Runnable) {
        handler.post(command)
    }

    override fun checkUIThread() {
        MessengerClient.checkUIThread()
    }
}
