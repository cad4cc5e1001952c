/*
 * Builds a hidden debug strip with Anko: a purchase-status label next to buttons that flip the
 * app's debug wifi flag or open the photo frame screen. Both labels are written only by update,
 * which runs after each PCW click, so until then they keep their initial text.
 */
package sk.quabevan.photoframe

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.button
import org.jetbrains.anko.sdk15.listeners.onClick
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

import sk.quabevan.photoframe.frame.PhotoFrameActivity
import sk.quabevan.photoframe.util.android.horizontalLayout
import sk.quabevan.photoframe.util.android.startActivity

class DebugUI : AnkoComponent<Context> {

    override fun createView(ui: AnkoContext<Context>): _LinearLayout = with(ui) {
        horizontalLayout {
            // Starts GONE, so the strip takes no space until something changes its visibility.
            visibility = View.GONE

            purchaseState = textView()

            verticalLayout {
                button("PCW") {
                    toggleWifi = this
                    setOnClickListener { view ->
                        App.setDebugConnectedToWifi(!App.isDebugConnectedToWifi())
                        Toast.makeText(view.context, if (App.isDebugConnectedToWifi()) "Debug: connected to wifi" else "Debug: not connected to wifi", Toast.LENGTH_SHORT).show()
                        update()
                    }
                }
                button("PhotoFrame") {
                    onClick { startActivity(context, Intent(context, PhotoFrameActivity::class.java)) }
                }
            }
        }
    }

    private fun update() {
        // Uses both lateinit fields, which createView assigns before any click can reach here.
        toggleWifi.text = if (App.isDebugConnectedToWifi()) "wifi ON" else "wifi OFF"
        purchaseState.text = if (App.isUnlockedRemoteStreams()) "Purchased" else "Not purchased"
    }

    lateinit var purchaseState: TextView
    lateinit var toggleWifi: Button

}
