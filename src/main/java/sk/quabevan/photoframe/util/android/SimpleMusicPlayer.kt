/*
 * Plays one audio file at a time through a single MediaPlayer. play checks the path, calls stop to
 * release any earlier player, then sets the source and looping, prepares synchronously and starts.
 * Failures are logged and toasted, never thrown, and close simply calls stop.
 */
package sk.quabevan.photoframe.util.android

import android.media.MediaPlayer
import java.io.Closeable
import java.io.File
import java.io.IOException
import org.slf4j.LoggerFactory
import sk.quabevan.photoframe.App

class SimpleMusicPlayer: Closeable {
  private var mp: MediaPlayer? = null
  companion object {
    private val log = LoggerFactory.getLogger(SimpleMusicPlayer::class.java)
  }

  fun play(file: String, repeatedly: Boolean = false) {
    try {
      require(!file.isBlank()) {"Blank file provided"}
      if (!File(file).exists()) throw IOException("$file does not exist")
      stop()
      val mp = MediaPlayer()
      // Kept at once, so a player that fails to prepare is still released by the next stop().
      this.mp = mp
      mp.setOnErrorListener { _, _, _ ->
        App.toast("Unknown error playing $file")
        true
      }
      mp.setDataSource(file)
      mp.isLooping = repeatedly
      mp.prepare()
      mp.start()
    } catch (e: Exception) {
      log.info("Failed to play $file", e)
      App.toast("Failed to play: $e")
    }
  }

  fun stop() {
    mp?.setOnErrorListener(null)
    try {
      // stop can throw IllegalStateException in some player states; swallowing it lets release and
      // the reset to null still run.
      mp?.stop()
    } catch (ignore: IllegalStateException) {}
    try {
      mp?.release()
    } catch (ignore: Exception) {}
    mp = null
  }

  override fun close() = stop()

}
