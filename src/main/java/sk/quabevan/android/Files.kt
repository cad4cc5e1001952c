package sk.quabevan.android

import java.io.File
import java.io.IOException

/**
 * Deletes the file or the directory with all its contents; throws if anything remains.
 */
fun File.rmrf() {
    if (!deleteRecursively()) throw IOException("$this: failed to delete recursively")
}

/**
 * Deletes the file if it exists; throws if it cannot be deleted.
 */
fun File.rmf() {
    DirUtils.deleteNonRec(this)
}
