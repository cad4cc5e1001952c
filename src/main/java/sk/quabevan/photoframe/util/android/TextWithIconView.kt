/*
 * Lays out a row with a 32dp icon followed by a label, both vertically centred in a horizontal
 * LinearLayout. init builds the two children through Anko's imageView and textView builders, which
 * add them to this layout, and keeps references so setTextWithIcon can refill the row later.
 */
package sk.quabevan.photoframe.util.android

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

internal class TextWithIconView(ctx: Context):
    _LinearLayout(ctx) {
  val icon: ImageView
  val text: TextView

  init {
    orientation = HORIZONTAL
    layoutParams = AbsListView.LayoutParams(matchParent, wrapContent)
    padding = dip(8)
    icon = imageView {
      scaleType = ImageView.ScaleType.CENTER_INSIDE
      layoutParams = LinearLayout.LayoutParams(dip(32), dip(32)).apply {
        setMargins(dip(4), 0, dip(16), 0)
        gravity = Gravity.CENTER_VERTICAL
      }
    }
    text = textView {
      textSize = 17f
      textColor = Color.BLACK
      layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent).apply {
        gravity = Gravity.CENTER_VERTICAL
      }
    }
  }

  fun setTextWithIcon(text: String?, icon: Int) {
    this.icon.setImageResource(icon)
    // A null text clears the label instead of keeping whatever text was shown before.
    this.text.text = text ?: ""
  }

}
