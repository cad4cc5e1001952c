/*
 * Shows a file system directory as a grid of square cells, each with a folder, a generic file icon
 * or a lazily loaded thumbnail, and the file name. The file system is set once. A ThumbnailLoader
 * exists only while the view is attached to a window and a file system is set, and loaded bitmaps
 * are kept in a soft-reference map that is cleared on detach or when the directory changes.
 * Assigning files replaces the adapter and moves focus to the first item. ScrollOffset records the
 * first visible position, its pixel offset and the focused file, and restores them later.
 */
package sk.quabevan.photoframe.browser

import android.content.Context
import android.graphics.Bitmap
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.gray
import org.jetbrains.anko.opaque
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.dip
import org.jetbrains.anko.internals.AnkoInternals
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.R
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.fs.RetryFileSystem
import sk.quabevan.photoframe.fs.findDelegate
import sk.quabevan.photoframe.fsimpl.cache.ThumbnailCache
import sk.quabevan.photoframe.fsimpl.cache.ThumbnailLoader
import sk.quabevan.photoframe.util.android.AbstractLazyRecycler
import sk.quabevan.photoframe.util.android.GridAutofitLayoutManager
import sk.quabevan.photoframe.util.android.SquareFrameLayout
import sk.quabevan.photoframe.util.android.borderlessButton
import sk.quabevan.photoframe.util.android.setEnlargeOnFocus
import sk.quabevan.photoframe.util.closeQuietly
import java.io.IOException
import java.io.Serializable
import java.lang.ref.SoftReference

class FileListRecycler : AbstractLazyRecycler {

    /**
     * Both callbacks are called through a non-null assertion in GalleryViewHolder, so a listener
     * must be set before the user can click any cell.
     */
    interface FileClickListener {
        fun onFileClicked(file: IFileSystem.IFile)
        fun onShowContextMenu(file: IFileSystem.IFile)
    }

    private val imageTypes = App.config.imageTypes
    /**
     * May be assigned only once, and only with a ThumbnailCacheFileSystem, or the cast throws. A
     * remote file system must wrap a RetryFileSystem. If the view is not attached yet,
     * onAttachedToWindow creates the loader instead.
     */
    var fs: IFileSystem = IFileSystem.EMPTY
        set(value) {
            if (field != IFileSystem.EMPTY) throw IllegalStateException("FS already set, can't reset: $field")
            field = value as ThumbnailCache.ThumbnailCacheFileSystem
            this.retryFS = if (value.isRemote) {
                value.findDelegate(RetryFileSystem::class) ?: throw IllegalStateException("$value has no delegate of type ${RetryFileSystem::class}")
            } else null
            if (attachedToWindow) {
                initThumbnailLoader()
            }
        }
    /**
     * Stays null for local file systems, so getRetryFSError returns null for them.
     */
    private var retryFS: RetryFileSystem? = null
    /**
     * Lets the fs setter know whether it must create the loader now or leave that to
     * onAttachedToWindow.
     */
    private var attachedToWindow = false
    private var thumbnailLoader: ThumbnailLoader? = null
    /**
     * Soft references let the garbage collector reclaim thumbnails under memory pressure; a
     * cleared entry is simply loaded again.
     */
    private val thumbnailCache: MutableMap<IFileSystem.IFile, SoftReference<Bitmap>> = mutableMapOf()
    var onFileClickListener: FileClickListener? = null

