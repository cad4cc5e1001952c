package sk.quabevan.photoframe.util.android

import android.content.Context
import org.jetbrains.anko._FrameLayout

open class SquareFrameLayout(context: Context) : _FrameLayout(context) {
  // uses the width spec for the height too, keeping the layout square
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // The height spec is ignored, so the parent's height constraint has no effect.
    super.onMeasure(widthMeasureSpec, widthMeasureSpec)
  }
}
