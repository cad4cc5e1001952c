/*
 * Lays out a RecyclerView of stream cards that fills the remaining height above a blue bar holding
 * an add button. Each change loads the saved StreamSource.SList, edits it, saves it and calls
 * updateStreamList, which installs a new adapter and so resets every card's selection and
 * expansion state. addNewStream shows the device-supported stream types and sends the choice
 * either to a direct insert (gallery) or to an authentication or setup flow. Deleting a stream
 * notifies the optional listener.
 */
package sk.quabevan.photoframe.stream

import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.slf4j.LoggerFactory
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.MainActivity
import sk.quabevan.photoframe.R
import sk.quabevan.photoframe.fsimpl.box.BoxAuthFragment
import sk.quabevan.photoframe.fsimpl.dlna.FindDLNAServerActivity
import sk.quabevan.photoframe.fsimpl.dropbox.DropboxAuth
import sk.quabevan.photoframe.fsimpl.flickr.FlickrAuth
import sk.quabevan.photoframe.fsimpl.google.GoogleAuth
import sk.quabevan.photoframe.fsimpl.googlephotos.GoogleAuth2
import sk.quabevan.photoframe.fsimpl.icloud.AddICloudShareActivity
import sk.quabevan.photoframe.fsimpl.mega.AddMegaActivity
import sk.quabevan.photoframe.fsimpl.onedrive.OneDriveAuth
import sk.quabevan.photoframe.fsimpl.owncloud.AddOwncloudActivity
import sk.quabevan.photoframe.fsimpl.samba.AddSambaShareActivity
import sk.quabevan.photoframe.fsimpl.samba3.AddSamba3ShareActivity
import sk.quabevan.photoframe.fsimpl.sftp.SftpLoginActivity
import sk.quabevan.photoframe.util.android.DialogUtils
import sk.quabevan.photoframe.util.android.ListWithIconAdapter
import sk.quabevan.photoframe.util.android.activity
import sk.quabevan.photoframe.util.android.hasPermission
import sk.quabevan.photoframe.util.android.hint
import sk.quabevan.photoframe.util.android.imageButton2
import sk.quabevan.photoframe.util.android.nagForPermission

/**
 * Anko DSL entry point that creates a StreamListView inside any view manager and applies init to
 * it.
 */
fun ViewManager.streamListView(init: StreamListView.() -> Unit = {}): StreamListView =
        ankoView(::StreamListView, 0, init)

class StreamListView(ctx: Context) : _LinearLayout(ctx) {
  companion object {
    private val log = LoggerFactory.getLogger(StreamListView::class.java)
  }

