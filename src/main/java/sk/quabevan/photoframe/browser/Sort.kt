/*
 * Sort orders offered while browsing, each with a white icon, a black icon and a caption. Every
 * order puts directories first, then ranks entries by file name or by creation date, and the date
 * orders break ties by name. sort() either applies the comparator to a list or wraps a file system
 * in a SortFileSystem with the same comparator.
 */
package sk.quabevan.photoframe.browser

import sk.quabevan.photoframe.R
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.fs.SortFileSystem

enum class Sort(
		val iconWhite: Int,
		val iconBlack: Int,
		val caption: String
) {
	FileNameAZ(
			iconWhite = R.drawable.ic_sort_by_alpha_az_white_24dp,
			iconBlack = R.drawable.ic_sort_by_alpha_az_black_24dp,
			caption = "Sort by file name, A -> Z"
	) {
		override val ordering: Comparator<IFileSystem.IFile>
			get() = SortFileSystem.DIRS_FIRST.then(SortFileSystem.FILE_NAME_IGNORE_CASE)
	},
	FileNameZA(
			iconWhite = R.drawable.ic_sort_by_alpha_za_white_24dp,
			iconBlack = R.drawable.ic_sort_by_alpha_za_black_24dp,
			caption = "Sort by file name, Z -> A"
	) {
		override val ordering: Comparator<IFileSystem.IFile>
			get() = SortFileSystem.DIRS_FIRST.thenDescending(SortFileSystem.FILE_NAME_IGNORE_CASE)
	},
	NewestFirst(
			iconWhite = R.drawable.ic_access_time_from_newest_white_24dp,
			iconBlack = R.drawable.ic_access_time_from_newest_black_24dp,
			caption = "Sort by date created, newest first"
	) {
		// Both the date and the name comparators are reversed, so files with equal dates run Z to
		// A.
		override val ordering: Comparator<IFileSystem.IFile>
			get() = SortFileSystem.DIRS_FIRST.thenDescending(SortFileSystem.DATE_CREATED_OLDEST_FIRST).thenDescending(SortFileSystem.FILE_NAME_IGNORE_CASE)

	},
	OldestFirst(
			iconWhite = R.drawable.ic_access_time_from_oldest_white_24dp,
			iconBlack = R.drawable.ic_access_time_from_oldest_black_24dp,
			caption = "Sort by date created, oldest first"
	) {
		override val ordering: Comparator<IFileSystem.IFile>
			get() = SortFileSystem.DIRS_FIRST.then(SortFileSystem.DATE_CREATED_OLDEST_FIRST).then(SortFileSystem.FILE_NAME_IGNORE_CASE)
	};

	/**
	 * Protected, so callers reach the comparator only through sort().
	 */
	protected abstract val ordering: Comparator<IFileSystem.IFile>

	/**
	 * sortedWith returns a new list and leaves the input list unchanged.
	 */
	fun sort(list: List<IFileSystem.IFile>): List<IFileSystem.IFile> {
		return list.sortedWith(ordering)
	}

	fun sort(delegate: IFileSystem): SortFileSystem {
		return SortFileSystem(delegate, ordering)
	}
}
