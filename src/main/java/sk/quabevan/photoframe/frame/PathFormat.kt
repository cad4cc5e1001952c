/*
 * Enumerates three path format options: FullPath, ParentOnly and Blank.
 */
package sk.quabevan.photoframe.frame

enum class PathFormat {
    FullPath, ParentOnly, Blank
}
