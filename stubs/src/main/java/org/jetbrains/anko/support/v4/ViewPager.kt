// Stand-in for the Anko library (org.jetbrains.anko.support.v4), written from this app's calls only.
package org.jetbrains.anko.support.v4

import android.support.v4.view.ViewPager
import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView

inline fun ViewManager.viewPager(): ViewPager = ankoView(::ViewPager, 0) {}
