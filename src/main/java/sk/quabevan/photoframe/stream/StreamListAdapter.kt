/*
 * Binds each StreamSource to a new StreamCardView and keeps a State per source at the same index,
 * which tracks expansion and selection. Selection runs through a contextual ActionMode.
 * flipSelected and selectAll call updateActionMode, which starts the mode on the first selection,
 * retitles it with the count and finishes it when the count drops to zero. Destroying the mode
 * clears every selection. activeViewHolders records the holders currently bound, so selection
 * changes can be pushed to visible cards without rebinding.
 */
package sk.quabevan.photoframe.stream

import android.support.v7.widget.RecyclerView
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.R
import sk.quabevan.photoframe.frame.PhotoFrameActivity
import sk.quabevan.photoframe.frame.SlideshowConfig
import sk.quabevan.photoframe.util.android.DialogUtils
import sk.quabevan.photoframe.util.android.activity

class StreamListAdapter(
        private val owner: StreamListView,
        private val objects: List<StreamSource>
) : RecyclerView.Adapter<CardViewHolder>() {

    /**
     * Declared inner so that flipSelected can reach the adapter's updateActionMode.
     */
    inner class State {
        @JvmField
        var expanded: Boolean = false
        /**
         * Only the owning module can write this; within this class, selectAll and
         * onDestroyActionMode set it directly without going through flipSelected.
         */
        var isSelected: Boolean = false
            internal set

        fun flipSelected() {
            isSelected = !isSelected
            updateActionMode()
        }
    }

    private var actionMode: ActionMode? = null

    /**
     * Built once from objects at construction, so a position indexes both lists; this class never
     * changes either list's size.
     */
    private val objectStates = objects.map { State() }.toMutableList()

    private val activeViewHolders = HashSet<CardViewHolder>()

    fun selectAll() {
        objectStates.forEach { it.isSelected = true }
        // Pushes the change to holders that are bound right now; holders bound later pick it up
        // from State in onBindViewHolder.
        activeViewHolders.forEach { it.updateSelected(true) }
        updateActionMode()
    }

    private fun onActionModeItemClicked(itemId: Int): Boolean {
        when (itemId) {
            R.id.action_select_all -> selectAll()
            R.id.action_slideshow_selected -> {
                val sources = getSelectedStreamSources()
                PhotoFrameActivity.launch(owner.activity, SlideshowConfig(
                        StreamSource.SList(sources),
                        true,
                        true,
                        false
                ))
                // The mode is non-null here because this menu item can only be clicked from the
                // open mode. Finishing it runs onDestroyActionMode, which clears the selection.
                actionMode!!.finish()
            }

            // Saves the selected stream IDs as the startup set and leaves the action mode open.
            // IDs are gathered into a set, so duplicates count once in the message.
            R.id.action_slideshow_on_startup -> {
                DialogUtils(owner.activity).showInfoOnce("slideshow-on-startup",
                        "Slideshow On Startup",
                        "Selected Streams will be shown when the PhotoFrame application is started. You can e.g. configure your old tablet to start the PhotoFrame on boot, to immediately show the streams.")
                val sources = getSelectedStreamSources()
                val streamIDs = HashSet<String>()
                sources.forEach { streamIDs.add(it.id) }
                App.config.setShowStreamsOnStart(streamIDs)
                App.snackbar(owner.activity,
                        if (streamIDs.isEmpty())
                            "Slideshow On Startup disabled"
                        else
                            "${streamIDs.size} stream(s) will be shown on PhotoFrame start")
            }

            else -> return false
        }
        return true
    }

    /**
     * Returns the selected sources in list order by filtering indices on State and mapping them
     * back to objects.
     */
    private fun getSelectedStreamSources() = objectStates.indices
            .filter { objectStates[it].isSelected }
            .map { objects[it] }

    private fun updateActionMode() {

        val count = objectStates.count { it.isSelected }

        // Finishing the mode triggers onDestroyActionMode, which sets actionMode back to null.
        if (count == 0) {
            actionMode?.finish()
        } else {
            if (actionMode == null) {
                actionMode = owner.activity.startActionMode(object : ActionMode.Callback {
                    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                        return true
                    }

                    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                        mode.menuInflater.inflate(R.menu.slideshow, menu)
                        return true
                    }

                    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                        return onActionModeItemClicked(item.itemId)
                    }

                    override fun onDestroyActionMode(mode: ActionMode) {
                        actionMode = null
                        objectStates.forEach { it.isSelected = false }
                        activeViewHolders.forEach { it.updateSelected(true) }
                    }
                })
            }
            // The title is singular only for one item, for example "1 source" but "3 sources".
            actionMode!!.title = "$count ${if (count == 1) "source" else "sources"}"
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        return CardViewHolder(owner, StreamCardView(parent.context))
    }

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        holder.show(objects[position], objectStates[position])
        // The set ignores duplicates, so a holder rebound to another position is still tracked
        // once.
        activeViewHolders.add(holder)
    }

    /**
     * Recycled holders are dropped so that selection updates no longer touch cards that are off
     * screen.
     */
    override fun onViewRecycled(holder: CardViewHolder) {
        activeViewHolders.remove(holder)
    }

    override fun getItemCount(): Int {
        return objects.size
    }
}
