/*
 * Shows a list of DLNA servers and saves the one the user picks as a new stream source, keyed by
 * the device UDN, then closes.
 */
package sk.quabevan.photoframe.fsimpl.dlna

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import org.jetbrains.anko.setContentView

import sk.quabevan.photoframe.stream.StreamSource

class FindDLNAServerActivity : AppCompatActivity() {
    private val ui = FindDLNAServerUI()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui.setContentView(this)
        // Devices without a content directory service are rejected by throwing; otherwise the
        // saved source list is loaded, the new source appended and the list saved before finish.
        ui.dlnaServerList.listener = {
            if (it.getContentDirectoryService() == null) {
                throw IllegalArgumentException("Device $it has no content directory service")
            }

            StreamSource.create(it.displayString, StreamSource.Type.Dlna).apply source@{
                url = it.identity.udn.toString()
                StreamSource.SList.load(this@FindDLNAServerActivity).apply {
                    sources.add(this@source)
                }.save(this@FindDLNAServerActivity)
            }
            finish()
        }
    }
}
