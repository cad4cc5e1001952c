/*
 * An IOException signalling that an image could not be decoded.
 */
package sk.quabevan.photoframe.fsimpl.cache

import java.io.IOException

class CorruptedImageException(msg: String) : IOException(msg)
