package sk.quabevan.photoframe.fsimpl.samba

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import jcifs.smb.SmbException
import jcifs.smb.SmbFile
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.util.AndroidUI
import sk.quabevan.aedict.util.LoaderEx
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.util.closeQuietly
import sk.quabevan.photoframe.util.android.AbstractLazyRecycler
import sk.quabevan.photoframe.util.android.TextViewHolder
import sk.quabevan.photoframe.util.android.toDisplayableString
import java.util.concurrent.atomic.AtomicBoolean

/**
 * View to allow choosing samba server
 */
class SambaBrowserView(ctx: Context) : AbstractLazyRecycler(ctx) {

  interface Listener {
    /**
     * [smbUrl] is starting with "smb://".
     */
    fun connectTo(smbUrl: String)
  }

  /**
   * Non-null only while the view is attached, so refreshServerList called before attach or after
   * detach starts no load.
   */
  private var loader: LoaderEx? = null
  var listener: Listener? = null

  companion object {
    private val log = LoggerFactory.getLogger(SambaBrowserView::class.java)
  }

  init {
    noResults.setTextColor(0xDD000000.toInt())
    layoutManager = LinearLayoutManager(context)
    emptyText = "No Samba servers found"
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    loader = LoaderEx(App.get().loader, true, AndroidUI)
    refreshServerList("smb://")
  }

  override fun onDetachedFromWindow() {
    loader?.closeQuietly()
    loader = null
    super.onDetachedFromWindow()
  }

  /**
   * Switches the view to indeterminate progress first. A null result leaves the current adapter in
   * place, and a failure is logged and shown as an error.
   */
  fun refreshServerList(parentUrl: String) {
    indeterminate = true
    loader?.load(SambaServersLoader(parentUrl), object : LoaderEx.OnResultCallback<String, Unit> {
      override fun onResult(result: LoaderEx.LoadableItems<String, Unit>?) {
        if (result != null) {
          setItems(result.items)
        }
      }

      override fun onFailure(cause: Throwable) {
        log.error("Failed to find Samba servers", cause)
        showError("Failed to find Samba servers: ${cause.toDisplayableString()}")
      }
    })
  }

  fun setItems(smbUrls: List<String>) {
    adapter = SmbFileAdapter(smbUrls)
  }

  inner class SmbFileAdapter(private val smbUrls: List<String>) : RecyclerView.Adapter<TextViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TextViewHolder.create(parent.context)

    override fun onBindViewHolder(holder: TextViewHolder, position: Int) {
      val smbUrl = smbUrls[position]
      holder.textView.text = smbUrl
      holder.textView.setOnClickListener {
        listener?.connectTo(smbUrl)
      }
    }

    override fun getItemCount() = smbUrls.size
  }

  /**
   * @param parentUrl must start with "smb://"
   */
  private class SambaServersLoader(val parentUrl: String) : LoaderEx.LoaderImpl<String, Unit> {
    init {
      require(parentUrl.startsWith("smb://")) { "$parentUrl must start with smb://" }
    }

    override fun loadItemsInBackground(canceled: AtomicBoolean): LoaderEx.LoadableItems<String, Unit> {
      val result = mutableListOf<String>()
      if (parentUrl != "smb://") {
        result += parentUrl
      }
      enumerate(SmbFile(parentUrl), result, canceled)
      result.sort()
      return LoaderEx.LoadableItems(result)
    }

    /**
     * Cancellation is checked before each entry, so a cancelled scan returns whatever was
     * collected so far. A workgroup that fails to list is logged and skipped, but a failing server
     * listing propagates to onFailure. Entry types other than workgroup, server and share are
     * ignored.
     */
    private fun enumerate(parent: SmbFile, into: MutableList<String>, canceled: AtomicBoolean) {
      for (file in parent.listFiles().orEmpty()) {
        if (canceled.get()) break
        when (file.type) {
          SmbFile.TYPE_WORKGROUP -> try {
            enumerate(file, into, canceled)
          } catch (e: SmbException) {
            log.error("Failed to enumerate $file, ignoring", e)
          }
          SmbFile.TYPE_SERVER -> {
            // The server is recorded before its shares are enumerated, so it can be chosen even if
            // it exposes no visible shares.
            into += file.canonicalPath
            enumerate(file, into, canceled)
          }
          SmbFile.TYPE_SHARE -> {
            // skip hidden shares
            if (!file.name.trimEnd('/').endsWith("$")) {
              into += file.canonicalPath
            }
          }
        }
      }
    }

    override fun toString(): String = "SambaServersLoader()"

  }
}
