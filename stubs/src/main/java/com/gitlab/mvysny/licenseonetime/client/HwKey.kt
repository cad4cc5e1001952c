// Stand-in for the licence client's hardware key: a stable key of this device (a SHA-256 digest of
// what AndroidHwidAlgorithm reads) and its text form. It verifies nothing.
package com.gitlab.mvysny.licenseonetime.client

import java.security.MessageDigest

class HwKey private constructor(private val digest: ByteArray) {
    /** Text form to show and e-mail: 20 upper-case hex digits in groups of four, e.g. `1A2B-3C4D-5E6F-7081-92A3`. */
    fun toExternal(): String =
        digest.take(10).joinToString("") { "%02X".format(it) }.chunked(4).joinToString("-")

    override fun toString(): String = toExternal()

    companion object {
        /** This device's key; the same on every call. */
        fun calculateHwkey(): HwKey =
            HwKey(MessageDigest.getInstance("SHA-256").digest(AndroidHwidAlgorithm.hwid().toByteArray(Charsets.UTF_8)))
    }
}
