/*
 * Builds an expandable card for one stream source: a header row with an icon switcher, a caption
 * and description area and an unlinked indicator, above a button bar that is shown or hidden by a
 * 300 ms height-and-fade animation. isExpanded reads the bar's visibility and drives expand or
 * collapse. expand measures the bar's natural height and grows it from zero, while collapse
 * shrinks it from its measured height and then sets it GONE. Both fade every leaf view inside the
 * bar, collected by a recursive walk. updateText fills the labels from a StreamSource and shows
 * the unlinked icon when its type reports it is not linked.
 */
package sk.quabevan.photoframe.stream

import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.jetbrains.anko.button
import org.jetbrains.anko.cardview.v7._CardView
import org.jetbrains.anko.imageSwitcher
import org.jetbrains.anko.imageView
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.R
import sk.quabevan.photoframe.util.android.borderlessButton
import sk.quabevan.photoframe.util.android.hint
import sk.quabevan.photoframe.util.android.horizontalLayout
import sk.quabevan.photoframe.util.android.imageButton2
import sk.quabevan.photoframe.util.android.isTV

/**
 * Adds a full-width view 1dp tall with an 8dp margin on every side, drawn in translucent black.
 */
fun ViewManager.materialDivider(): View = ankoView(::View, 0) {
    layoutParams = ViewGroup.MarginLayoutParams(matchParent, context.dip(1)).apply {
        margin = context.dip(8)
    }
    // black with 0x1f alpha
    backgroundColor = 0x1f000000
}

class StreamCardView(ctx: Context) : _CardView(ctx) {
    /**
     * All lateinit view fields are assigned while the init block builds the tree, so none may be
     * read before construction finishes.
     */
    private lateinit var text: TextView
    private lateinit var caption: TextView

    private lateinit var streamCaptionText: LinearLayout
    lateinit var icon: ImageSwitcher

    lateinit var buttonBar: LinearLayout

    /**
     * True exactly when the button bar is VISIBLE. During a collapse the bar stays VISIBLE until
     * the last frame, so reading this mid-collapse still gives true.
     */
    var isExpanded: Boolean
        get() = buttonBar.visibility == View.VISIBLE
        set(v) {
            // Skips the animation when nothing changes, for example when setting true on a bar
            // that is already visible.
            if (isExpanded == v) return

            if (v) {
                expand(buttonBar)
            } else {
                collapse(buttonBar)
            }
        }

    private fun expand(v: View) {
        // Measures the bar before it is shown, to learn the height the expansion should grow to.
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val targetHeight = v.measuredHeight

        // Starting at zero height while VISIBLE makes the first frame show nothing, and the
        // animation then grows it.
        v.layoutParams.height = 0
        v.visibility = View.VISIBLE
        val faddingViews = getFadeOutViews(v);

        val a = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                // The final frame restores WRAP_CONTENT so that later content changes can resize
                // the bar. Earlier frames scale the height linearly, so a 120 px target at 0.25
                // gives 30 px.
                v.layoutParams.height = if (interpolatedTime == 1f) ViewGroup.LayoutParams.WRAP_CONTENT
                else (targetHeight * interpolatedTime).toInt()
                v.requestLayout()
                // Children stay transparent for the first half, then fade in linearly; at 0.75 the
                // alpha is (0.75 - 0.5) / 0.5 = 0.5.
                val alpha = if (interpolatedTime < 0.5f) {
                    0f
                } else {
                    (interpolatedTime - 0.5f) / 0.5f
                }
                faddingViews.forEach { it.alpha = alpha }
            }

