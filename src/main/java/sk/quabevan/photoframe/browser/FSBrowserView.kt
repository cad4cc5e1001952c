/*
 * Shows a browsable view of one stream source's file system: a header with the stream title and
 * sort, slideshow and close buttons, a path line, a file list and an error strip. Setting `source`
 * runs `init`, which creates the file system, wires the click handlers and loads the top level.
 * The open directories are kept as a stack in `nesting`, with a scroll offset per directory, and
 * both survive instance-state saves. Each directory load runs on a shared thread pool through
 * `loader`. Its results are shown sorted by the configured order. Slideshow actions copy the
 * source with new root files and launch the photo frame activity, while a 300 ms polling task
 * shows or hides the error strip.
 */
package sk.quabevan.photoframe.browser

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.Serializable
import java.util.ArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.jetbrains.anko.*
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.util.AndroidUI
import sk.quabevan.aedict.util.LoaderEx
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.R
import sk.quabevan.photoframe.frame.ImageSizeFilterEnum
import sk.quabevan.photoframe.frame.PhotoFrameActivity
import sk.quabevan.photoframe.frame.SlideshowConfig
import sk.quabevan.photoframe.fs.IFileSystem.IFile
import sk.quabevan.photoframe.fs.isImageFile
import sk.quabevan.photoframe.stream.StreamSource
import sk.quabevan.photoframe.stream.StreamSource.Root
import sk.quabevan.photoframe.stream.StreamSource.SList
import sk.quabevan.photoframe.stream.asUserDisplayableString
import sk.quabevan.photoframe.util.MiscUtils
import sk.quabevan.photoframe.util.closeQuietly
import sk.quabevan.photoframe.util.android.*

class FSBrowserView(context:Context) : _LinearLayout(context), Browser {
  companion object {
    private val log = LoggerFactory.getLogger(FSBrowserView::class.java)
    /**
     * One pool shared by every browser instance; it runs the directory loads submitted through
     * `loader`.
     */
    private val executor = Executors.newCachedThreadPool(MiscUtils.daemonFactory("FSBrowserView"))
  }

  // Sorted contents last shown for the current directory. It is null while a load is pending, so
  // `updateSort` has nothing to re-sort then; the "starting from here" menu reads it as well.
  private var currentDirContents:List<IFile>? = null

  override var listener:Browser.Listener? = null

  var source:StreamSource? = null
    set(value) {
      // The source can be set only once; a second assignment throws. `init` runs right away, and
      // the views it uses already exist because the constructor's init block builds them first.
      if (field != null) {
        throw IllegalStateException("Can't reset StreamSource once it has been set: $field")
      }

      field = value

      init()
    }
  // Read once at construction; it decides which files count as images for slideshows.
  private val imageTypes = App.config.imageTypes

  private lateinit var streamName:TextView
  private lateinit var sort:ImageView
  private lateinit var slideshow:ImageView
  private lateinit var close:ImageView
  private lateinit var path:TextView
  // Unlike the `lateinit` views, this and `offlineError` are `val`s assigned directly in the init
  // block.
  private val fileList:FileListRecycler
  private lateinit var offlineErrorText:TextView
  private val offlineError:LinearLayout
  private val loader = LoaderEx(executor, true, AndroidUI)

