package sk.quabevan.photoframe.frame

// this state means we have loaded all photos and it won't have any more photos
object NoMoreImages : PhotoDownloaderState()
