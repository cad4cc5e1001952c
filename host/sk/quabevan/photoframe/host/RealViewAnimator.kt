package sk.quabevan.photoframe.host

import android.widget.ViewAnimator
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewGroup

/**
 * ViewAnimator as Android runs it, for every Robolectric run (robolectric.properties): Robolectric's own shadow
 * keeps the shown child apart from the view's, so a ViewSwitcher's next view stays the same child.
 */
@Implements(ViewAnimator::class)
class RealViewAnimator : ShadowViewGroup()
