/*
 * Pairs each supported text style with its Typeface style constant.
 */
package sk.quabevan.photoframe.util.android

import android.graphics.Typeface

enum class TextStyle(val style: Int) {
  Bold(Typeface.BOLD),
  Italic(Typeface.ITALIC);
}
