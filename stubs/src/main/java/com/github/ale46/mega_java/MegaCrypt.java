// Stand-in for mega_java (com.github.ale46.mega_java), which no registry serves. The mega.nz server cannot
// be had here: login fails with an IOException, so no file is ever listed or downloaded.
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
