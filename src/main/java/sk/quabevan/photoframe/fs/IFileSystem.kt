/*
 * Describes a source of files: a file system lists directories (it can report partial results
 * through a callback), copies files or thumbnails into a local directory as LocalFile, and walks
 * all images page by page through PagedIterator. IFile is an immutable node whose path is rebuilt
 * by walking parent links up to the nearest ancestor that holds an explicit absolute path. IFile
 * is identified by id alone and is stored and restored through Box. Composite file systems expose
 * their children through delegates. EMPTY is an implementation that contains no files.
 */
package sk.quabevan.photoframe.fs

import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.Serializable

import sk.quabevan.aedict.util.Boxable
import sk.quabevan.aedict.util.Unboxable
import sk.quabevan.aedict.util.typedmap.Box
import sk.quabevan.android.DirUtils
import sk.quabevan.photoframe.util.sanitizeFileName

interface IFileSystem {


  @Throws(FileNotFoundException::class)
  fun canReadImmediately(file: IFile): Boolean

  /**
   * throws IOException
   */
  @Throws(IOException::class)
  fun list(directory: IFile?, intermediateResults: (List<IFile>) -> Unit): List<IFile>

  /**
   * throws IOException
   */
  @Throws(IOException::class)
  fun read(file: IFile, directory: File): LocalFile

  companion object {
    /**
     * Only the null directory, meaning the root, lists successfully, and it lists as empty. Naming
     * any directory or file fails with FileNotFoundException. Queries are reported as supported
     * but yield no pages.
     */
    val EMPTY: IFileSystem = object : IFileSystem {
      @Throws(FileNotFoundException::class)
      override fun canReadImmediately(file: IFile): Boolean {
        throw FileNotFoundException("No such file: $file")
      }

      @Throws(IOException::class)
      override fun list(directory: IFile?, intermediateResults: (List<IFile>) -> Unit): List<IFile> {
        if (directory != null) {
          throw FileNotFoundException("No such directory: $directory")
        }
        return emptyList()
      }

      override fun queryAllImages(random: Boolean): PagedIterator = PagedIterator.EMPTY

      @Throws(IOException::class)
      override fun read(file: IFile, directory: File): LocalFile {
        throw FileNotFoundException("No such file: $file")
      }

      override fun isThumbnailAvailableImmediately(file: IFile): Boolean = false

      @Throws(IOException::class)
      override fun getThumbnail(file: IFile, directory: File): LocalFile? {
        return null
      }

      override val delegates: List<IFileSystem>
        get() = emptyList()

      override val realRoot: LinkedHashSet<IFile>?
        get() = null

      override val isRemote: Boolean = false

      override fun supportsQuery(): Boolean = true
    }
  }

  /**
   * Equality and hash use only id, whereas ordering uses absoluteFileName; name must be a single
   * non-empty path segment.
   */
  class IFile(@JvmField val id: String, val isDirectory: Boolean, @JvmField val name: String, @JvmField val parent: IFile?, @JvmField val tag: String? = null, @JvmField val size: Long = -1, @JvmField val lastModified: Long = -1, absolutePath: String? = null) : Serializable, Comparable<IFile>, Boxable {
    init {
      require(name.isNotEmpty()) { "Parameter name: invalid value $name: must not be empty" }
      require('/' !in name) { "Parameter name: invalid value $name: must not contain slashes" }
    }

    /**
     * An explicit absolute path is kept only for parentless files, so the argument is ignored
     * whenever parent is set and children derive their path from ancestors.
     */
    private val _absolutePath: String? = if (parent != null) null else absolutePath

    init {
      if (_absolutePath != null) {
        require(!_absolutePath.endsWith("/")) { "Parameter absolutePath: invalid value $absolutePath: must not end with /" }
        require(!_absolutePath.startsWith("/")) { "Parameter absolutePath: invalid value $absolutePath: must not start with /" }
      }
    }

    val isFile: Boolean
      get() = !isDirectory

    val absolutePath: String
      get() = _absolutePath ?: computeAbsolutePath()

    private fun computeAbsolutePath(): String {
      // ancestors up to the first one holding an explicit absolute path, root first
      val chain = generateSequence(parent) { if (it._absolutePath == null) it.parent else null }.toMutableList().reversed()
      // Example: take root R with absolutePath "a/b", directory D under R, and file F under D. The
      // chain for F is [R, D], giving "a/b/R/D", and F's absoluteFileName appends "/F". A
      // parentless file yields an empty chain and "" here.
      var result: String = chain.joinToString("/") { it.name }
      val prefix = chain.firstOrNull()?._absolutePath
      if (!prefix.isNullOrBlank()) {
        result = "$prefix/$result"
      }
      check(!result.startsWith("/")) { "$result zacina na lomitko" }
      check(!result.endsWith("/")) { "$result konci na lomitko" }
      return result
    }

    val absoluteFileName: String
      get() {
        val s = absolutePath
        // A blank path means a top-level file, so no leading slash is added.
        return if (s.isBlank()) name else "$s/$name"
      }

    override fun toString(): String = "$id[$absoluteFileName${if (isDirectory) "/" else ""}]"

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other == null || javaClass != other.javaClass) return false

