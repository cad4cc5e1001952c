/*
 * Scoped helpers for JSch sessions and SFTP channels. Each connects, runs the block and
 * disconnects in finally, logging a disconnect failure instead of throwing it, so the block's
 * result or exception is not replaced.
 */
@file:JvmName("SftpFileSystemKt")

package sk.quabevan.photoframe.fsimpl.sftp

import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.Session

import org.slf4j.LoggerFactory

@Throws(JSchException::class)
fun <T> Session.use(block: (Session) -> T): T {
    // connect sits outside the try, so a failed connect throws without any disconnect attempt.
    connect()
    try {
        return block(this)
    } finally {
        try {
            disconnect()
        } catch (e: Throwable) {
            LoggerFactory.getLogger(Session::class.java).warn("Failed to disconnect from session", e)
        }
    }
}

fun <T> Session.sftp(block: (ChannelSftp) -> T): T {
    val channel = openChannel("sftp") as ChannelSftp
    channel.connect()
    try {
        return block(channel)
    } finally {
        try {
            channel.disconnect()
        } catch (e: Throwable) {
            LoggerFactory.getLogger(Session::class.java).warn("Failed to disconnect from channel", e)
        }
    }
}
