// Stand-in for the Anko library (org.jetbrains.anko.sdk15.listeners), written from this app's calls only.
package org.jetbrains.anko.sdk15.listeners

import android.view.View

fun View.onClick(l: (View?) -> Unit) = setOnClickListener { l(it) }
