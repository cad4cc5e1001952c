/*
 * Runs the wrappers a stream stacks over a file system (chroot, sorting, filters, union and retry)
 * over temporary local folders. folder() writes each file with its own relative path as content
 * and returns a file system rooted at that folder, so reads and names can be checked directly.
 * Flaky counts its listing calls and fails the first ones, which lets the retry test check exactly
 * how many attempts were made.
 */
package sk.quabevan.photoframe.fs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sk.quabevan.photoframe.fs.IFileSystem.IFile
import sk.quabevan.photoframe.util.Observable
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/**
 * The wrappers a stream stacks over a file system, run over a local folder.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FileSystemsTest {
    @get:Rule val tmp = TemporaryFolder()

    /** A local folder as a file system rooted at it. */
    private fun folder(name: String, vararg files: String): IFileSystem {
        val dir = tmp.newFolder(name)
        // Each file holds its relative path, so a read can be checked against its name; missing
        // parent folders are created first.
        files.forEach { File(dir, it).apply { parentFile.mkdirs() }.writeText(it) }
        // chroot makes absolute names start at the folder's own name, as in "photos/Sub/c.jpg".
        return LocalFileSystem().chroot(IFile(dir.absolutePath, true, name, null))
    }

    /**
     * lazy, because property initialisers run before the TemporaryFolder rule creates its root.
     */
    private val photos by lazy { folder("photos", "b.JPG", "a.png", "notes.txt", ".hidden/x.jpg", "skipme/y.jpg", "Sub/c.jpg") }

    /**
     * The names of dir's direct entries, or of the root's when dir is null.
     */
    private fun IFileSystem.names(dir: IFile? = null) = list(dir) {}.map { it.name }

    @Test
    fun chrootListsTheFolderAndSortOrdersIt() {
        // Folders come first, then names ignoring case, so ".hidden" sorts before "skipme" and
        // "Sub".
        val sorted = SortFileSystem(photos, SortFileSystem.DIRS_FIRST.then(SortFileSystem.FILE_NAME_IGNORE_CASE))
        assertEquals(listOf(".hidden", "skipme", "Sub", "a.png", "b.JPG", "notes.txt"), sorted.names())
        // listAllFiles also reaches files inside subfolders.
        val c = sorted.listAllFiles().single { it.name == "c.jpg" }
        assertEquals("photos/Sub/c.jpg", c.absoluteFileName)
        // The content read back equals the file's relative path.
        assertEquals("Sub/c.jpg", sorted.read(c, tmp.root).localCache.readText())
    }

    @Test
    fun filtersDropHiddenMaskedDirsAndNonImages() {
        // noHidden drops .hidden, "skip*" drops skipme and imagesOnly drops notes.txt, while b.JPG
        // passes despite its upper-case extension.
        val fs = photos.noHidden().filterOut(setOf("skip*")).imagesOnly(ImageTypeSet.BASIC)
        assertEquals(setOf("a.png", "b.JPG", "c.jpg"), fs.listAllFiles().map { it.name }.toSet())
        val txt = photos.list(null) {}.single { it.name == "notes.txt" }
        // Reading a file that the filters removed throws FileNotFoundException.
        assertThrows(FileNotFoundException::class.java) { fs.read(txt, tmp.root) }
    }

    @Test
    fun unionJoinsRootsAndFindsDirsInAnyDelegate() {
        val union = UnionFileSystem.of(listOf(folder("a", "a1.jpg", "shared/s.jpg"), folder("b", "b1.jpg")))
        // The order of the first two entries is not asserted, so they are sorted before comparing;
        // b's entry follows a's.
        assertEquals(listOf("a1.jpg", "shared", "b1.jpg"), union.names().let { it.take(2).sorted() + it.drop(2) })
        val shared = union.list(null) {}.single { it.name == "shared" }
        assertEquals(listOf("s.jpg"), union.names(shared))
        // The test expects IllegalArgumentException when this union pairs a local folder with a
        // remote wrapper over it.
        assertThrows(IllegalArgumentException::class.java) { UnionFileSystem.of(listOf(photos, Flaky(photos, 0))) }
    }

    /** A remote file system whose first [failures] listings fail with [error]. */
    private class Flaky(private val fs: IFileSystem, val failures: Int, val error: IOException = IOException("offline")) : IFileSystem by fs {
        /**
         * Counts every list call, whether it fails or not.
         */
        var calls = 0
        override val isRemote = true
        /**
         * The pre-increment means that with failures = 2, calls 1 and 2 throw and call 3
         * delegates.
         */
        override fun list(directory: IFile?, intermediateResults: (List<IFile>) -> Unit): List<IFile> =
            if (++calls <= failures) throw error else fs.list(directory, intermediateResults)
    }

    /**
     * The test below expects three list calls in all for a listing that keeps failing.
     */
    private fun retry(fs: IFileSystem) = RetryFileSystem(fs, 3, 1, 2, Observable(true))

    @Test
    fun retryRetriesIOErrorsButNotMissingFiles() {
        val twice = Flaky(photos, 2)
        // Two failures and then success: the six entries at the root of photos.
        assertEquals(6, retry(twice).names().size)
        assertEquals(3, twice.calls)

        val always = Flaky(photos, 5)
        assertThrows(IOException::class.java) { retry(always).names() }
        // Five failures outlast the attempts, so the last IOException propagates after three
        // calls.
        assertEquals(3, always.calls)

        val missing = Flaky(photos, 5, FileNotFoundException("gone"))
        assertThrows(FileNotFoundException::class.java) { retry(missing).names() }
        // FileNotFoundException is not retried, so a single call is made.
        assertEquals(1, missing.calls)

        // photos is not remote, and wrapping it throws.
        assertThrows(IllegalArgumentException::class.java) { retry(photos) }
    }
}
