/*
 * Lists a directory from an IFileSystem on a LoaderEx background thread. Each list that fs.list
 * passes to its lambda is forwarded to callback on the UI thread, and the list that fs.list
 * returns becomes the loader's items. Cancellation is checked before listing, inside the lambda
 * and again on the UI thread.
 */
package sk.quabevan.photoframe.browser

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import sk.quabevan.aedict.util.LoaderEx
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.util.android.ui

internal class DirContentsLoader(
		private val fs: IFileSystem,
		private val directory: IFileSystem.IFile?,
		val callback: (List<IFileSystem.IFile>) -> Unit
) : LoaderEx.LoaderImpl<IFileSystem.IFile, Unit> {

	init {
		require(directory == null || directory.isDirectory) { "Parameter directory: invalid value $directory: must be a directory" }
	}

	override fun loadItemsInBackground(canceled: AtomicBoolean): LoaderEx.LoadableItems<IFileSystem.IFile, Unit> {
		if (canceled.get()) {
			throw CancellationException()
		}
		val files = fs.list(directory) { files ->
			if (canceled.get()) {
				throw CancellationException()
			}
			ui {
				// Checked again here because the load can be cancelled after the UI post was
				// queued.
				if (!canceled.get()) {
					callback(files)
				}
			}
		}
		return LoaderEx.LoadableItems(files)
	}

	override fun toString(): String {
		return "DirContentsLoader{$fs/$directory}"
	}
}
