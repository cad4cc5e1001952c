package sk.quabevan.photoframe.fsimpl.cache

import java.io.Serializable

/**
 * Filter na obrazok urceny k cachovaniu
 */
interface ImageMetaFilter : Serializable {
    /**
     * Returning false makes a loader report FilteredOut instead of Success.
     */
    fun accept(imageMeta: ImageMeta): Boolean

    companion object {
        /**
         * Objekt povolujuci kazdy kandidatsky subor
         */
        val ANY = object : ImageMetaFilter {
            override fun accept(imageMeta: ImageMeta): Boolean {
                return true
            }
        }
    }
}
