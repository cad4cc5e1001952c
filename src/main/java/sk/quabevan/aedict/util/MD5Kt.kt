@file:JvmName("MD5Kt")

package sk.quabevan.aedict.util

import java.security.MessageDigest

val ByteArray.md5: MD5
    get() {
        return MD5(MessageDigest.getInstance("MD5").digest(this))
    }

fun ByteArray.toHex(separator: String = ":"): String {
    return joinToString(separator) { bb ->
        HEX_DIGITS[(bb.toInt() and 0xF0) ushr 4].toString() + HEX_DIGITS[bb.toInt() and 0xF]
    }
}
private val HEX_DIGITS = "0123456789abcdef".toCharArray()

fun String.hexStringToByteArray() : ByteArray {
    // Expects an even number of hex digits; with an odd length, this[i + 1] goes past the end.
    val result = ByteArray(length / 2)
    for (i in 0 until length step 2) {
        val firstIndex = Character.digit(this[i], 16)
        val secondIndex = Character.digit(this[i + 1], 16)

        val octet = firstIndex.shl(4).or(secondIndex)
        result[i.shr(1)] = octet.toByte()
    }

    return result
}
