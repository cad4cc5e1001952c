/*
 * A RecyclerView that runs DLNA discovery while it is attached to a window and lists the remote
 * devices it finds. A new DLNA instance is created on attach and closed on detach, so discovery
 * runs only between those two callbacks. Each registry change rebuilds the adapter from a sorted
 * snapshot of the devices. Tapping a device that has a content directory service passes it to the
 * listener. Other devices are shown in gray and only raise a toast.
 */
package sk.quabevan.photoframe.fsimpl.dlna

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import org.fourthline.cling.model.meta.RemoteDevice
import org.fourthline.cling.registry.Registry
import org.jetbrains.anko.gray
import org.jetbrains.anko.opaque
import org.jetbrains.anko.textColor
import org.slf4j.LoggerFactory
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.util.android.AbstractLazyRecycler
import sk.quabevan.photoframe.util.android.TextViewHolder
import sk.quabevan.photoframe.util.android.ui
import sk.quabevan.photoframe.util.closeQuietly

internal class DLNAServerList(ctx: Context) : AbstractLazyRecycler(ctx) {
    companion object {
        private val log = LoggerFactory.getLogger(DLNAServerList::class.java)!!
    }

    /**
     * Assigned only in onAttachedToWindow, which must run before onDetachedFromWindow reads it.
     */
    lateinit private var dlna: DLNA
    /**
     * Receives a tapped device that has a content directory; by default it does nothing.
     */
    var listener: (RemoteDevice) -> Unit = { }

    init {
        noResults.textColor = 0xdd000000.toInt()
        layoutManager = LinearLayoutManager(context)
        emptyText = "Discovering DLNA servers please wait"
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        dlna = DLNA()
        dlna.listener = (object : DLNA.Listener {
            override fun onDeviceListChanged(registry: Registry) {
                // Keeps only remote devices and sorts them by upper-cased display string, so "b"
                // and "A" list as "A", "b".
                val devices = registry.devices.filterIsInstance<RemoteDevice>().sortedBy { it.displayString.toUpperCase() } // regardless it.type.type == "MediaServer"
                // The snapshot is built here, and only the adapter swap goes through ui.
                ui { notifyNewDeviceList(devices) }
            }

            override fun onError(device: RemoteDevice?, ex: Exception) {
                log.error("Failed to connect to $device: $ex", ex)
                App.toast("Failed to connect to $device: $ex")
            }
        })
        dlna.discoverAllRemoteServices()
    }

    override fun onDetachedFromWindow() {
        dlna.closeQuietly()
        super.onDetachedFromWindow()
    }

    internal fun notifyNewDeviceList(devices: List<RemoteDevice>) {
        // Swapping in a whole new adapter redraws every row on each registry change.
        adapter = DlnaAdapter(devices)
    }

    internal inner class DlnaAdapter(private val devices: List<RemoteDevice>) : RecyclerView.Adapter<TextViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TextViewHolder.create(parent.context)

        override fun onBindViewHolder(holder: TextViewHolder, position: Int) {
            val device = devices[position]
            holder.textView.text = device.displayString
            // A browsable device gets gray level 0x00, which is black; any other device gets 0x77,
            // a lighter gray.
            holder.textView.textColor = (if (device.getContentDirectoryService() != null) 0x00 else 0x77).gray.opaque // gray out devices without content directory
            holder.textView.setOnClickListener {
                when (device.getContentDirectoryService() != null) {
                    false -> App.toast("${device.displayString} does not provide content directory and is thus not browsable for photos")
                    else -> listener(device)
                }
            }
        }

        override fun getItemCount() = devices.size

    }
}
