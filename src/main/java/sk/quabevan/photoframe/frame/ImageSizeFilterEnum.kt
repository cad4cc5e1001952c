/*
 * Orientation filters over cached ImageMeta. AllImages accepts every image, while OnlyPortrait and
 * OnlyLandscape use the metadata's own orientation flags.
 */
package sk.quabevan.photoframe.frame

import sk.quabevan.photoframe.fsimpl.cache.ImageMeta
import sk.quabevan.photoframe.fsimpl.cache.ImageMetaFilter

enum class ImageSizeFilterEnum : ImageMetaFilter {
    AllImages {
        override fun accept(imageMeta: ImageMeta) = true
    },
    OnlyPortrait {
        override fun accept(imageMeta: ImageMeta) = imageMeta.isPortrait
    },
    OnlyLandscape {
        override fun accept(imageMeta: ImageMeta) = imageMeta.isLandscape
    }
}
