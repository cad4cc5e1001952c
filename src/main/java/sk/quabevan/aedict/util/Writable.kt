package sk.quabevan.aedict.util

import java.io.DataOutput
import java.io.IOException

/**
 * Writes itself to a stream. Every implementation also has a public static readFrom(DataInput),
 * which [Writables.read] calls.
 */
interface Writable {
    @Throws(IOException::class)
    fun writeTo(out: DataOutput)
}

fun Writable.writeToBytes(): ByteArray = Writables.write(this)
