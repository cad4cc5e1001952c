/*
 * Pairs a local file with an error message that must not be blank.
 */
package sk.quabevan.photoframe.frame

import sk.quabevan.photoframe.fs.IFileSystem

class Error(localFile: IFileSystem.LocalFile, val error: String) : ImageOrError(localFile) {
    init {
        require(error.isNotBlank())
    }

    override fun toString(): String = "{$error}${super.toString()}"
}
