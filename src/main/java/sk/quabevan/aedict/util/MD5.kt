/*
 * Wraps a 16-byte MD5 checksum as a value that compares by content. It travels as raw bytes
 * through writeTo and readFrom, or as a Box entry under "md5" through box and unbox. The
 * ByteArray.md5 extension computes the digest, and toHex and hexStringToByteArray convert between
 * bytes and lower-case hex text.
 */
package sk.quabevan.aedict.util

import java.io.DataInput
import java.io.DataOutput
import java.io.Serializable
import java.security.MessageDigest
import java.util.Arrays

import sk.quabevan.aedict.util.typedmap.Box

class MD5(private val checksum: ByteArray) : Serializable, Writable, Boxable {
    init {
        // Digest, readFrom and unbox all end in this constructor, so a wrong length fails here.
        require(checksum.size == MD5_LEN) { "Parameter checksum: invalid value ${checksum.size}: expected $MD5_LEN bytes" }
    }

    override fun toString(): String {
        return toHexString()
    }

    fun toHexString(): String {
        // The empty separator gives 32 hex characters with no colons, unlike the default of toHex.
        return checksum.toHex("")
    }

    override fun writeTo(out: DataOutput) {
        out.write(checksum)
    }

    override fun box(): Box {
        return Box().putByteArray("md5", checksum) as Box
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as MD5

        return checksum.contentEquals(other.checksum)
    }

    override fun hashCode(): Int {
        return checksum.contentHashCode()
    }

    companion object : Readable<MD5>, Unboxable<MD5> {
        private const val MD5_LEN = 16
        val EMPTY = MD5(ByteArray(MD5_LEN))

        @JvmStatic
        override fun readFrom(di: DataInput): MD5 {
            val checksum = ByteArray(MD5_LEN)
            // readFully fills all 16 bytes or throws, so a truncated stream never yields a short
            // checksum.
            di.readFully(checksum)
            return MD5(checksum)
        }

        @JvmStatic
        override fun unbox(box: Box): MD5 {
            return MD5(box.get("md5").byteArray().get())
        }
    }
}

val ByteArray.md5: MD5
    get() {
        return MD5(MessageDigest.getInstance("MD5").digest(this))
    }

fun ByteArray.toHex(separator: String = ":"): String {
    // Each byte becomes two digits, high nibble first; the masks drop sign extension, so byte -1
    // becomes "ff".
    return joinToString(separator) { bb ->
        HEX_DIGITS[(bb.toInt() and 0xF0) ushr 4].toString() + HEX_DIGITS[bb.toInt() and 0xF]
    }
}
private val HEX_DIGITS = "0123456789abcdef".toCharArray()

fun String.hexStringToByteArray() : ByteArray {
    // Expects an even length, because for an odd length the last step reads one character past the
    // end.
    val result = ByteArray(length / 2)
    for (i in 0 until length step 2) {
        val highNibble = Character.digit(this[i], 16)
        val lowNibble = Character.digit(this[i + 1], 16)

        // For "a5", high 10 and low 5 give (10 shl 4) or 5 = 165, stored as byte -91, and i shr 1
        // puts each character pair into one output byte.
        val octet = highNibble.shl(4).or(lowNibble)
        result[i.shr(1)] = octet.toByte()
    }

    return result
}
