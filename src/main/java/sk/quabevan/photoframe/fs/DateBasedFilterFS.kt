package sk.quabevan.photoframe.fs

import java.io.IOException
import java.util.Date
import java.util.Random
import kotlin.math.abs
import sk.quabevan.photoframe.util.days

class DateBasedFilterFS(
    delegate: IFileSystem,
    val filter: DateBasedFilter,
    val probabilityForOlderPhotos: Float
) : FilterFileSystem(delegate) {

    init {
        // NaN also fails this check.
        if (probabilityForOlderPhotos !in 0.0f..1.0f) throw IllegalArgumentException("$probabilityForOlderPhotos must be 0..1")
    }

    override fun accepts(file: IFileSystem.IFile): Boolean {
        // A negative timestamp is rejected before any date check.
        if (file.lastModified < 0) return false
        return filter.accepts(Date(file.lastModified))
    }

    override fun toString(): String = "DateBasedFilterFS(filter=$filter: $delegate)"

    @Throws(IOException::class)
    override fun list(
        directory: IFileSystem.IFile?,
        intermediateResults: (List<IFileSystem.IFile>) -> Unit
    ): List<IFileSystem.IFile> = filter(delegate.list(directory) { })

    override fun checkFileExists(file: IFileSystem.IFile) {

    }

    override fun filter(list: List<IFileSystem.IFile>) : List<IFileSystem.IFile> {
        // A fresh Random per call, so an older photo kept now may be dropped next listing.
        val r = Random()
        // photos older than about six months are only kept with the given probability
        return list.filter {
            val accepts = accepts(it)
            // Folders are always entered. Within 180 days either side of now, accepted photos always
            // stay; 0 drops older ones, 1 keeps all.
            it.isDirectory || accepts && (abs(it.lastModified - filter.now().time) < 180.days.millis || r.nextFloat() <= probabilityForOlderPhotos)
        }
    }

}
