/*
 * Names three effects for showing a photo; the enum carries no data or behavior.
 */
package sk.quabevan.photoframe

enum class PhotoShowEffect {
    Static,
    KenBurns,
    Panorama
}
