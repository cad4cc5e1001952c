/*
 * This is the sealed root of the values PhotoDownloader2 publishes, such as PleaseWait and
 * NoMoreImages.
 */
package sk.quabevan.photoframe.frame

sealed class PhotoDownloaderState
