// Stand-in for the HEIF reader used below API 28 (an HEVC-based decoder): it reports that it can't start,
// so the app turns its HEIF support off there; from API 28 on the app decodes HEIF natively.
package jp.yohhoy.heifreader;

import android.content.Context;
import android.graphics.Bitmap;

public final class HeifReader {
    private HeifReader() {
    }

    /** Always false: this stand-in has no HEVC decoder. */
    public static boolean initialize(Context context) {
        return false;
    }

    /** Not reached while {@link #initialize} fails; throws if it is. */
    public static Bitmap decodeFile(String path) {
        throw new UnsupportedOperationException("No HEIF decoder: " + path);
    }
}
