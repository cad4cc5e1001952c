/*
 * A downloader state variant that carries an error message.
 */
package sk.quabevan.photoframe.frame

data class TerminalError(val error: String) : PhotoDownloaderState()