            // Returning true tells the animation framework that this animation changes the view's
            // bounds.
            override fun willChangeBounds(): Boolean {
                return true
            }
        }

        a.duration = 300;
        v.startAnimation(a)
        // On TV, focus moves to the browse button so that D-pad navigation lands inside the newly
        // shown bar.
        if (isTV()) browse.requestFocus();
    }

    private fun collapse(v: View): Animation {
        // Shrinks from the last measured height, for example 120 px at 0.25 gives 120 - 30 = 90
        // px.
        val initialHeight = v.measuredHeight
        val faddingViews = getFadeOutViews(v);

        val a = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                // The last frame hides the bar and resets its height to WRAP_CONTENT, so a later
                // expand measures it afresh.
                if (interpolatedTime == 1f) {
                    v.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    v.visibility = View.GONE
                } else {
                    v.layoutParams.height = initialHeight - (initialHeight * interpolatedTime).toInt()
                }
                v.requestLayout()

                // Fades out during the first half: at 0.25 the alpha is 1 - 0.5 = 0.5, and past
                // halfway it is 0. Children are left at alpha 0 after collapsing, and expand's own
                // fade restores them.
                val alpha = if (interpolatedTime > 0.5) {
                    0f
                } else {
                    1 - (interpolatedTime * 2)
                }
                faddingViews.forEach { it.alpha = alpha }
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }

        a.duration = 300;
        v.startAnimation(a)
        // Returns the animation, though the callers in this class ignore it.
        return a
    }

    private fun getFadeOutViews(v: View): List<View> {
        val array = ArrayList<View>()
        getFadeOutViews(v, array)
        return array
    }

    /**
     * Descends into every ViewGroup without fading the groups themselves, so only leaf views are
     * collected. An empty ViewGroup contributes nothing.
     */
    private fun getFadeOutViews(v: View, array: MutableList<View>) {
        if (v is ViewGroup) {
            for (i in 0..v.childCount - 1) {
                getFadeOutViews(v.getChildAt(i), array)
            }
        } else {
            array.add(v)
        }
    }

    fun updateText(item: StreamSource) {
        caption.text = item.title
        if (item.rootFiles.any()) {
            // For two roots named a and b, joinToString's default separator gives "Contents of /a,
            // /b".
            text.text = item.rootFiles.joinToString(prefix = "Contents of") { " /" + it.root.absoluteFileName }
        } else {
            val description = item.type.getDescription(item)
            // A type with no description falls back to the whole-account wording.
            text.text = if (description == null) "All photos on your account" else description
        }
        // The cloud-off icon is shown only when the stream's type reports that it is not linked in
        // this context.
        unlinked.visibility = if (item.type.isLinked(context)) View.GONE else View.VISIBLE
    }

    lateinit var rootPathList: LinearLayout
    lateinit var browse: Button
    lateinit var slideshow: Button
    lateinit var popupMenu: ImageView

    lateinit var unlinked: ImageView

    /**
     * Builds the whole view tree and assigns every lateinit field that the methods above depend
     * on.
     */
    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        cardElevation = dip(4).toFloat()
        radius = dip(4).toFloat()
        if (isTV()) borderlessButton()

        verticalLayout {
            backgroundColor = Color.WHITE

            horizontalLayout {
                // The ImageSwitcher gets two identical ImageViews because it swaps between exactly
                // two children.
                icon = imageSwitcher {
                    backgroundColor = Color.WHITE;
                    imageView {
                        val padding8 = dip(8)
                        setPadding(padding8, padding8, padding8, padding8);
                        scaleType = ImageView.ScaleType.FIT_CENTER;
                        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    };

                    imageView {
                        val padding8 = dip(8)
                        setPadding(padding8, padding8, padding8, padding8);
                        scaleType = ImageView.ScaleType.FIT_CENTER;
                        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    };
                }.lparams(width = dip(64), height = dip(64))

                streamCaptionText = verticalLayout() {
                    val padding16 = dip(16)
                    setPadding(padding16, 0, dip(14), 0);
                    isFocusable = true;
                    // Off TV, the caption area gets a faint translucent black background to mark
                    // it as the tappable part.
                    if (ctx.isTV()) borderlessButton() else backgroundColor = 0x11000000;
                    gravity = Gravity.CENTER_VERTICAL;

                    caption = textView {
                        singleLine = true;
                        textSize = 20f;
                        textColor = Color.BLACK;
                    }.lparams(width = matchParent)
                    text = textView {
                        singleLine = true;
                        textSize = 14f;
                    }.lparams(width = matchParent)
                }.lparams(width = ViewGroup.LayoutParams.MATCH_PARENT, height = ViewGroup.LayoutParams.MATCH_PARENT,
                        weight = 1f);

                // Tapping the unlinked icon only shows a toast explaining that the stream must be
                // removed and added again.
                unlinked = imageButton2(R.drawable.ic_cloud_off_black_24dp) {
                    // sets the gravity of the enclosing row
                    gravity = Gravity.CENTER_VERTICAL

                    setOnClickListener {
                        App.toast("This stream is unlinked - the server won't allow us to view photos from this stream anymore. Please remove the stream and add it back again to re-authenticate.");
                    }
                }.lparams(width = dip(48), height = dip(48))

            }.lparams(width = matchParent)

            // The bar sets no visibility here, so it starts VISIBLE by default and cards begin
            // expanded until isExpanded is set to false.
            buttonBar = verticalLayout() {
                rootPathList = verticalLayout {
                }.lparams(width = matchParent)

                horizontalLayout {
                    gravity = Gravity.RIGHT

                    browse = button("BROWSE") {
                        textColor = 0xFF0D47A1.toInt();
                        borderlessButton();
                        val padding6 = dip(6)
                        setPadding(padding6, padding6, padding6, padding6);
                        hint("Browse files on this source");
                    }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = dip(48))

                    slideshow = button("SLIDESHOW") {
                        textColor = 0xFF0D47A1.toInt();
                        borderlessButton();
                        val padding6 = dip(6)
                        setPadding(padding6, padding6, padding6, padding6);
                        hint("Endlessly cycle photos from this source");
                    }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = dip(48))

                    popupMenu = imageButton2(R.drawable.ic_more_horiz_24dp).lparams(width = dip(48), height = dip(48));
                }.lparams(width = matchParent)

            }.lparams(width = matchParent)

        }.lparams {
            width = matchParent
        }
    }

    /**
     * The caption area gets the same listener so that taps or TV selection on it act like a tap on
     * the card. streamCaptionText must already be assigned by init when this is called.
     */
    override fun setOnClickListener(l: View.OnClickListener?) {
        super.setOnClickListener(l)
        streamCaptionText.setOnClickListener(l);
    }
}
