/*
 * Runs a JSch session on a named background thread that starts as soon as the object is built.
 * Password and yes/no prompts go to the Listener on the UI thread, and the worker blocks on a
 * latch until the listener's continuation replies. The entered password is kept in a shared field,
 * returned from getPassword and passed to onSuccess. close sets a flag, disconnects and interrupts
 * the worker, and errors raised after that are not reported.
 */
package sk.quabevan.photoframe.fsimpl.sftp

import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.UserInfo
import sk.quabevan.photoframe.util.android.ui
import java.io.Closeable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

class SftpLoginInBgThread @Throws(JSchException::class) constructor(
        val host: String,
        val port: Int = 22,
        val username: String,
        val listener: Listener) : Closeable {

    private val jsch = JSch()

    /**
     * Written by the UI-side continuation and read on the worker thread, hence volatile.
     */
    @Volatile private var password: String? = null
    private val session = jsch.getSession(username, host, port)
    private val closed = AtomicBoolean(false)

    /**
     * Declared after jsch, password, session and closed, so those are initialised before start()
     * runs this body.
     */
    private val bgthread = Thread {
        try {
            session.userInfo = UserInfoCallback()

            session.use {
                ui {
                    listener.onSuccess(password, session.hostKey.key)
                }
            }
        } catch (e: Throwable) {
            // After close(), the disconnect and interrupt can surface here as exceptions, and this
            // flag keeps them from reaching onError.
            if (!closed.get()) {
                ui {
                    listener.onError(e)
                }
            }
        }
    }.apply {
        name = this@SftpLoginInBgThread.javaClass.simpleName
        start()
    }

    interface Listener {
        fun onSuccess(password: String?, hostKeyBase64: String)
        fun onError(t: Throwable)
        fun promptYesNo(message: String, continuation: (Boolean) -> Unit)
        fun promptPassword(message: String, continuation: (String) -> Unit)
    }

    inner class UserInfoCallback : UserInfo {
        /**
         * Text from showMessage is buffered and put before the next prompt: showMessage("a") then
         * promptYesNo("b") sends "a\nb".
         */
        private val messages = mutableListOf<String>()
        override fun promptPassphrase(message: String?): Nothing {
            throw UnsupportedOperationException("not implemented")
        }

        override fun getPassphrase(): Nothing {
            throw UnsupportedOperationException("not implemented")
        }

        override fun promptPassword(message: String?): Boolean {
            message?.let { messages.add(it) }
            val msgs = messages.joinToString("\n")
            messages.clear()
            // blocks the background thread until the UI supplies the password
            val latch = CountDownLatch(1)
            ui {
                listener.promptPassword(msgs) { pw ->
                    this@SftpLoginInBgThread.password = pw
                    latch.countDown()
                }
            }
            // If the continuation never runs, the worker waits here until an interrupt from
            // close() makes await throw.
            latch.await()
            // Returning true tells JSch a password was supplied, and it then reads it through
            // getPassword.
            return true
        }

        override fun getPassword(): String? = this@SftpLoginInBgThread.password

        override fun promptYesNo(message: String?): Boolean {
            message?.let { messages.add(it) }
            val msgs = messages.joinToString("\n")
            messages.clear()
            // blocks the background thread until the UI answers
            val latch = CountDownLatch(1)
            // Carries the answer from the UI thread to the waiting worker.
            val result = AtomicBoolean(false)
            ui {
                listener.promptYesNo(msgs) {
                    result.set(it)
                    latch.countDown()
                }
            }
            latch.await()
            return result.get()
        }

        override fun showMessage(message: String?) {
            message?.let {
                messages.add(it)
            }
        }
    }

    override fun close() {
        // Only the first call disconnects and interrupts, and later calls do nothing.
        if (closed.compareAndSet(false, true)) {
            session.disconnect()
            bgthread.interrupt()
        }
    }
}
