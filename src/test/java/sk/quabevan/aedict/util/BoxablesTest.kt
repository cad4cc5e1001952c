/*
 * Tests the binary serialization around Box, Boxables and Writables. It covers round trips of
 * every value kind, and reads and writes through byte arrays, streams, plain files and gzipped
 * files. It covers failures on missing files, truncated or corrupt bytes, and a disk that fills up
 * during a write. Further tests keep null apart from empty, read data written with a larger enum
 * into a smaller one, and use typed-map delegates backed by a Box.
 */
package sk.quabevan.aedict.util

import android.app.Application
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.Files
import java.util.EnumMap
import java.util.EnumSet
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sk.quabevan.aedict.util.typedmap.Box
import sk.quabevan.aedict.util.typedmap.default
import sk.quabevan.aedict.util.typedmap.getValue
import sk.quabevan.aedict.util.typedmap.setValue

// Robolectric, because the serialization logs through android.util.Log
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BoxablesTest {
    /**
     * Color is written and read back as OldColor, and constants are expected to match by position,
     * so BLUE, the third constant, has no counterpart.
     */
    enum class Color { RED, GREEN, BLUE }
    // an older version of Color, which lacks BLUE
    enum class OldColor { RED, GREEN }

    /**
     * Item nests through child and children, so the round trips cover boxables inside boxables and
     * lists of them. Being a data class, it compares all four fields in assertEquals.
     */
    data class Item(val name: String, val child: Item? = null, val children: List<Item> = emptyList(), val colors: EnumSet<Color> = EnumSet.noneOf(Color::class.java)) : Boxable {
        override fun box(): Box = Box().putString("name", name).putBoxable("child", child)
            .putListOfBoxables("children", children).putEnumSet("colors", colors)

        companion object : Unboxable<Item> {
            // unbox reads back the keys that box writes. Only child goes through orNull, so it may
            // be absent, while the other keys are read with get.
            @JvmStatic
            override fun unbox(box: Box) = Item(box["name"].string().get(), box["child"].boxable(Item::class.java).orNull(),
                box["children"].boxables(Item::class.java).get(), box["colors"].enumSet(Color::class.java).get())
        }
    }

    /**
     * The sample mixes a null grandchild, an empty list, a single color, all colors and no colors.
     */
    private val item = Item("root", Item("child", colors = EnumSet.of(Color.BLUE)),
        listOf(Item("a"), Item("b", Item("b1"), colors = EnumSet.allOf(Color::class.java))), EnumSet.of(Color.RED, Color.BLUE))

    @Test
    fun boxKeepsEveryValueKindThroughItsStream() {
        val uuid = UUID.randomUUID()
        // "gone" is put first with a value and then with null, and "none" is put as a null
        // boxable. The assertion below expects neither key to exist, so a null put leaves no
        // entry, even over an earlier value.
        val box = Box().putString("s", "žluťoučký 日本").putInt("i", -7).putShort("sh", 300).putByte("b", -2)
            .putFloat("f", 1.5f).putBoolean("z", true).putLong("l", Long.MIN_VALUE).putUUID("u", uuid)
            .putByteArray("bytes", byteArrayOf(1, 2, 3)).putBooleanArray("bools", booleanArrayOf(true, false, false))
            .putEnum("e", Color.BLUE).putListOfBasics("list", listOf("x", "y")).putMapOfBasics("map", mapOf("k" to 1L, "n" to true))
            .putEnumMapOfBasics("emap", EnumMap(mapOf(Color.GREEN to "g"))).putBoxable("item", item)
            .putString("gone", "x").putString("gone", null).putBoxable("none", null)
        val read = Writables.read(Box::class.java, Writables.write(box))
        assertEquals(box, read)
        assertEquals(uuid, read["u"].uuid().get())
        assertArrayEquals(booleanArrayOf(true, false, false), read["bools"].booleanArray().get())
        assertEquals(Color.BLUE, read["e"].enumValue(Color::class.java).get())
        assertEquals(mapOf(Color.GREEN to "g"), read["emap"].enumMapOfBasics<Color, String>(Color::class.java).get())
        assertEquals(item, read["item"].boxable(Item::class.java).get())
        assertFalse(read.contains("gone") || read.contains("none"))
    }

    @Test
    fun boxablesRoundTripThroughBytesStreamsAndFiles() {
        // Round trips through a byte array, then through a stream. MD5 goes through testclone,
        // which compares by value.
        assertEquals(item, Boxables.read(Item::class.java, Boxables.write(item)))
        assertEquals(item, Item.unboxFromStream(ByteArrayOutputStream().also { item.boxToStream(it) }.toByteArray().inputStream()))
        assertEquals(MD5(ByteArray(16) { it.toByte() }), Boxables.testclone(MD5(ByteArray(16) { it.toByte() })))
        val dir = Files.createTempDirectory("box").toFile()
        val file = File(dir, "item.dat")
        // The second write replaces the first. The listing below then shows that only item.dat
        // remains, with no temporary file beside it.
        Boxables.write(Item("old"), file)
        Boxables.write(item, file)
        assertEquals(item, Boxables.read(Item::class.java, file))
        Boxables.writeGzipped(item, file)
        assertEquals(item, Boxables.readGZipped(Item::class.java, file))
        assertEquals(listOf("item.dat"), dir.list()!!.toList())
        dir.deleteRecursively()
    }

    @Test
    fun gzippedWriteThatCannotBeFinishedFailsAndKeepsTheOldFile() {
        val dir = Files.createTempDirectory("box").toFile()
        val file = File(dir, "item.dat")
        Boxables.writeGzipped(item, file)
        val size = file.length()
        // The smaller Item("old") is written last, so the file holds known old content. The
        // following write of the full item needs the larger size measured above.
        Boxables.writeGzipped(Item("old"), file)
        // the disk is full when the gzip trailer is written on close: a file may not grow past all but its last byte
        fileSizeLimit("${size - 1}:")
        // The write must fail with an IOException instead of leaving a shortened gzip. The file
        // must still decode as Item("old"), and no stray file may remain.
        try {
            Boxables.writeGzipped(item, file)
            fail()
        } catch (e: IOException) {
        } finally {
            fileSizeLimit("unlimited:")
        }
        assertEquals(Item("old"), Boxables.readGZipped(Item::class.java, file))
        assertEquals(listOf("item.dat"), dir.list()!!.toList())
        dir.deleteRecursively()
    }

    /**
     * Runs the external prlimit tool on this process. "N:" sets only the soft file size limit, and
     * "unlimited:" lifts it again. Exit code 0 is asserted so that a missing tool fails the test.
     */
    private fun fileSizeLimit(soft: String) =
        assertEquals(0, ProcessBuilder("prlimit", "--pid", "${ProcessHandle.current().pid()}", "--fsize=$soft").inheritIO().start().waitFor())

    @Test
    fun writablesKeepNullsApartFromEmpties() {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use {
            // Writes null, empty and filled values in sequence. The reads below must tell each
            // null from its empty counterpart.
            Writables.writeListOfStrings(null, it); Writables.writeListOfStrings(listOf(), it); Writables.writeListOfStrings(listOf("a", "b"), it)
            Writables.writeEnumSet<Color>(null, it); Writables.writeEnumSet(EnumSet.of(Color.GREEN, Color.BLUE), it)
            Writables.writeNullableUTF(null, it); Writables.writeNullableUTF("", it)
            Writables.writeListOfWritables(listOf(MD5.EMPTY, byteArrayOf(1).md5), it)
        }
        DataInputStream(ByteArrayInputStream(bytes.toByteArray())).use {
            assertNull(Writables.readListOfStrings(it))
            assertEquals(listOf<String>(), Writables.readListOfStrings(it))
            assertEquals(listOf("a", "b"), Writables.readListOfStrings(it))
            assertNull(Writables.readEnumSet(Color::class.java, it))
            assertEquals(EnumSet.of(Color.GREEN, Color.BLUE), Writables.readEnumSet(Color::class.java, it))
            assertNull(Writables.readNullableUTF(it))
            assertEquals("", Writables.readNullableUTF(it))
            assertEquals(listOf(MD5.EMPTY, byteArrayOf(1).md5), Writables.readListOfWritables(MD5::class.java, it))
            // -1 shows that each reader used exactly the bytes its writer produced.
            assertEquals(-1, it.read())
        }
    }

    @Test
    fun missingFileTruncatedOrCorruptStreamFailsWithIOException() {
        try {
            Boxables.read(Item::class.java, File("/nonexistent/item.dat"))
            fail()
        } catch (e: FileNotFoundException) {
        }
        val bytes = Boxables.write(item)
        // Every strict prefix, including the empty one, must fail with an IOException instead of
        // being read as a shorter valid value.
        for (length in bytes.indices) {
            try {
                Boxables.read(Item::class.java, bytes.copyOf(length))
                fail("read a stream truncated to $length bytes")
            } catch (e: IOException) {
            }
        }
        // the first value's type code follows the entry count (4 bytes) and the key "name" (2 + 4 bytes)
        bytes[10] = 99
        // The type code 99 is expected to be rejected with an IOException.
        try {
            Boxables.read(Item::class.java, bytes)
            fail()
        } catch (e: IOException) {
        }
    }

    /**
     * Both properties delegate to the Box through default, which supplies the value used while the
     * key is unset.
     */
    class Settings(box: Box) {
        var delay: Int by box.default(5)
        var color: Color by box.default(Color.GREEN)
    }

    @Test
    fun ordinalsThatAnOlderEnumLacksAreSkipped() {
        // Cloning writes and reads the Box, so the enum really crosses the stream. BLUE then reads
        // as null through orNull instead of throwing.
        val box = Writables.clone(Box().putEnum("e", Color.BLUE))
        assertNull(box["e"].enumValue(OldColor::class.java).orNull())
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { Writables.writeEnumSet(EnumSet.of(Color.GREEN, Color.BLUE), it) }
        // The set written as GREEN and BLUE reads back as just GREEN, since OldColor lacks BLUE.
        assertEquals(EnumSet.of(OldColor.GREEN), Writables.readEnumSet(OldColor::class.java, DataInputStream(ByteArrayInputStream(bytes.toByteArray()))))
    }

    @Test
    fun typedMapDelegatesFallBackToTheDefaultUntilWritten() {
        val box = Box()
        val settings = Settings(box)
        assertEquals(5, settings.delay)
        assertEquals(Color.GREEN, settings.color)
        settings.delay = 7
        settings.color = Color.BLUE
        // The written values are stored in the Box itself, so they survive a clone and a new
        // Settings over it.
        assertEquals(7, Settings(Writables.clone(box)).delay)
        assertEquals(Color.BLUE, Settings(Writables.clone(box)).color)
    }
}