      other as IFile

      return id == other.id
    }

    override fun hashCode(): Int = id.hashCode()

    val extension: String
      get() = name.substringAfterLast('.', "")

    val bareName: String
      get() = name.substringBeforeLast('.')

    @Throws(IOException::class)
    fun createTempFile(directory: File): File {
      // The stem is sanitized, cut to 100 characters and padded with "a", because
      // File.createTempFile rejects prefixes shorter than three characters; for example, "ab"
      // becomes "aba".
      var bareName: String = bareName.sanitizeFileName()
      if (bareName.length > 100) {
        bareName = bareName.substring(0, 100)
      }

      while (bareName.length < 3) {
        bareName += "a"
      }
      try {
        // A name without a dot has an empty extension, so the suffix becomes "." alone.
        return File.createTempFile(bareName, ".$extension", directory).apply {
          deleteOnExit()
        }
      } catch (ioe: IOException) {
        throw IOException("Failed to create temp file bareName=" + bareName + " extension=" + extension + " in directory " + directory, ioe)
      }
    }

    override fun compareTo(other: IFile): Int {
      return absoluteFileName.compareTo(other.absoluteFileName)
    }

    fun isHidden(): Boolean = name.startsWith(".")

    override fun box(): Box {
      return Box().putString("id", id)
        .putBoolean("directory", isDirectory)
        .putString("name", name)
        .putBoxable("parent", parent)
        .putString("tag", tag)
        .putLong("lastModified", lastModified)
        .putLong("size", size)
        .putString("absolutePath", _absolutePath)
    }

    companion object : Unboxable<IFile> {
      @JvmStatic override fun unbox(box: Box): IFile {
        // A missing lastModified falls back to 0, unlike the constructor default of -1. A leading
        // slash on absolutePath is stripped so that the init check accepts it.
        return IFile(id = box["id"].string().get(),
                     isDirectory = box["directory"].bool().get(),
                     name = box["name"].string().get(),
                     parent = box["parent"].boxable(IFile::class.java).orNull(),
                     tag = box["tag"].string().orNull(),
                     size = box["size"].longValue().get(),
                     lastModified = box["lastModified"].longValue().or(0),
                     absolutePath = box["absolutePath"].string().orNull()?.removePrefix("/"))
      }
    }
  }

  /**
   * In each implementation here, null from next marks that no pages remain.
   */
  interface PagedIterator : Closeable {
    /**
     * throws IOException
     */
    @Throws(IOException::class)
    fun next(count: Int): List<IFile>?

    companion object {
      val EMPTY: PagedIterator = object : PagedIterator {
        override fun next(count: Int): Nothing? = null
        override fun close() {}
      }
    }

    /**
     * The first call returns the provider's whole list regardless of count, and later calls return
     * null. Exceptions from the provider that are not IOException are rethrown wrapped in
     * IOException.
     */
    class NonPagedWrapper(private val provider: () -> List<IFile>) : PagedIterator {
      private var called: Boolean = false

      @Throws(IOException::class)
      override fun next(count: Int): List<IFile>? {
        if (called) {
          return null
        }
        called = true
        try {
          return provider()
        } catch (ioe: IOException) {
          throw ioe
        } catch (e: Exception) {
          throw IOException(e.message, e)
        }
      }

      override fun close() {}
    }

    class ListWrapper(allFiles: List<IFile>) : PagedIterator {
      private val allFiles: MutableList<IFile> = allFiles.toMutableList()

      constructor(vararg allFiles: IFile) : this(allFiles.asList())

      @Throws(IOException::class)
      override fun next(count: Int): List<IFile>? {
        // subList is a live view, so clearing it removes the returned page from allFiles. For
        // example, 5 files with count 2 yield pages of 2, 2 and 1, then null. A count of 0 returns
        // null at once.
        val candidates: MutableList<IFile> = allFiles.subList(0, count.coerceAtMost(allFiles.size))
        if (candidates.isEmpty()) {
          return null
        }
        return candidates.toMutableList().apply {
          candidates.clear()
        }
      }

      override fun close() {}
    }
  }

  data class LocalFile(@JvmField val file: IFile, @JvmField val localCache: File, @JvmField val temporary: Boolean) {

    /**
     * A temporary [localCache] is deleted on VM exit.
     * @throws IllegalArgumentException if [temporary] and [localCache] does not exist.
     */
    init {
      if (temporary) {
        localCache.deleteOnExit()
        require(localCache.exists()) { "Parameter localCache: invalid value $localCache: the file does not exist!" }
      }
    }

    /**
     * Only temporary copies are removed; a non-temporary localCache is left in place.
     */
    fun deleteIfTemporary() {
      if (temporary) {
        DirUtils.deleteNonRecQuietly(localCache)
      }
    }
  }

  fun queryAllImages(random: Boolean): PagedIterator

  fun supportsQuery(): Boolean

  val delegates: List<IFileSystem>

  val realRoot: LinkedHashSet<IFile>?

  val isRemote: Boolean
  fun isThumbnailAvailableImmediately(file: IFile): Boolean

  @Throws(IOException::class)
  fun getThumbnail(file: IFile, directory: File): LocalFile?
}