  init {
    orientation = LinearLayout.VERTICAL
    layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
    backgroundColor = 0xff333333.toInt()

    verticalLayout {
      backgroundColor = 0xff0D47A1.toInt()

      ankoView(HORIZONTAL_LAYOUT_FACTORY, 0) {
        streamName = textView {
          setPadding(dip(16), 0, dip(16), 0)
          textColor = Color.WHITE
          singleLine = true
          textSize = 20f
          ellipsize = TextUtils.TruncateAt.END

          gravity = Gravity.CENTER_VERTICAL
        }.lparams(matchParent, matchParent) {
          weight = 1f
        }

        sort = imageButton2(R.drawable.ic_sort_by_alpha_az_white_24dp).lparams(dip(34), dip(34)) {
          margin = dip(6)
        }
        slideshow = imageButton2(R.drawable.ic_slideshow_white_24dp) {
          hint("Endlessly cycle photos from this directory")
        }.lparams(dip(34), dip(34)) {
          margin = dip(6)
        }
        close = imageButton2(R.drawable.ic_clear_white_24dp) {
          hint("Close Browser")
          setOnClickListener { listener?.onBrowserClose() }
        }.lparams(dip(34), dip(34)) {
          margin = dip(6)
        }

      }.lparams(matchParent, wrapContent)

      path = textView {
        setPadding(dip(16), 0, dip(16), dip(16))
        textSize = 14f
        textStyle = setOf(TextStyle.Bold)
        textColor = 0xccFFFFFF.toInt()
        singleLine = true
      }.lparams(matchParent, wrapContent)
    }.lparams(matchParent, wrapContent)

    // A weight of 1 lets the list take all the height left between the header and the error strip.
    fileList = ankoView({ FileListRecycler(it) }, 0) {}.lparams(matchParent, matchParent, weight=1f)

    // Its visibility is driven only by `retryfsUIUpdater`, so its starting state holds only until
    // the first poll.
    offlineError = ankoView(HORIZONTAL_LAYOUT_FACTORY, 0) {
      progressBar {
        isIndeterminate = true
      }.lparams(dip(40), dip(40))

      offlineErrorText = textView {
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END

        textColor = Color.WHITE
      }.lparams(matchParent, wrapContent)
    }.lparams(matchParent, wrapContent) {
      padding = dip(4)
    }
  }

  // The stack of entered directories, from the top level down; empty means the top level, where
  // `currentDir` is null.
  private val nesting = ArrayList<IFile>()
  // Keyed by directory, with the null key used for the top level. `goUp` drops the entry of the
  // directory being left, so entering it again starts from its top.
  private val scrollOffsets:MutableMap<IFile?, FileListRecycler.ScrollOffset> = mutableMapOf()

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    DialogUtils(activity).showInfoOnce("browser-intro", "Browser",
        "You can long-click any directory for a list of additional options. For example, you can start an (endless, ever-repeating) slideshow from the contents of given directory and its subdirs.")

