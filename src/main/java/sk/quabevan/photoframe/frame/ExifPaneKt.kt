/*
 * Anko DSL builder that adds an ExifPane to a parent view and configures it.
 */
package sk.quabevan.photoframe.frame

import android.view.ViewManager

import org.jetbrains.anko.custom.ankoView

inline fun ViewManager.exifPane(block: ExifPane.() -> Unit = {}): ExifPane = ankoView({ ExifPane(it) }, theme = 0) { block() }
