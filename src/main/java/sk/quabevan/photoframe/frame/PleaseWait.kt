/*
 * Singleton PhotoDownloaderState with no members of its own.
 */
package sk.quabevan.photoframe.frame

object PleaseWait : PhotoDownloaderState()
