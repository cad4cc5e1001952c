/*
 * Builds a RecyclerView holder whose item view is itself a TextView. create styles it as a
 * 48dp-tall, padded, vertically centred single-line row that ellipsizes at the end and can take
 * focus, then applies borderlessButton before wrapping it.
 */
package sk.quabevan.photoframe.util.android

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.jetbrains.anko.dip
import org.jetbrains.anko.gray
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor

class TextViewHolder(itemView: View):
    RecyclerView.ViewHolder(itemView) {
  /**
   * The cast throws ClassCastException unless the holder wraps a TextView, as create ensures.
   */
  val textView = itemView as TextView
  companion object {
    fun create(ctx: Context): TextViewHolder {
      val tv = TextView(ctx).apply {
        layoutParams = ViewGroup.LayoutParams(matchParent, dip(48))
        textSize = 16f
        textColor = 0.gray.opaque
        horizontalPadding = dip(8)
        singleLine = true
        ellipsize = TextUtils.TruncateAt.END
        gravity = Gravity.CENTER_VERTICAL
        isFocusable = true
      }
      tv.borderlessButton()
      return TextViewHolder(tv)
    }
  }

}
