/*
 * Describes a main-screen layout: a non-null browser placeholder makes it two-pane, and a null one
 * means single-pane.
 */
package sk.quabevan.photoframe

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView

import org.jetbrains.anko.AnkoComponent

import sk.quabevan.photoframe.stream.StreamListView

interface MainActivityUI : AnkoComponent<AppCompatActivity> {
    val streamListView: StreamListView;
    val browserPlaceholder: CardView?;
    fun isTwoPaneMode() = browserPlaceholder != null
}
