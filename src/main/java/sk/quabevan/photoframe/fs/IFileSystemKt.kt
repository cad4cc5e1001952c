/*
 * Helpers for finding a delegate file system by type and for turning names into local file names.
 */
@file:JvmName("IFileSystemKt")

package sk.quabevan.photoframe.fs

import kotlin.reflect.KClass

@JvmField
val NOOP: (List<IFileSystem.IFile>) -> Unit = {}
/**
 * Searches depth-first: first the receiver itself, then each delegate's own tree in list order,
 * returning the first match.
 */
fun <T : IFileSystem> IFileSystem.findDelegate(clazz: KClass<T>): T? {
  if (clazz.java.isInstance(this)) return clazz.java.cast(this) else return delegates.asSequence().map { it.findDelegate(clazz) }.filterNotNull().firstOrNull()
}

inline fun <reified T : IFileSystem> IFileSystem.getDelegate(): T {
  return checkNotNull(findDelegate(T::class)) { "$this has no delegate of type ${T::class}" }
}

fun String.ifileDirName(): String = replace('/', '_').takeIf { it.isNotBlank() } ?: "noname"

fun String.ifileFileName(isImage: Boolean): String = ifileDirName().let { if (!isImage || ImageTypeSet.BASIC.accepts(it)) it else "$it.jpg" }
