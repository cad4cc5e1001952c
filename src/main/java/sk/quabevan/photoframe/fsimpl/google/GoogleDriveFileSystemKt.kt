/*
 * Turns a Drive title into a file name: trimmed, slashes made dashes, at most 100 characters, .jpg
 * added to dotless images.
 */
@file:JvmName("GoogleDriveFileSystemKt")

package sk.quabevan.photoframe.fsimpl.google

fun String.sanitizeForIFileName(mime: String?): String {
    require(isNotBlank()) { "Receiver is blank" }
    var name = trim().replace('/', '-').take(100)
    if (name.indexOf('.') < 0 && mime != null && mime.startsWith("image/")) {
        name = "$name.jpg"
    }

    check(name.isNotBlank())
    return name
}
