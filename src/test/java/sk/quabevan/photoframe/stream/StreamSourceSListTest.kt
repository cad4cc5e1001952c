/*
 * Tests saving and loading the stream list through the app's files. The first test saves a gallery
 * with two nested roots, a Samba stream with credentials and a root, and an ownCloud stream with a
 * token. It checks that the loaded list equals the saved one and that the roots keep their full
 * path, modification time and tag. The second writes unreadable bytes to streamsources.dat. It
 * checks that loading falls back to the gallery alone and leaves the file untouched.
 */
package sk.quabevan.photoframe.stream

import android.app.Application
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.fs.IFileSystem.IFile

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StreamSourceSListTest {
    @Test
    fun savedStreamListLoadsBackEqualWithItsRoots() {
        val context = RuntimeEnvironment.getApplication()
        val dcim = IFile("dcim-id", true, "DCIM", null, null, -1, 1000L, "storage/emulated/0")
        val camera = IFile("camera-id", true, "Camera", dcim, "etag", -1, 2000L, null)
        // setOf keeps insertion order, which the later list comparisons depend on: camera first,
        // then DCIM.
        val gallery = StreamSource.gallery().also { it.rootFiles = setOf(StreamSource.Root(camera), StreamSource.Root(dcim)) }
        val nas = StreamSource.create("NAS", StreamSource.Type.Samba).also {
            it.url = "smb://nas/photos"; it.username = "joe"; it.password = "secret"
            it.rootFiles = setOf(StreamSource.Root(IFile("smb://nas/photos/2024/", true, "2024", null, null, -1, -1, null)))
        }
        val owncloud = StreamSource.create(null, StreamSource.Type.OwnCloud).also { it.url = "https://cloud.example.com"; it.token = "t" }
        val list = StreamSource.SList(listOf(gallery, nas, owncloud))

        list.save(context)
        val loaded = StreamSource.SList.load(context)

        assertEquals(list.sources, loaded.sources)
        val roots = loaded.sources[0].rootFiles.map { it.root }
        // A root's absolute name joins its parents' names under the top one's prefix. Camera under
        // DCIM under storage/emulated/0 gives storage/emulated/0/DCIM/Camera.
        assertEquals(listOf("storage/emulated/0/DCIM/Camera", "storage/emulated/0/DCIM"), roots.map { it.absoluteFileName })
        assertEquals(listOf(2000L, 1000L), roots.map { it.lastModified })
        assertEquals("etag", roots[0].tag)
    }

    @Test
    @Config(application = App::class) // which tells the user of the failure
    fun aStreamListThatCannotBeReadIsNotOverwritten() {
        val context = RuntimeEnvironment.getApplication()
        // Mode 0 is MODE_PRIVATE. The three bytes are not a readable stream list.
        context.openFileOutput("streamsources.dat", 0).use { it.write(byteArrayOf(1, 2, 3)) }
        assertEquals(listOf(StreamSource.Type.Gallery), StreamSource.SList.load(context).sources.map { it.type })
        // The unreadable file still holds its exact bytes after the load, so the fallback list was
        // not saved over it.
        assertArrayEquals(byteArrayOf(1, 2, 3), context.openFileInput("streamsources.dat").use { it.readBytes() })
    }
}
