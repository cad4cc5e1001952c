/*
 * Binds one StreamSource and its per-row adapter State to a StreamCardView. show stores the state,
 * fills in the text, click handlers and root path rows, then redraws the selection icon without
 * animation. Card clicks toggle expansion and icon clicks flip selection. The popup menu hides
 * clone or rename when the stream type lacks support, and routes delete, clone and rename back to
 * the owning StreamListView. Slideshow and browse actions run only while the stream type reports
 * itself linked; otherwise an error dialog appears. Handlers read item and state with !!, so show
 * must run before any click.
 */
package sk.quabevan.photoframe.stream

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.PopupMenu
import org.jetbrains.anko.AnkoContext
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.R
import sk.quabevan.photoframe.frame.PhotoFrameActivity
import sk.quabevan.photoframe.frame.SlideshowConfig
import sk.quabevan.photoframe.util.android.Animations
import sk.quabevan.photoframe.util.android.DialogUtils
import sk.quabevan.photoframe.util.android.activity

class CardViewHolder(private val owner: StreamListView, private val view: StreamCardView) : RecyclerView.ViewHolder(view) {

  private var item: StreamSource? = null

  /**
   * Click handlers write back to this adapter-owned object, so the expanded and selected flags
   * live outside the view holder.
   */
  private var state: StreamListAdapter.State? = null

  private fun setItem(value: StreamSource) {
    item = value
    view.updateText(value)

    // Listeners are replaced on every setItem, so they capture the newest value.
    view.slideshow.setOnClickListener {
      ifLinked(value) {
        val opts = SlideshowConfig(
            StreamSource.SList.of(value),
            App.config.isAutoStartRandom,
            true,
            false
        )
        PhotoFrameActivity.launch(owner.activity, opts)
      }
    }
    view.browse.setOnClickListener {
      ifLinked(value) {
        owner.listener?.launchBrowser(value)
      }
    }
    updateRootPaths(value)
  }

  init {
    view.icon.setOnClickListener {
      // The flip happens before the redraw so updateSelected sees a changed value and animates.
      state!!.flipSelected()
      updateSelected(animate = true)
    }
    view.setOnClickListener {
      val expanded = !view.isExpanded
      view.isExpanded = expanded
      state!!.expanded = expanded
    }
    view.buttonBar.visibility = View.GONE
    view.popupMenu.setOnClickListener {
      PopupMenu(view.context, view.popupMenu).apply {
        inflate(R.menu.stream_streamlistadapter_listitem_menu)

        val stream = item!!
        val streamType = stream.type
        if (!streamType.supportsClone) {
          menu.findItem(R.id.clone).isVisible = false
        }
        if (!streamType.supportsRename) {
          menu.findItem(R.id.rename).isVisible = false
        }
        if (streamType.customDeleteLabel != null) {
          menu.findItem(R.id.delete).title = streamType.customDeleteLabel!!
        }

        setOnMenuItemClickListener {
          when (it.itemId) {
            R.id.delete -> {
              delete()
            }
            R.id.clone -> {
              cloneItem()
            }
            R.id.rename -> {
              rename()
            }
            else -> Unit
          }
          // Returning false tells PopupMenu the click was not consumed.
          false
        }

      }.show()
    }
  }

  private fun ifLinked(stream: StreamSource, block: () -> Unit) {
    if (!stream.type.isLinked(view.context)) {
      DialogUtils(view.activity)
          .showErrorDialog("Stream ${stream.title} can no longer use current security token to access the server. Please re-create the stream and log in again.")
    } else {
      block()
    }
  }

  /**
   * Last drawn selection. Null forces the next updateSelected to redraw.
   */
  private var currentSelected: Boolean? = null

  fun updateSelected(animate: Boolean) {
    // Returns before the flip animation when the icon already matches the state, so repeated calls
    // do not replay it.
    if (currentSelected != null && currentSelected == state!!.isSelected) {
      return
    }
    currentSelected = state!!.isSelected
    // Removing both animations makes the image change instantly when rebinding.
    if (!animate) {
      view.icon.setInAnimation(null)
      view.icon.setOutAnimation(null)
    } else {
      Animations.cardFlip(view.icon)
    }
    view.icon.setImageResource(
        if (state!!.isSelected)
          R.drawable.ic_done_black_24dp
        else
          item!!.type.icon
    )
  }

  private fun delete() {
    DialogUtils(owner.activity)
        .showYesNoDialog("Are you sure you wish to disconnect from '${item!!.title}'?", { _, _ ->
          owner.deleteStream(item!!.id)
        })
  }

  private fun cloneItem() {
    owner.cloneStream(item!!.id)
  }

  private fun rename() {
    DialogUtils(owner.activity)
        .showStringEditDialog("Rename Stream", null, item!!.title) {
          if (it.isBlank()) {
            App.toast("The stream title cannot be blank")
          } else {
            // The title is trimmed before saving. Blank input only shows a toast.
            owner.renameStream(item!!.id, it.trim())
          }
        }
  }

  fun show(item: StreamSource, state: StreamListAdapter.State) {
    this.state = state
    setItem(item)
    view.buttonBar.visibility = if (state.expanded) View.VISIBLE else View.GONE
    // Reset so the rebound row always redraws its icon, even when the previous item had the same
    // selection.
    currentSelected = null
    updateSelected(animate = false)
  }

  private fun updateRootPaths(stream: StreamSource) {
    // Rows are rebuilt on each bind, so root rows left from an earlier item disappear.
    view.rootPathList.removeAllViews()
    stream.rootFiles.forEach { rootPath ->
      StreamRootUI().let { rootUI ->
        view.rootPathList.addView(rootUI.createView(AnkoContext.create(view.rootPathList.context, false)))
        rootUI.rootPath.text = "/${rootPath.root.absoluteFileName}"
        rootUI.deleteRootPath.setOnClickListener {
          // Reloads the saved list and removes this root. It rebinds through setItem, which
          // rebuilds these rows, then replaces the entry and saves. For example, roots [a, b]
          // minus b leaves [a] and a single row.
          val list = StreamSource.SList.load(owner.activity)
          list.byId(stream.id).let {
            setItem(it.copy(rootFiles = it.rootFiles - rootPath))
            list.replaceWith(item!!)
          }
          list.save(owner.activity)
        }
      }
    }
    // The divider appears only after at least one root row.
    if (stream.rootFiles.isNotEmpty()) {
      view.rootPathList.materialDivider()
    }
    stream.cacheStats.let {
      // The cache section and its divider are added only when the stats are non-empty.
      if (!it.isEmpty) {
        val ui = StreamCacheUI()
        view.rootPathList.addView(ui.createView(AnkoContext.create(view.rootPathList.context, false)))
        view.rootPathList.materialDivider()
        ui.show(it, stream)
      }
    }
  }
}
