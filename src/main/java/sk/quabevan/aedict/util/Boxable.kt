package sk.quabevan.aedict.util

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream

import net.iharder.Base64

import sk.quabevan.aedict.util.typedmap.Box

/**
 * Stores its state in a [Box]. Every implementation also has a public static unbox(Box), which
 * [Boxables.read] calls.
 */
interface Boxable {
    fun box(): Box
}

interface Unboxable<T> {
    fun unbox(box: Box): T

    /**
     * Reads a box written by [boxToStream]; the stream is left open.
     */
    fun unboxFromStream(stream: InputStream): T =
            unbox(Box.readFrom(DataInputStream(if (stream is BufferedInputStream) stream else BufferedInputStream(stream))))
}

/**
 * Writes the box to the stream and flushes it; the stream is left open.
 */
fun Boxable.boxToStream(out: OutputStream) = Boxables.write(this, out)

/**
 * Base64 of the boxed bytes, gzipped first if [gzip] is set.
 */
fun boxToString(b: Boxable, gzip: Boolean): String =
        Base64.encodeBytes(Boxables.write(b), if (gzip) Base64.GZIP else Base64.NO_OPTIONS)
