/*
 * An IOException subtype, so any caller catching IOException also catches a stop.
 */
package sk.quabevan.photoframe.stream

import java.io.IOException

class ThrowOnStopIteratorException(msg: String) : IOException(msg)