    // Starts the self-rescheduling error poll; `onDetachedFromWindow` removes it again.
    handler.post(retryfsUIUpdater)
  }

  override fun onDetachedFromWindow() {
    handler.removeCallbacks(retryfsUIUpdater)
    loader.closeQuietly()
    super.onDetachedFromWindow()
  }

  private fun init() {
    source!!.newFileSystem(activity, true, true, true).let {
      fileList.fs = it
      log.debug("Browsing ${fileList.fs}")
    }

    sort.setOnClickListener {
      AlertDialog.Builder(activity)
          .setAdapter(ListWithIconAdapter(activity,
              Sort.values().map(Sort::caption),
              Sort.values().map(Sort::iconBlack).toIntArray())) { d, i ->
            val sort = Sort.values()[i]
            App.config.browserSort = sort
            updateSort()
          }
          .show()
    }

    fileList.onFileClickListener = object:FileListRecycler.FileClickListener {
      override fun onFileClicked(file:IFile) {
        when {
          file.isDirectory -> enterSubdir(file)
          else -> showSlideshow(file, random=false, protectData=false)
        }
      }
      override fun onShowContextMenu(file:IFile) = showContextMenuFor(file)
    }

    updateSort()

    streamName.text = source!!.wholeTitle

    slideshow.setOnClickListener {
      AlertDialog.Builder(activity)
          .setTitle("Slideshow of ${currentDir?.name ?: "/"}")
          .setItems(arrayOf("Sequential Order", "Random Order")) { a, i ->
            when (i) {
              // At the top level `currentDir` is null, and `showSlideshow` then copies the source
              // with an empty root set.
              0 -> showSlideshow(currentDir, random=false, protectData=true)
              1 -> showSlideshow(currentDir, random=true, protectData=true)
              else -> throw RuntimeException("Unimplemented choice: $i")
            }
          }
          .show()
    }

    updatePath()
    reloadCurrentDir()
  }

  private fun updateSort() {
    val browserSort = App.config.browserSort
    sort.imageResource = browserSort.iconWhite
    sort.hint(browserSort.caption)

    // if we have directory contents available, we may apply new sort to it
    currentDirContents?.let {
      // Re-sorts a copy of the shown contents and keeps the user's current scroll position.
      showFiles(ArrayList(it), preserveScroll=true)
    }
  }

  override fun onSaveInstanceState():Parcelable? = Bundle().apply {
    putParcelable("super", super.onSaveInstanceState())
    putSerializable("nesting", nesting)
    // The map from `mutableMapOf` is a `LinkedHashMap`, which is `Serializable`, so this cast
    // succeeds.
    putSerializable("scrollOffsets", scrollOffsets as Serializable)
  }

  override fun onRestoreInstanceState(state:Parcelable?) {
    val b = state as Bundle?
    super.onRestoreInstanceState(b?.getParcelable("super"))
    if (b != null) {
      nesting.addAll(b.getSerializable("nesting") as List<IFile>)
      scrollOffsets.putAll(b.getSerializable("scrollOffsets") as Map<IFile, FileListRecycler.ScrollOffset>)
    }
  }

  override val currentDir:IFile?
    get() = nesting.lastOrNull()

  override fun goUp():Boolean {
    // Returns false at the top level, so the caller can handle back navigation itself.
    val dir = currentDir ?: return false
    nesting.removeAt(nesting.size-1)
    scrollOffsets.remove(dir)

    reloadCurrentDir()
    return true
  }

  private fun enterSubdir(directory:IFile) {
    checkUIThread()
    // Saves the scroll of the directory being left, so it is restored when `goUp` returns to it.
    scrollOffsets[currentDir] = fileList.getScroll()
    nesting.add(directory)
    reloadCurrentDir()
  }

  private fun reloadCurrentDir() {
    val directory = currentDir
    currentDirContents = null

    // Results can arrive through both the loader callback and the `onResult` below.
    // `getAndSet(true)` passes false only to the first delivery, which restores the saved offset.
    // Every later delivery passes true and keeps where the user has scrolled since.
    val preserveScroll = AtomicBoolean(false)
    val l = DirContentsLoader(fileList.fs, directory) { result ->
      if (directory == currentDir) { // just in case user navigated while we were loading this
        onDirContentsLoaded(directory, result, preserveScroll.getAndSet(true))
      }
    }
    loader.load(l, object:LoaderEx.OnResultCallback<IFile, Unit> {
      override fun onResult(result:LoaderEx.LoadableItems<IFile, Unit>?) {
        if (result != null) {
          onDirContentsLoaded(directory, result.items, preserveScroll.getAndSet(true))
        }
      }
      override fun onFailure(cause:Throwable) {
        log.error("Failed to browse $directory", cause)
        fileList.setEmptyText2("Failed to browse ${directory?.name ?: "root"}: $cause")
        // Shows an empty list, so the error text set just above appears as the list's empty text.
        showFiles(listOf(), preserveScroll=false)
      }
    })
    fileList.showLoading()

    updatePath()
  }

  // The empty text is set before the files are shown, so a directory with no entries says it is
  // empty instead of showing an earlier error.
  internal fun onDirContentsLoaded(directory: IFile?, result: List<IFile>, preserveScroll: Boolean) {
    fileList.setEmptyText2("${directory?.name ?: "root"} is empty")
    log.debug("${directory?.absoluteFileName ?: "/"}: ${result.size}")
    showFiles(result, preserveScroll)
  }

  private fun showFiles(files:List<IFile>, preserveScroll:Boolean) {
    // Sorts using the configuration at this moment. The result is kept so a later sort change or
    // the context menu can reuse it.
    currentDirContents = App.config.browserSort.sort(files)
    if (preserveScroll) {
      // Records the current scroll first, so the restore below reapplies it after the list
      // contents are replaced.
      scrollOffsets[currentDir] = fileList.getScroll()
    }
    fileList.files = currentDirContents!!
    // restore the remembered scroll position of the current directory, if any
    scrollOffsets[currentDir]?.let { scroll ->
      fileList.scroll(scroll)
    }
  }

  private fun showSlideshow(fileOrDir:IFile?, random:Boolean, protectData:Boolean) {
    // A null argument or a directory gives a folder slideshow; only a regular file gives a
    // single-image slideshow.
    val show1File = (fileOrDir?.isFile == true)
    if (show1File && !fileOrDir!!.isImageFile(imageTypes)) {
      App.toast("File ${fileOrDir.name} is not an image, cannot show")
      return
    }

    // create a stream source rooted at the given file or directory
    val ss = source!!.copy(rootFiles = if (fileOrDir != null) setOf(Root(fileOrDir)) else setOf())

    // Only the single-image case passes `ImageSizeFilterEnum.AllImages`; the folder case keeps
    // `SlideshowConfig`'s default filter.
    if (show1File) {
      // user wants to show single image, not a folder, so show that image as-is
      PhotoFrameActivity.launch(activity, SlideshowConfig(SList.of(ss), random, protectData, false, null, imageSizeFilter=ImageSizeFilterEnum.AllImages))
    } else {
      PhotoFrameActivity.launch(activity, SlideshowConfig(SList.of(ss), random, protectData, false))
    }
  }

  private fun showContextMenuFor(fileOrDir:IFile) {
    if (fileOrDir.isDirectory) {
      AlertDialog.Builder(activity)
          .setTitle(fileOrDir.name)
          .setItems(arrayOf("Slideshow", "Random Slideshow", "Root stream here")) { d, i ->
            when (i) {
              0 -> showSlideshow(fileOrDir, random=false, protectData=true)
              1 -> showSlideshow(fileOrDir, random=true, protectData=true)
              2 -> {
                // Loads the saved stream list and finds this stream by id. It replaces that stream
                // with a copy that has one more root, saves the list, then tells the listener.
                val list = StreamSource.SList.load(activity)
                val stream = list.byId(source!!.id)
                list.replaceWith(stream.copy(rootFiles=stream.rootFiles + Root(fileOrDir)))
                list.save(activity)

                listener?.onRootAdded()
              }
              else -> throw RuntimeException("Unimplemented choice: $i")
            }
          }
          .show()
    } else {
      AlertDialog.Builder(activity)
          .setTitle(fileOrDir.name)
          .setItems(arrayOf("Slideshow starting from here")) { d, i ->
            when (i) {
              0 -> {
                // skip all files preceding the chosen one, so that the slideshow starts here
                val files = currentDirContents!!.dropWhile { it != fileOrDir }

                // Empty when the chosen file is no longer in the shown contents. For contents [a,
                // b, c] with b chosen, `files` is [b, c].
                if (files.isEmpty()) {
                  log.info("Unexpected: $currentDirContents does not contain $fileOrDir???")
                  App.toast("The file ${fileOrDir.name} has been deleted, please try again")
                } else {
                  // Keeps directories and image files. For example, [b.jpg, notes.txt, sub]
                  // becomes [b.jpg, sub].
                  val images = files.filter {
                      it.isDirectory || it.isImageFile(imageTypes) }
                  if (images.isEmpty()) {
                    App.toast("No image files found")
                  } else {
                    // create a stream source rooted at the remaining files and directories
                    val ss = source!!.copy(rootFiles = images.map { Root(it) }.toSet())
                    log.info("Starting slideshow of ${ss.rootFiles.size} item(s)")
                    // The slideshow is sequential with data protection on; its roots are the
                    // chosen file and everything after it in the current sort order.
                    PhotoFrameActivity.launch(activity, SlideshowConfig(SList.of(ss), false, true, false))
                  }
                }
              }
              else -> throw RuntimeException("Unimplemented choice: $i")
            }
          }
          .show()
    }
  }

  // Reposts itself every 300 ms on the view's handler while attached, and `onDetachedFromWindow`
  // removes it. Each pass reflects the file list's current polling error.
  private val retryfsUIUpdater = object:Runnable {
    override fun run() {
      val retryFSError = fileList.getRetryFSError()
      offlineError.visibility = if (retryFSError == null) View.GONE else View.VISIBLE
      if (retryFSError != null) {
        val text = "Error polling stream, showing cached content: ${retryFSError.asUserDisplayableString}"
        offlineErrorText.text = text
      }
      handler.postDelayed(this, 300)
    }
  }

  private fun updatePath() {
    val path = currentDir
    // The top level is shown as "/", and any other directory as "/" followed by its absolute file
    // name.
    this.path.text = if (path == null) "/" else "/${path.absoluteFileName}"
  }
}
