/*
 * On TV devices, insets a view by 48dp left and right and 27dp top and bottom; elsewhere margins
 * stay unchanged.
 */
@file:JvmName("MainActivityKt")

package sk.quabevan.photoframe

import android.view.ViewGroup

import org.jetbrains.anko.dip

import sk.quabevan.photoframe.util.android.isTV

fun ViewGroup.MarginLayoutParams.adjustForOverscan() {
    if (App.get().isTV()) {
        setMargins(App.get().dip(48), App.get().dip(27),App.get().dip(48),App.get().dip(27))
    }
}
