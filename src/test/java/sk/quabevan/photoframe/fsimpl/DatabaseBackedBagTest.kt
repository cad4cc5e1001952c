/*
 * Checks that each DatabaseBackedBag gets its own SQLite table in CrawlerDB: making a bag adds one
 * table, and polling hands back the items that were put. Close drops the table, and after that
 * poll returns null.
 */
package sk.quabevan.photoframe.fsimpl

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sk.quabevan.photoframe.fs.IFileSystem.IFile

@RunWith(RobolectricTestRunner::class)
class DatabaseBackedBagTest {
    /**
     * Counts the tables in sqlite_master, so the test can see a table being created and dropped.
     */
    private fun tables() = CrawlerDB.dbhelper.readableDatabase
        .rawQuery("select count(*) from sqlite_master where type='table'", null).use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun putFilesArePolledBackOnceAndCloseDropsTheTable() {
        val dir = IFile("d", true, "dir", null, absolutePath = "sdcard")
        val files = (1..3).map { IFile("id$it", false, "f$it.jpg", dir, size = 10L * it, lastModified = 5L) }
        val before = tables()
        val bag = DatabaseBackedBag(IFile::class.java)
        assertEquals(before + 1, tables())
        assertTrue(bag.isEmpty())
        files.forEach(bag::put)
        // Polls until the first null, and the sets make the comparison independent of order.
        val polled = generateSequence { bag.poll() }.toList()
        assertEquals(files.map { "${it.absoluteFileName} ${it.size}" }.toSet(), polled.map { "${it.absoluteFileName} ${it.size}" }.toSet())
        assertTrue(bag.isEmpty())
        // Leaves one row behind, so close must drop a table that is not empty.
        bag.put(files[0])
        bag.close()
        assertEquals(before, tables())
        assertNull(bag.poll())
    }
}
