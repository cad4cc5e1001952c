// Stand-in for mega_java (com.github.ale46.mega_java), which no registry serves: it logs in, lists the account's files
// and downloads over a plain JSON route of the Mega replacement server (stubs/.../standin/mega); Mega's own ciphered
// protocol is not rebuilt.
package com.github.ale46.mega_java;

import android.util.Base64;

public class MegaCrypt {
    /** Each element as a 32-bit big-endian word, then URL-safe base64 without padding. */
    public static String a32_to_base64(long[] a32) {
        byte[] bytes = new byte[a32.length * 4];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (a32[i / 4] >>> (24 - 8 * (i % 4)));
        }
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