    inner class GalleryViewHolder(private val galleryView: GalleryView) : RecyclerView.ViewHolder(galleryView) {

        init {
            // A recycled holder has a null file, so a click on it does nothing.
            itemView.setOnClickListener { file?.let { onFileClickListener!!.onFileClicked(it) } }
            // Returns true, consuming the long press, only when a context menu was requested for a
            // real file.
            itemView.setOnLongClickListener { file?.let { onFileClickListener!!.onShowContextMenu(it); true } ?: false }
        }

        var file: IFileSystem.IFile? = null
            set(value) {
                field = value
                this.galleryView.fileName.text = value?.name ?: ""
                showFileIcon()
            }

        private var thumbnailLoad: ThumbnailLoader.Cancelable? = null

        private fun showFileIcon() {
            // A reused holder must not receive a late thumbnail for its previous file, so any
            // pending load is cancelled first.
            thumbnailLoad?.cancel()
            thumbnailLoad = null

            val file = this.file
            if (file == null) galleryView.image.setImageDrawable(null)
            else when {
                file.isDirectory -> galleryView.image.setImageResource(R.drawable.ic_folder_dblue_24dp)
                !imageTypes.accepts(file) -> galleryView.image.setImageResource(R.drawable.ic_insert_drive_file_dblue_24dp)
                else -> {
                    val bitmap = thumbnailCache[file]?.get()
                    if (bitmap != null) {
                        galleryView.image.setImageBitmap(bitmap)
                    } else {
                        // The placeholder stays if thumbnailLoader is null, for example while
                        // detached.
                        galleryView.image.setImageResource(R.drawable.ic_insert_photo_dblue_24dp)
                        thumbnailLoad = thumbnailLoader?.load(file) { f, thumbnail ->
                            thumbnailCache[f] = SoftReference(thumbnail)
                            galleryView.image.setImageBitmap(thumbnail)
                            thumbnailLoad = null
                        }
                    }
                }
            }
        }
    }

    /**
     * The context is wrapped with the borderless button style attribute so the square cell looks
     * and reacts like a flat button.
     */
    class GalleryView(ctx: Context) : SquareFrameLayout(AnkoInternals.wrapContextIfNeeded(ctx, R.attr.borderlessButtonStyle)) {
        init {
            layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
            val padding = dip(1)
            setPadding(padding, padding, padding, padding)
            isFocusable = true
            borderlessButton()
        }

        val image: ImageView = imageView {
            scaleType = ImageView.ScaleType.CENTER_CROP
        }.lparams(matchParent, matchParent) {}

        /**
         * The name lies over the bottom of the image on a translucent strip; middle ellipsizing
         * keeps the start and the extension of long names visible.
         */
        val fileName: TextView = textView {
            singleLine = true
            ellipsize = TextUtils.TruncateAt.MIDDLE

            backgroundColor = 0xBB000000.toInt()

            val padding = dip(4)
            setPadding(padding, padding, padding, padding)

            gravity = Gravity.CENTER

            textColor = 0xffeeeeee.toInt()
        }.lparams(matchParent, wrapContent) {
            gravity = Gravity.BOTTOM
        }

        init {
            setEnlargeOnFocus()
        }
    }

