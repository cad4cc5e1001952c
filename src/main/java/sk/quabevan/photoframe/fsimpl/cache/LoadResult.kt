package sk.quabevan.photoframe.fsimpl.cache

import android.graphics.Bitmap

/**
 * Keeps a file that could not be decoded apart from one the filter rejected.
 */
sealed class LoadResult {
    /**
     * Subor nemohol byt nahraty
     */
    object CantLoad : LoadResult()

    /**
     * Subor bol uspesne nahraty, ale bol vyradeny filtrom
     */
    object FilteredOut : LoadResult()

    /**
     * Subor bol uspesne nahraty
     */
    class Success(val bitmap: Bitmap) : LoadResult()
}
