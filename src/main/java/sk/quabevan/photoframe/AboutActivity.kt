/*
 * Shows the About screen built by AboutUI, and launch starts it from any given activity with an
 * explicit intent.
 */
package sk.quabevan.photoframe

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import org.jetbrains.anko.setContentView

class AboutActivity : AppCompatActivity() {
    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        AboutUI().setContentView(this)
    }

    companion object {
        @JvmStatic
        fun launch(a: Activity) {
            a.startActivity(Intent(a, AboutActivity::class.java))
        }
    }
}