    private inner class FileListAdapter(val files: List<IFileSystem.IFile>) : RecyclerView.Adapter<GalleryViewHolder>() {

        /**
         * Covers only the holders currently laid out as children, not every adapter position.
         */
        private fun getHolders(): Iterable<GalleryViewHolder> = with(recycler) {
            (0 until childCount).map { getChildViewHolder(getChildAt(it)) as GalleryViewHolder }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GalleryViewHolder {
            val galleryView = GalleryView(parent.context)
            return GalleryViewHolder(galleryView)
        }

        override fun onBindViewHolder(holder: GalleryViewHolder, position: Int) {
            // Setting the file here starts the icon or thumbnail logic for this position.
            holder.file = files[position]
            // focus the item whose focus was requested before it got bound
            if (holder.file == requestFocused) {
                holder.itemView.requestFocus()
                requestFocused = null
            }
        }

        override fun getItemCount(): Int {
            return files.size
        }

        /**
         * Clearing the file also cancels its pending thumbnail load.
         */
        override fun onViewRecycled(holder: GalleryViewHolder) {
            holder.file = null
        }

        private var requestFocused: IFileSystem.IFile? = null

        /**
         * A pending focus request wins over the actually focused child. When the target file is
         * not bound yet, the request is kept and onBindViewHolder applies it.
         */
        var focused: IFileSystem.IFile?
            get() = requestFocused ?: getHolders().firstOrNull { it.itemView.isFocused }?.file
            set(value) {
                requestFocused = value
                val next = getHolders().firstOrNull { it.file == value }
                next?.itemView?.requestFocus()
                if (next != null) requestFocused = null
            }
    }

    constructor(context: Context) : super(context) {
        // The grid fits as many columns as the thumbnail pixel size allows.
        this.layoutManager = GridAutofitLayoutManager(this.context, ThumbnailCache.getThumbnailSizePixels())

        this.recycler.setHasFixedSize(true)

        this.noResults.textColor = 0xdd.gray.opaque
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.layoutManager = GridAutofitLayoutManager(this.context, ThumbnailCache.getThumbnailSizePixels())

        this.recycler.setHasFixedSize(true)

        this.noResults.textColor = 0xdd.gray.opaque
    }

    /**
     * Does nothing if a loader already exists or no file system is set, so calling it from both
     * the fs setter and attach is harmless.
     */
    private fun initThumbnailLoader() {
        if (thumbnailLoader == null && fs != IFileSystem.EMPTY) {
            thumbnailLoader = ThumbnailLoader(
                    App.get().tmpDownload,
                    fs as ThumbnailCache.ThumbnailCacheFileSystem,
                    App.config.imageTypes.copy()
            )
        }
    }

    fun getRetryFSError(): IOException? {
        // Reports only an ongoing failure of the List operation.
        return retryFS?.getOngoing()?.get(RetryFileSystem.Op.List)
    }

    override fun onAttachedToWindow() {
        attachedToWindow = true
        super.onAttachedToWindow()

        initThumbnailLoader()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // The loader is closed and dropped together with the cached bitmaps; the next attach
        // builds a fresh loader.
        thumbnailLoader?.closeQuietly()
        thumbnailLoader = null
        thumbnailCache.clear()

        attachedToWindow = false
    }

    var files: List<IFileSystem.IFile>
        get() = (adapter as? FileListAdapter)?.files ?: emptyList()
        set(value) {
            // cheap cache clearing: cache is cleared only when files are from different directories
            if (this.files.isEmpty() || value.isEmpty() || this.files.first().parent != value.first().parent) thumbnailCache.clear()

            // toList copies the list, so later changes to the caller's list do not reach the
            // adapter.
            this.adapter = FileListAdapter(value.toList())
            // make sure first item is focused
            (adapter as FileListAdapter).focused = value.getOrNull(0)
        }

    fun setEmptyText2(emptyText2: String) {
        this.emptyText = emptyText2
    }

    fun showLoading() {
        this.indeterminate = true
    }

    fun getScroll(): ScrollOffset = ScrollOffset.of(recycler)

    fun scroll(offset: ScrollOffset) {
        offset.applyTo(recycler)
    }

    /**
     * Serializable, so the focused file is stored together with the two scroll numbers.
     */
    class ScrollOffset private constructor(
            private val index: Int,
            private val top: Int,
            val focused: IFileSystem.IFile?
    ) : Serializable {
        override fun toString(): String {
            return "ScrollOffset(index=$index, top=$top, focused=$focused)"
        }

        companion object {
            internal fun of(listView: RecyclerView): ScrollOffset = with(listView.layoutManager as GridLayoutManager) {
                // Returns -1 when nothing is visible, and then the offset falls back to 0.
                val firstVisiblePosition = findFirstVisibleItemPosition()
                // offset of the first visible item's top from the list's top padding
                val offset = if (firstVisiblePosition >= 0) findViewByPosition(firstVisiblePosition)?.let { it.top - listView.paddingTop } ?: 0 else 0
                ScrollOffset(firstVisiblePosition, offset, (listView.adapter as? FileListAdapter)?.focused)
            }
        }

        /**
         * Scrolls first, then focuses; a null focused file leaves the current focus alone.
         */
        internal fun applyTo(listView: RecyclerView) {
            (listView.layoutManager as GridLayoutManager).scrollToPositionWithOffset(index, top)
            if (focused != null) (listView.adapter as? FileListAdapter)?.focused = this.focused
        }
    }
}
