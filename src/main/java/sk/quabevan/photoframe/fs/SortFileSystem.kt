/*
 * Wraps another file system and reorders the files it returns, while forwarding every other call
 * to that delegate unchanged. Final directory listings, each intermediate batch and each page from
 * queryAllImages go through the overridable sort before the caller sees them. Pages are sorted one
 * at a time, so the order holds within a page but not across pages. By default sort applies the
 * given comparator; randomOrder overrides it with a shuffle and passes no comparator. The
 * companion supplies comparators by name, directory flag and modification time.
 */
package sk.quabevan.photoframe.fs

import java.io.File
import sk.quabevan.photoframe.fs.IFileSystem.IFile
import sk.quabevan.photoframe.fs.IFileSystem.LocalFile
import sk.quabevan.photoframe.fs.IFileSystem.PagedIterator

/**
 * A null order is only usable when sort is overridden, because the default sort dereferences it
 * with !!.
 */
open class SortFileSystem(private val delegate: IFileSystem, private val order: Comparator<IFile>?) : IFileSystem {
    override val isRemote: Boolean
        get() {
            return delegate.isRemote
        }

    override fun list(directory: IFile?, intermediateResults: (List<IFile>) -> Unit): List<IFile> {
        // Both the intermediate batch and the final result are copied into new mutable lists
        // before sorting, so the delegate's own lists are never reordered.
        return delegate.list(directory, intermediateResults = { list ->
            val sorted = list.toMutableList()
            sort(sorted)
            intermediateResults(sorted)
        }).toMutableList().apply { this@SortFileSystem.sort(this) }
    }

    protected open fun sort(children: MutableList<IFile>) {
        // sortWith is stable, so files that compare equal keep the delegate's order; for example,
        // DIRS_FIRST keeps the listed order within each group.
        children.sortWith(order!!)
    }

    override fun read(file: IFile, directory: File): LocalFile {
        return delegate.read(file, directory)
    }


    override fun isThumbnailAvailableImmediately(file: IFile): Boolean {
        return delegate.isThumbnailAvailableImmediately(file)
    }

    override fun getThumbnail(file: IFile, directory: File): LocalFile? {
        return delegate.getThumbnail(file, directory)
    }

    override val realRoot: LinkedHashSet<IFile>?
        get() {
            return delegate.realRoot
        }

    override fun canReadImmediately(file: IFile): Boolean {
        return delegate.canReadImmediately(file)
    }

    override fun queryAllImages(random: Boolean): PagedIterator {
        // Inside this block, the name delegate refers to the underlying iterator, not the field,
        // so next and close reach that iterator.
        delegate.queryAllImages(random).let { delegate ->
            return object : PagedIterator {
                override fun next(amount: Int): List<IFile>? {
                    // A null page from the delegate is passed through unsorted.
                    return delegate.next(amount)?.toMutableList()
                            ?.apply {
                                this@SortFileSystem.sort(this)
                            }
                }

                override fun close() {
                    delegate.close()
                }
            }
        }
    }

    override fun supportsQuery(): Boolean {
        return delegate.supportsQuery()
    }

    final override val delegates: List<IFileSystem>
        get() {
            return listOf(delegate)
        }

    override fun toString(): String {
        return "SortFileSystem{$order:$delegate}"
    }

    companion object {
        @JvmField
        val FILE_NAME = object : Comparator<IFile> {
            override fun compare(left: IFile, right: IFile): Int {
                return left.name.compareTo(right.name)
            }

            override fun toString(): String {
                return "FileName"
            }
        }
        @JvmField
        val FILE_NAME_IGNORE_CASE = object : Comparator<IFile> {
            override fun compare(left: IFile, right: IFile): Int {
                return left.name.compareTo(right.name, ignoreCase = true)
            }

            override fun toString(): String {
                return "FileName.IgnoreCase{}"
            }
        }
        @JvmField
        val DIRS_FIRST = object : Comparator<IFile> {
            override fun compare(left: IFile, right: IFile): Int {
                // Boolean.compareTo puts false before true, so negating it puts directories first:
                // directory versus file gives -(1) = -1.
                return -left.isDirectory.compareTo(right.isDirectory)
            }

            override fun toString(): String {
                return "DirsFirst{}"
            }
        }
        @JvmField
        val DATE_CREATED_OLDEST_FIRST = object : Comparator<IFile> {
            override fun compare(left: IFile, right: IFile): Int {
                // Orders by lastModified ascending, so the smaller timestamp comes first.
                return left.lastModified.compareTo(right.lastModified)
            }

            override fun toString(): String {
                return "OldestFirst{}"
            }
        }
    }
}

/**
 * Returns a view of this file system which lists files in a random order.
 */
fun IFileSystem.randomOrder(): SortFileSystem {
    return object : SortFileSystem(this@randomOrder, null) {
        override fun sort(children: MutableList<IFile>) {
            // Each call shuffles separately, so intermediate batches and the final listing of one
            // directory generally come out in different orders.
            children.shuffle()
        }

        override fun toString(): String {
            return "SortFileSystem(random){${this@randomOrder}}"
        }
    }
}
