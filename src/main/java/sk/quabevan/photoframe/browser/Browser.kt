/*
 * Contract for a file browser; a false result from goUp() lets the caller fall back to default
 * Back handling.
 */
package sk.quabevan.photoframe.browser

import sk.quabevan.photoframe.fs.IFileSystem

interface Browser {

	interface Listener {
		fun onRootAdded()
		fun onBrowserClose()
	}

	val currentDir: IFileSystem.IFile?

	var listener: Listener?

	fun goUp():Boolean
}