  // As a property initializer it runs before the init blocks below, so the list is added above the
  // add bar.
  private val streamList = recyclerView {
    layoutManager = LinearLayoutManager(context)

    addItemDecoration(object : RecyclerView.ItemDecoration() {
      // Every card gets 16dp left and right and 8dp below. Only the first card also gets 16dp on
      // top, because each later card is already spaced by the 8dp below the one before it.
      override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(
            context.dip(16), if (parent.getChildLayoutPosition(view) == 0) context.dip(16) else 0, context.dip(16)
            , context.dip(8)
        )
      }
    })
  }.lparams(matchParent, matchParent, 1f)

  private lateinit var addNewStream: ImageView

  init {
    verticalLayout {
      backgroundColor = 0xFF0D47A1.toInt()

      addNewStream = imageButton2(R.drawable.ic_add_white_48dp) {
        setPadding(0, 0, 0, 0)
        hint("Registers new photo source such as Dropbox, Flickr, ...")
      }.lparams(matchParent, dip(48))
    }.lparams(matchParent, wrapContent)

    // The add button opens the stream-type chooser.
    addNewStream.setOnClickListener { addNewStream() }
  }

  var isAddNewStreamVisible: Boolean
    get() = addNewStream.visibility == View.VISIBLE
    set(value) { addNewStream.visibility = if (value) View.VISIBLE else View.GONE }

  // Runs after the children are added and makes the view fill its parent with a vertical
  // orientation.
  init {
    layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
    orientation = LinearLayout.VERTICAL
  }

  fun addNewStream() {
    AlertDialog.Builder(activity).run {
      // Only types supported on this device are listed. The dialog index maps straight back to
      // enabledStreamTypes because the labels and icons are both derived from that list.
      val enabledStreamTypes = StreamSource.Type.values().filter { it.isSupported(activity) }

      val streamTypes = enabledStreamTypes.map {
        if (it === StreamSource.Type.GooglePhotos) "Connect to Google Photos" else it.caption
      }

      val streamTypeIcons = enabledStreamTypes.map { it.icon }

      setAdapter(ListWithIconAdapter(activity, streamTypes, streamTypeIcons.toIntArray())) { dlg,
                                                                                             idx ->
        val selectedStreamType = enabledStreamTypes[idx]

        // A single-instance type that is already saved is rejected before any flow starts.
        if (!selectedStreamType.supportsMultipleInstances &&
            StreamSource.SList.load(activity).has(selectedStreamType)) {
          sorryAtMostOneAccount(selectedStreamType)
          return@setAdapter
        }

        // The Instagram and Px500 branches throw UnsupportedOperationException if those types are
        // ever offered and chosen.
        when (selectedStreamType) {
          StreamSource.Type.GoogleDrive -> addGoogleDrive()
          StreamSource.Type.GooglePhotos -> addGooglePhotos()
          StreamSource.Type.Flickr -> addFlickr()
          StreamSource.Type.Gallery -> addGallery()
          StreamSource.Type.Box -> addBox()
          StreamSource.Type.Dropbox -> addDropbox()
          StreamSource.Type.Instagram -> addInstagram()
          StreamSource.Type.Mega -> addMega()
          StreamSource.Type.OneDrive -> addOneDrive()
          StreamSource.Type.OwnCloud -> addOwnCloud()
          StreamSource.Type.Px500 -> add500px()
          StreamSource.Type.Samba -> addSamba()
          StreamSource.Type.Samba3 -> addSamba3()
          StreamSource.Type.Sftp -> addSftp()
          StreamSource.Type.Dlna -> addDlna()
          StreamSource.Type.ICloud -> addICloud()
        }
      }

      show()
    }
  }

  // accountCaption defaults to the type's caption; the Google flows pass a combined caption
  // instead.
  private fun sorryAtMostOneAccount(accountType: StreamSource.Type,
                                    accountCaption: String = accountType.caption) =
      DialogUtils(activity).showErrorDialog(
          buildString {
            append("Sorry - I can link to at most one $accountCaption account.")

            // The clone suggestion is added only for types that support cloning.
            if (accountType.supportsClone) {
              append(
                  " However, you can always clone a stream if you need more streams for the same " +
                      "account, with different roots.")
            }
          }
      )

  // This and the other MainActivity flows need the host activity to be a MainActivity; the as cast
  // throws otherwise.
  private fun addBox() = BoxAuthFragment.startAuthentication(activity as MainActivity)
  private fun addDlna() = activity.startActivity(
      Intent(activity, FindDLNAServerActivity::class.java))

  private fun addICloud() = activity.startActivity(
      Intent(activity, AddICloudShareActivity::class.java))

  private fun addSftp() = activity.startActivity(
      Intent(activity, SftpLoginActivity::class.java))

  private fun add500px() { throw UnsupportedOperationException("500PX API has been shut down") }
  private fun addMega() = activity.startActivity(Intent(activity, AddMegaActivity::class.java))

  // Installing a new adapter resets all selection and expansion state to default.
  fun updateStreamList() {
    val streams = StreamSource.SList.load(activity).sources
    log.debug("Streams: $streams")
    streamList.adapter = StreamListAdapter(this, streams)
  }

  // The gallery is saved directly without any setup flow and the list refreshes at once.
  private fun addGallery() {
    val streamList = StreamSource.SList.load(activity)
    streamList.sources.add(StreamSource.gallery())
    streamList.save(activity)
    updateStreamList()
  }

  private fun addOwnCloud() = activity.startActivity(
      Intent(activity, AddOwncloudActivity::class.java))

  /**
   * Asks for the GET_ACCOUNTS permission first if it's not granted yet; otherwise starts the
   * Google authentication workflow.
   */
  private fun addGoogleDrive() {
    val streamList = StreamSource.SList.load(activity)
    // Google Drive and Google Photos share a single account slot, so either one already saved
    // blocks both.
    if ((streamList.hasGoogleDrive() || streamList.hasGooglePhotos())) {
      sorryAtMostOneAccount(
          accountType = StreamSource.Type.GoogleDrive,
          accountCaption = "Google Drive/Google Photos")
      return
    }

    // The chooser lists only supported types, so this throws only when the method is reached some
    // other way.
    if (!StreamSource.Type.GoogleDrive.isSupported(activity)) {
      throw RuntimeException(
          "Google Play Services not available, this shouldn't have been called")
    }

    log.info(
        "Google Play Services are said to be available, starting authentication workflow")
    // Without the permission it asks for it and returns, so the user has to pick Google Drive
    // again after granting it.
    if (!hasPermission(android.Manifest.permission.GET_ACCOUNTS)) {
      activity.nagForPermission(android.Manifest.permission.GET_ACCOUNTS,
          "Google Drive requires access to your accounts and will crash without the access")
      return
    }

    GoogleAuth.startAuthentication(activity as MainActivity)
  }

  private fun addGooglePhotos() {
    val streamList = StreamSource.SList.load(activity)
    if ((streamList.hasGoogleDrive() || streamList.hasGooglePhotos())) {
      sorryAtMostOneAccount(
          accountType = StreamSource.Type.GooglePhotos,
          accountCaption = "Google Drive/Google Photos")
      return
    }

    if (!StreamSource.Type.GooglePhotos.isSupported(activity)) {
      throw RuntimeException(
          "Google Play Services not available, this shouldn't have been called")
    }

    log.info(
        "Google Play Services are said to be available, starting authentication workflow")
    if (!hasPermission(android.Manifest.permission.GET_ACCOUNTS)) {
      activity.nagForPermission(android.Manifest.permission.GET_ACCOUNTS,
          "Google Photos requires access to your accounts and will crash without the access")
      return
    }

    // Same guards as Google Drive, but authentication goes through GoogleAuth2.
    GoogleAuth2.startAuthentication(activity as MainActivity)
  }

  private fun addFlickr() = FlickrAuth.startAuthentication(activity as MainActivity)

  private fun addOneDrive() = OneDriveAuth(activity as MainActivity).startAuthentication()

  private fun addSamba() {
    AddSambaShareActivity.launch(activity)
  }

  private fun addSamba3() {
    AddSamba3ShareActivity.launch(activity)
  }

  /**
   * It'll delete the stream with the given ID, then update UI.
   */
  fun deleteStream(id: String) {
    log.info("Deleting $id")
    val streamList = StreamSource.SList.load(activity)
    // An unknown ID returns silently, and nothing is saved or refreshed.
    val source = streamList.byIdNull(id) ?: return

    streamList.sources.remove(source)

    // This is checked after removal, so it reports whether any other stream of the same type
    // remains; with two Dropbox streams, deleting one gives false.
    val isLastOfItsKind = !streamList.has(source.type)
    // Saving before onDelete means the stored list no longer holds the stream even if onDelete
    // throws.
    streamList.save(activity)

    source.onDelete(activity, isLastOfItsKind)

    updateStreamList()
    // The listener hears about the deletion only after the list is refreshed.
    listener?.onStreamDeleted()

    log.info("$id deleted successfully")
  }

  interface Listener {
    fun launchBrowser(source: StreamSource)
    fun onStreamDeleted()
  }

  // Optional; while it is null, deletions are not reported to anyone.
  var listener: Listener? = null

  private fun addDropbox() = DropboxAuth.startAuthentication(activity as MainActivity)

  private fun addInstagram() {
    throw UnsupportedOperationException(
        "Instagram API has been shut down; the Graph API only supports Business and Creators " +
            "accounts")
  }

  fun renameStream(id: String, title: String) {
    val streamList = StreamSource.SList.load(activity)
    // Replaces the entry with a copy that has the new title, then saves and refreshes.
    streamList.replaceWith(streamList.byId(id).copy(title = title))
    streamList.save(activity)
    updateStreamList()
  }

  // Requires updateStreamList to have installed an adapter first, because casting a null adapter
  // to StreamListAdapter throws.
  fun selectAll() = (streamList.adapter as StreamListAdapter).selectAll()

  fun cloneStream(id: String) {
    val streamList = StreamSource.SList.load(activity)
    // The clone is appended to the end of the saved list, and its title is shown in the
    // confirmation toast.
    val clone = streamList.byId(id).clone()
    streamList.sources.add(clone)
    streamList.save(activity)
    updateStreamList()
    App.toast("The stream '${clone.title}' has been created")
  }
}
