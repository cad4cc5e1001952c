package sk.quabevan.photoframe.stream

import android.app.Activity
import android.content.Context
import androidx.annotation.DrawableRes
import com.box.androidsdk.content.auth.BoxAuthentication
import com.dropbox.core.DbxException
import com.dropbox.core.v2.DbxClientV2
import com.gitlab.mvysny.icloudphotopublicshare.ICloudClient
import com.google.common.net.HostAndPort
import java.io.File
import java.io.Serializable
import java.util.UUID
import org.fourthline.cling.model.types.UDN
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.util.Boxable
import sk.quabevan.aedict.util.Unboxable
import sk.quabevan.aedict.util.boxToStream
import sk.quabevan.aedict.util.typedmap.Box
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.R
import sk.quabevan.photoframe.fs.CacheFileSystem
import sk.quabevan.photoframe.fs.FileCache
import sk.quabevan.photoframe.fs.IFileSystem
import sk.quabevan.photoframe.fs.IFileSystem.IFile
import sk.quabevan.photoframe.fs.RetryFileSystem
import sk.quabevan.photoframe.fs.UnionFileSystem
import sk.quabevan.photoframe.fs.chroot
import sk.quabevan.photoframe.fs.mount
import sk.quabevan.photoframe.fsimpl.box.BoxAuthFragment
import sk.quabevan.photoframe.fsimpl.box.BoxFileSystem
import sk.quabevan.photoframe.fsimpl.cache.CacheBitmapTransformer
import sk.quabevan.photoframe.fsimpl.cache.DB
import sk.quabevan.photoframe.fsimpl.cache.ThumbnailCache
import sk.quabevan.photoframe.fsimpl.dlna.DlnaFileSystem
import sk.quabevan.photoframe.fsimpl.dropbox.DropboxFileSystem
import sk.quabevan.photoframe.fsimpl.dropbox.DropboxManager
import sk.quabevan.photoframe.fsimpl.flickr.FlickrAuth
import sk.quabevan.photoframe.fsimpl.flickr.FlickrFileSystem
import sk.quabevan.photoframe.fsimpl.google.GoogleDriveFileSystem
import sk.quabevan.photoframe.fsimpl.google.GoogleDriveManager
import sk.quabevan.photoframe.fsimpl.googlephotos.GooglePhotoManager
import sk.quabevan.photoframe.fsimpl.googlephotos.GooglePhotosFileSystem
import sk.quabevan.photoframe.fsimpl.icloud.ICloudFileSystem
import sk.quabevan.photoframe.fsimpl.local.AndroidLocalFS
import sk.quabevan.photoframe.fsimpl.local.GalleryFileSystem
import sk.quabevan.photoframe.fsimpl.local.LocalFSWithThumbnails
import sk.quabevan.photoframe.fsimpl.mega.MegaFileSystem
import sk.quabevan.photoframe.fsimpl.mega.MegaNativeFileSystem
import sk.quabevan.photoframe.fsimpl.onedrive.OneDriveAuth
import sk.quabevan.photoframe.fsimpl.onedrive.OneDriveFileSystem2
import sk.quabevan.photoframe.fsimpl.owncloud.OwncloudFileSystem
import sk.quabevan.photoframe.fsimpl.samba.SambaFileSystem
import sk.quabevan.photoframe.fsimpl.samba3.Samba3FileSystem
import sk.quabevan.photoframe.fsimpl.sftp.SftpFileSystem
import sk.quabevan.photoframe.util.Observable
import sk.quabevan.photoframe.util.days
import sk.quabevan.photoframe.util.isFileNotFound
import sk.quabevan.photoframe.util.android.checkUIThread

/**
 * A source of information - effectively a [IFileSystem].
 * @property id A UUID uniquely identifying this source.
 * @property title A user-defined title of the source
 * @property token A OAuth token, or SSH host fingerprint
 * @property tokenSecret A OAuth token secret
 * @property url A OwnCloud url, or Samba connect string
 * @property username A username to connect to [url]
 * @property password A password to connect to [url]
 */
data class StreamSource private constructor (
  @JvmField val id: String,
  @JvmField var title: String,
  @JvmField val type: Type,
  @JvmField var token: String? = null,
  @JvmField var tokenSecret: String? = null,
  @JvmField var url: String? = null,
  @JvmField var username: String? = null,
  @JvmField var password: String? = null,

  /**
   * A set of root files; the [IFileSystem]s returned by [newFileSystem] will be chrooted
   * to these paths.
   */
  @JvmField var rootFiles: Set<Root> = setOf()
) : Serializable, Boxable {
  /**
   * This check runs for every construction path, including copy() and unbox().
   */
  init {
    require (title.isNotBlank(), { "The stream title cannot be blank: $title" })
  }

  val humanReadableLocation: String get() = buildString {
    append(type.caption)
    // A title equal to the caption is not repeated. For example, "Dropbox foo /Photos" versus just
    // "Gallery".
    if (title != type.caption) {
      append(" ")
      append(title)
    }
    rootFiles.forEach { append(" /").append(it.root.absoluteFileName) }
  }

  val isRemote: Boolean get() = type.remote

  /** foo or Dropbox: foo */
  val wholeTitle: String get() = if (title == type.caption) title else "${type.caption}: $title"

  /**
   * Calculates the cache stats from the files directly in the main cache directory.
   * May take some time on slower devices.
   */
  val cacheStats: CacheStats get() {
    if (!isRemote) return CacheStats.EMPTY
    val cacheDir = getCacheDir(CacheType.Main)
    if (!cacheDir.exists()) return CacheStats.EMPTY
    // listFiles() returns null when the directory cannot be listed; that case is treated as empty.
    // Only direct children are counted.
    val direct: Array<File> = cacheDir.listFiles() ?: arrayOf()
    val totalSize = direct.sumOf { it.length() }
    return CacheStats(direct.size, totalSize, App.config.cacheSizeBytes.estimateMaxCacheSize(totalSize))
  }

  private fun getCacheSize(type: CacheType): Long {
    if (!isRemote) return 0
    val cacheDir = getCacheDir(type)
    if (!cacheDir.exists()) return 0
    // Only top-level entries are summed, and local sources always report 0.
    return (cacheDir.listFiles() ?: arrayOf()).sumOf { it.length() }
  }

  /**
   * Calculates the cache size. May take some time on slower devices.
   */
  val cacheSize: Long get() = CacheType.values().sumOf { this.getCacheSize(it) }

  fun validate() {
    require(title.isNotBlank())
    type.validate(this)
  }

  /**
   * The keys must match those read in unbox(). The type is stored by enum name, so renaming a Type
   * constant makes previously saved lists fail in Type.valueOf.
   */
  override fun box(): Box = Box()
      .putString("title", title)
      .putString("id", id)
      .putString("type", type.name)
      .putString("url", url)
      .putString("username", username)
      .putString("password", password)
      .putString("token", token)
      .putString("tokenSecret", tokenSecret)
      .putListOfBoxables("rootFiles", rootFiles)

  /**
   * Creates a new stream file system. The file system should be closed once no longer needed.
   * @param root if true then the filesystem will not be chrooted to [rootFiles].
   * @param cached whether to return a cached filesystem
   * @return the file system, never null.
   */
  fun newFileSystem(context: Context, root: Boolean, cached: Boolean, retryFS: Boolean = false): ThumbnailCache.ThumbnailCacheFileSystem {
    var fs = newFileSystem(context, root)
    // The remote check is made on the built file system, which may already be a union of chrooted
    // roots. Local sources never get the file and dir-list caches.
    if (cached && fs.isRemote) {
      val transformer = CacheBitmapTransformer(CacheBitmapTransformer.getMaxSize(context), true)
      fs = CacheFileSystem(fs, fileCache, dirCache, transformer)
      log.debug("Returning cached FS: $fs")
    }
    val cacheDir = getCacheDir(CacheType.Thumbnail)
    // The thumbnail cache always wraps the outermost layer. The retry layer sits between it and
    // the file cache, and only for remote file systems. Int.MAX_VALUE makes the retry count
    // effectively unbounded.
    return ThumbnailCache(cacheDir, this).fillCache(if (retryFS && fs.isRemote) {
      RetryFileSystem(fs, Int.MAX_VALUE, isWifiOn = Observable(true))
    } else {
      fs
    })
  }

  /**
   * Provides a cache which keeps the fully decoded file, typically Bitmap (see
   * [CacheBitmapTransformer]).
   */
  private val fileCache: FileCache
    get() {
      val cacheDir = getCacheDir(CacheType.Main)
      val index = DB.get(this, CacheType.Main).cacheIndex
      val maxCacheSizeBytes = App.config.cacheSizeBytes
      val fileCache = FileCache.get(cacheDir, maxCacheSizeBytes, index)
      val isShortLivedCache = App.config.isShortLivedCache
      // A short-lived cache keeps files for 1 day and prunes them; otherwise files are kept for 30
      // days.
      fileCache.setMaxCachedFileAge((if (isShortLivedCache) 1 else 30).days)
      fileCache.setPruneCache(isShortLivedCache)
      return fileCache
    }

  /**
   * Provides a cache which keeps the list of files on given dir (a string).
   */
  private val dirCache: FileCache
    get() {
      val cacheDir = getCacheDir(CacheType.DirList)
      val index = DB.get(this, CacheType.DirList).cacheIndex
      val maxCacheSizeBytes = App.config.cacheSizeBytes
      return FileCache.get(cacheDir, maxCacheSizeBytes, index)
    }

  val cachedFiles: IFileSystem get() = fileCache.cachedFiles

  private fun getCacheDir(type: CacheType): File {
    // The directory name is the id without dashes plus the classifier. For example, id "ab-12"
    // gives "tmp_cache_ab12", "tmp_cache_ab12thumbnail" and "tmp_cache_ab12dirlist". Main has a
    // null classifier, so it gets no suffix.
    return File(App.get().myCacheDir, ("tmp_cache_" + id.replace("-", "") + type.classifier.orEmpty()))
  }

  /**
   * Called when the source has been deleted. Clears caches for this source
   * and unlinks its type if no other stream of this type exists.
   * @param context the activity used to unlink the type
   * @param isLastOfThisType true if this is the only stream of this type, and the type provider should unlink itself.
   */
  fun onDelete(context: Activity, isLastOfThisType: Boolean) {
    log.info("$this has been deleted, unlinking=$isLastOfThisType")
    // The service is unlinked only when no other stream of this type remains, because the link is
    // shared by the whole type. Caches are then cleared either way.
    if (isLastOfThisType) type.unlink(context)
    log.info("$this: clearing caches")
    clearCache()
    log.info("$this: delete successful")
  }

  fun clearCache() {
    CacheType.values().forEach {
      // Each cache type has its own directory and DB index, and both are cleared together.
      FileCache.clear(getCacheDir(it), DB.get(this, it).cacheIndex)
    }
  }

  private fun newFileSystem(context: Context, root: Boolean): IFileSystem {
    // Throws when the type's service is not linked. For Px500 and Instagram this always happens
    // before their UnsupportedOperationException is reached.
    var fs = if (type.isLinked(context)) type.newFileSystem(this, context) else throw IllegalStateException("$type is not linked!")
    // With no roots, the whole file system is returned. With several roots, each is chrooted and
    // the results are merged into one union.
    if (!root && rootFiles.isNotEmpty()) {
      val fsList = rootFiles.map { fs.chroot(it.root) }
      fs = UnionFileSystem.of(fsList)
    }
    return fs
  }

  override fun toString(): String = "StreamSource{#$id '$title' $type $rootFiles}"

  /**
   * Equality and hash use only the id; title, type, credentials and roots are ignored. This
   * overrides the data-class versions, so an edited copy with the same id still equals the stored
   * one.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    val that = other as StreamSource

    if (id != that.id) return false

    return true
  }

  override fun hashCode(): Int {
    return id.hashCode()
  }

  /**
   * True only when there is exactly one root and that root is a file.
   */
  val isSingleFile: Boolean get() = rootFiles.size == 1 && rootFiles.first().root.isFile

  /**
   * The new id makes the clone unequal to the original and gives it its own cache directories. The
   * roots are dropped; the credentials are copied over as they are.
   */
  fun clone(): StreamSource = copy(id = UUID.randomUUID().toString(), title = "Clone of $title", rootFiles = emptySet())

  companion object : Unboxable<StreamSource> {
    private val log = LoggerFactory.getLogger(StreamSource::class.java)
    @JvmStatic
    fun create(title: String?, type: Type): StreamSource = StreamSource(UUID.randomUUID().toString(), if (title.isNullOrBlank()) type.caption else title, type)

    // Type.valueOf throws IllegalArgumentException for a name no longer in the enum. The
    // constructor's init block also re-checks that the stored title is not blank.
    @JvmStatic
    override fun unbox(box: Box): StreamSource = StreamSource(id = box.get("id").string().get(),
      title = box.get("title").string().get(),
      type = Type.valueOf(box.get("type").string().get()),
      url = box.get("url").string().orNull(),
      rootFiles = box.get("rootFiles").listOf(Root::class.java).get().toSet())
      .also {
        it.username = box.get("username").string().orNull()
        it.password = box.get("password").string().orNull()
        it.token = box.get("token").string().orNull()
        it.tokenSecret = box.get("tokenSecret").string().orNull()
      }

    @JvmStatic
    @Throws(DbxException::class)
    fun dropbox(manager: DbxClientV2): StreamSource = create(manager.users().currentAccount.email, Type.Dropbox)

    @JvmStatic
    fun googleDrive(accountName: String?): StreamSource = create(null, Type.GoogleDrive).also { it.username = accountName }

    @JvmStatic
    fun googlePhotos(accountName: String?): StreamSource = create(null, Type.GooglePhotos).also { it.username = accountName }

    @JvmStatic
    fun gallery(): StreamSource = create(null, Type.Gallery)
  }

  /**
   * A root file of a [StreamSource]; see [rootFiles].
   */
  data class Root(val root: IFile) : Serializable, Boxable {
    override fun box(): Box = Box().putBoxable("root", root)

    override fun toString(): String = "{$root}"

    companion object : Unboxable<Root> {
      @JvmStatic
      override fun unbox(box: Box): Root = Root(root = box.get("root").boxable(IFile::class.java).get())
    }
  }

  /**
   * A [StreamSource] list which can be saved to and loaded from the app's private storage.
   */
  class SList() : Boxable, Serializable {
    @JvmField val sources = mutableListOf<StreamSource>()

    constructor(sources: List<StreamSource>) : this() {
      this.sources.addAll(sources)
    }

    /**
     * Lists the sources whose service must be linked again before a file system can be created.
     */
    fun getUnlinked(ctx: Context): List<StreamSource> = sources.filter { !it.type.isLinked(ctx) }

    override fun box(): Box = Box().putListOfBoxables("sources", sources)

    fun hasDropbox(): Boolean = has(Type.Dropbox)

    fun save(context: Context) {
      // Must be called on the UI thread, which is checked before any file access.
      checkUIThread()
      // validate
      for (source in sources) source.validate()
      // save
      try {
        // The file name must match the one read in load().
        context.openFileOutput("streamsources.dat", Context.MODE_PRIVATE).use { out -> boxToStream(out) }
      } catch (e: Exception) {
        log.error("Failed to save streamslist", e)
        App.snackbar(context, "Failed to save stream list: $e")
      }
    }

    fun hasGoogleDrive(): Boolean = has(Type.GoogleDrive)

    fun hasGooglePhotos(): Boolean = has(Type.GooglePhotos)

    fun hasGallery(): Boolean = has(Type.Gallery)

    fun has(type: Type): Boolean = sources.any { it.type == type }

    fun byId(id: String): StreamSource = byIdNull(id) ?: throw RuntimeException("No source with id $id, current streams: $sources")

    fun byIdNull(id: String): StreamSource? = sources.firstOrNull { it.id == id}

    /**
     * Replaces the first entry with the same id, keeping its position. Throws if there is none.
     */
    fun replaceWith(updated: StreamSource) {
      for (i in sources.indices) {
        val source = sources[i]
        if (source.id == updated.id) {
          sources[i] = updated
          return
        }
      }
      throw RuntimeException("Cannot update $updated: No source with id ${updated.id}")
    }

    val isRemote: Boolean get() = sources.any { it.isRemote }

    fun isEmpty(): Boolean = sources.isEmpty()

    val humanReadableLocation: String get() {
      if (sources.isEmpty()) return "[]"
      // A single source is shown without brackets.
      if (sources.size == 1) return sources[0].humanReadableLocation
      return sources.joinToString(prefix = "[", postfix = "]") { it.humanReadableLocation }
    }

    val isSingleFile: Boolean get() = sources.size == 1 && sources[0].isSingleFile

    /**
     * Safe to call first() here, since isSingleFile guarantees exactly one root.
     */
    val singleFile: IFile? get() = if (isSingleFile) sources[0].rootFiles.first().root else null

    override fun toString(): String = sources.toString()

    companion object : Unboxable<SList> {
      private val log = LoggerFactory.getLogger(SList::class.java)
      @JvmStatic
      fun of(vararg src: StreamSource): SList = SList().also { it.sources.addAll(src) }

      @JvmStatic
      override fun unbox(box: Box): SList {
        return SList().also {
          it.sources.addAll(box.get("sources").listOf(StreamSource::class.java).get())
        }
      }

      @JvmStatic
      fun load(context: Context): SList {
        checkUIThread()
        // load
        try {
          // Returns straight from inside use, so the stream is closed before the result leaves.
          context.openFileInput("streamsources.dat").use { input -> return SList.unboxFromStream(input) }
        } catch (e: Exception) {
          // A missing file is the normal first-run case and is not reported. Any other failure
          // keeps the file as it is and shows a Gallery-only list without saving it.
          if (!e.isFileNotFound()) {
            log.error("Failed to load streamslist", e)
            App.snackbar(context, "Failed to load stream list: $e")
            return SList().also { it.sources.add(StreamSource.gallery()) }
          }
        }
        // if this is the first time ever - init
        return SList().also { it.sources.add(StreamSource.gallery()) }.also { it.save(context) }
      }
    }
  }

  /**
   * How much of the directory tree is cached.
   * @property usagePercent percentage of the cache being used, max 100
   */
  class CacheStats(val cachedFiles: Int, val totalSizeBytes: Long, val maxCacheSize: Long) {
    init {
      // Negative counts or sizes are rejected at construction.
      require(cachedFiles >= 0) { "Parameter cachedFiles: invalid value $cachedFiles: must be 0 or greater" }
      require(totalSizeBytes >= 0) { "Parameter totalSizeBytes: invalid value $totalSizeBytes: must be 0 or greater" }
      require(maxCacheSize >= 0) { "Parameter maxCacheSize: invalid value $maxCacheSize: must be 0 or greater" }
    }
    val isEmpty: Boolean get() = cachedFiles == 0
    val usagePercent: Int get() {
      // For example, 50 MB used of 200 MB gives 25. Zero capacity yields 0 instead of dividing by
      // zero, and values over 100 are capped.
      val percent = if (maxCacheSize == 0L) 0 else (totalSizeBytes * 100 / maxCacheSize).toInt()
      return if (percent <= 100) percent else 100
    }

    companion object {
      val EMPTY: CacheStats = CacheStats(0, 0L, 0L)
    }
  }

  /**
   * A null classifier means the main cache directory has no suffix.
   */
  enum class CacheType(@JvmField val classifier: String?) {
    Main(null),
    Thumbnail("thumbnail"),
    DirList("dirlist")
  }

  /**
   * The kind of a stream source; creates the [IFileSystem] for a [StreamSource] of this kind.
   *
   * [Samba3] accepts a string in the form `server/share`.
   */
  enum class Type(
    /** The drawable icon */
    @DrawableRes val icon: Int,

    /** A short human-friendly description */
    val caption: String,
    /**
     * Whether this file system downloads files from remote location or not. Local file abstractions
     * (Gallery) are not remote. Remote file systems might be cached when created via [StreamSource.newFileSystem].
     */
    val remote: Boolean
  ) {
    /**
     * Phone storage and the gallery are merged into one tree, which is wrapped so that local files
     * get thumbnails.
     */
    Gallery(R.drawable.internal_memory, "Gallery", false) {
      override fun newFileSystem(src: StreamSource, context: Context): IFileSystem {
        val fsList = listOf(
          AndroidLocalFS().mount("Phone Internal Memory"),
          GalleryFileSystem(context)
        )
        return LocalFSWithThumbnails(context, UnionFileSystem.of(fsList))
      }

      override fun unlink(context: Activity) {}

      override fun isLinked(context: Context): Boolean = true

      override fun getDescription(stream: StreamSource): String = "Photos stored on your phone"
    },
    OwnCloud(R.drawable.owncloud, "OwnCloud/NextCloud", true) {
      override fun validate(source: StreamSource) {
        require(!source.url.isNullOrBlank()) { "url" }
      }

      override fun newFileSystem(src: StreamSource, context: Context): IFileSystem =
        OwncloudFileSystem(context, src.url!!, src.username, src.password)

      override fun unlink(context: Activity) {}

      override fun isLinked(context: Context): Boolean = true
    },
    Dropbox(R.drawable.dropbox, "Dropbox", true) {
      // The file system is built from the shared DropboxManager client, not from this source's
      // fields.
      override fun newFileSystem(src: StreamSource, context: Context): IFileSystem = DropboxFileSystem(DropboxManager.get().client)
      override fun unlink(context: Activity) = DropboxManager.get().unlink()
      override fun isLinked(context: Context): Boolean = DropboxManager.get().isLinked
      override val supportsMultipleInstances: Boolean
        get() = false
    },
    GoogleDrive(R.drawable.google_drive, "Google Drive", true) {
      override fun newFileSystem(src: StreamSource, context: Context): IFileSystem = GoogleDriveFileSystem.get(GoogleDriveManager.drive)
      override fun unlink(context: Activity) = GoogleDriveManager.unlink()
      override fun isLinked(context: Context): Boolean = GoogleDriveManager.isLinked()
      override fun getDescription(stream: StreamSource): String? = if (stream.username != null) "as " + stream.username else null
      override val supportsMultipleInstances: Boolean
        get() = false
      override fun isSupported(activity: Activity): Boolean = true
    },
    Flickr(R.drawable.flickr, "Flickr", true) {
      override fun newFileSystem(src: StreamSource, context: Context): IFileSystem = FlickrFileSystem()

      override fun unlink(context: Activity) = FlickrAuth.unlink()

      override fun isLinked(context: Context): Boolean = FlickrAuth.isLinked()

      override val supportsMultipleInstances: Boolean get() = false
    },
    OneDrive(R.drawable.onedrive, "OneDrive", true) {
      override fun newFileSystem(src: StreamSource, context: Context): IFileSystem = OneDriveFileSystem2()

      override fun unlink(context: Activity) = OneDriveAuth.unlink()

      override fun isLinked(context: Context): Boolean = OneDriveAuth.isLinked()

      override val supportsMultipleInstances: Boolean get() = false
    },
    Samba(R.drawable.smb, "Windows Samba Share (old)", true) {
      override fun validate(source: StreamSource) {
        require(!source.url.isNullOrBlank()) { "url" }
      }

      override fun newFileSystem(src: StreamSource, context: Context): IFileSystem =
        SambaFileSystem(src.url!!, src.username, src.password)

      override fun unlink(context: Activity) {}

      override fun isLinked(context: Context): Boolean = true
    },
    Mega(R.drawable.mega, "Mega", true) {
      override fun validate(source: StreamSource) {
        require(!source.username.isNullOrBlank()) { "username" }
        require(!source.password.isNullOrBlank()) { "password" }
      }

      override fun newFileSystem(src: StreamSource, context: Context): IFileSystem {
        return if (App.config.isMegaNativeFileSystem) {
          MegaNativeFileSystem(src.username!!, src.password!!) // !! - are checked by validate()
        } else {
          MegaFileSystem(src.username!!, src.password!!) // !! - are checked by validate()
        }
      }

      override fun unlink(context: Activity) {}

      override fun isLinked(context: Context): Boolean = true
    },
    Px500(R.drawable.px500, "500px", true) {
      override fun newFileSystem(src: StreamSource, context: Context): IFileSystem {
        throw UnsupportedOperationException("500px API has been shut down")
      }

      override fun unlink(context: Activity) {}

      override fun isLinked(context: Context): Boolean = false

      override fun getDescription(stream: StreamSource): String? = if (stream.token ==
          null || stream.tokenSecret == null || stream.username == null) "Fresh This Week" else null

      override fun isSupported(activity: Activity): Boolean = false
    },
    Instagram(R.drawable.instagram, "Instagram", true) {
      override fun validate(source: StreamSource) {
        requireNotNull(source.token) { "token" }
      }

      override fun newFileSystem(src: StreamSource, context: Context): IFileSystem {
        throw UnsupportedOperationException("Instagram API has been shut down; the Graph API only supports Business and Creators accounts")
      }

      override fun unlink(context: Activity) {}

      override fun isLinked(context: Context): Boolean = false

      override fun isSupported(activity: Activity): Boolean = false
    },
    Sftp(R.drawable.ssh, "SSH/SFTP", true) {
      override fun validate(source: StreamSource) {
        requireNotNull(source.url) { "hostname" }
        requireNotNull(source.username) { "username" }
        requireNotNull(source.token) { "host key" }
      }

      override fun getDescription(stream: StreamSource): String = "All photos on your account"

      override fun newFileSystem(src: StreamSource, context: Context): IFileSystem {
        // A url without a port uses 22. For example, "nas:2222" gives host "nas" and port 2222.
        val parsed: HostAndPort = HostAndPort.fromString(src.url!!).withDefaultPort(22) // !! - validated by validate()
        return SftpFileSystem(src.username!!, src.password, parsed.host, parsed.port, src.token!!) // !! - validated by validate()
      }

      override fun unlink(context: Activity) {}

      override fun isLinked(context: Context): Boolean = true
    },
    Dlna(R.drawable.dlna, "DLNA server", true) {
      override fun validate(source: StreamSource) {
        require(!source.url.isNullOrBlank()) { "DLNA server ID" }
      }

      override fun getDescription(stream: StreamSource): String = "All photos from your DLNA server"

      override fun newFileSystem(src: StreamSource, context: Context): IFileSystem {
        // validate() rejects a blank url, but it is not called here.
        val deviceUDN: UDN = UDN.valueOf(src.url!!) // !!: shouldn't be null
        return DlnaFileSystem(deviceUDN)
      }

      override fun unlink(context: Activity) {}

      override fun isLinked(context: Context): Boolean = true
    },
    Box(R.drawable.box, "Box", true) {
      override fun newFileSystem(src: StreamSource, context: Context): IFileSystem = BoxFileSystem()
      override fun unlink(context: Activity) = BoxAuthentication.getInstance().logoutAllUsers(context)
      override fun isLinked(context: Context): Boolean = BoxAuthFragment.isLinked(context)
      override val supportsMultipleInstances: Boolean
        get() = false
    },
    GooglePhotos(R.drawable.google_photos, "Google Photos", true) {
      override fun newFileSystem(src: StreamSource, context: Context): IFileSystem = GooglePhotosFileSystem(GooglePhotoManager.newRequestFactory())
      override fun unlink(context: Activity) = GooglePhotoManager.unlink()
      override fun isLinked(context: Context): Boolean = GooglePhotoManager.isLinked
      override fun getDescription(stream: StreamSource): String? = if (stream.username != null) "as " + stream.username else null
      override val customDeleteLabel: String get() = "Disconnect from Google Photos"
      override val supportsMultipleInstances: Boolean
        get() = false
      override val supportsRename: Boolean
        get() = false
      override val supportsClone: Boolean
        get() = false
      override fun isSupported(activity: Activity): Boolean = true
    },
    Samba3(R.drawable.smb, "Windows Samba Share (New)", true) {
      override fun validate(source: StreamSource) {
        require(!source.url.isNullOrBlank()) { "url" }
      }

      override fun newFileSystem(src: StreamSource, context: Context): IFileSystem {
        // Everything before the first slash is the server and the rest is the share. For example,
        // "nas/photos/2020" gives "nas" and "photos/2020". Without a slash, both substring calls
        // return the whole url.
        val url = src.url!!
        val server = url.substringBefore('/')
        val share = url.substringAfter('/')
        return Samba3FileSystem(server, share, src.username, src.password)
      }

      override fun unlink(context: Activity) {}

      override fun isLinked(context: Context): Boolean = true
    },
    ICloud(R.drawable.icloud_logo, "iCloud Drive Public Shared Folder", true) {
      override fun validate(source: StreamSource) {
        require(!source.url.isNullOrBlank()) { "url" }
      }

      override fun newFileSystem(src: StreamSource, context: Context): IFileSystem {
        return ICloudFileSystem(ICloudClient(src.url!!))
      }

      override fun unlink(context: Activity) {}

      override fun isLinked(context: Context): Boolean = true
    },
    ;

    /**
     * Creates new file system. Must be closed once no longer needed!.
     */
    abstract fun newFileSystem(src: StreamSource, context: Context): IFileSystem

    /**
     * Validates the settings of given [source]; throws IllegalArgumentException if they are invalid.
     */
    open fun validate(source: StreamSource) {}

    /**
     * Unlinks from the service. The service can be re-linked again later.
     */
    abstract fun unlink(context: Activity)

    /**
     * Defaults to true
     */
    open val supportsMultipleInstances: Boolean get() = true

    open val supportsRename: Boolean get() = true

    /**
     * Call this to get a descriptive label of the underlying service, e.g. "as" followed by the
     * account name; null if there is none.
     */
    open fun getDescription(stream: StreamSource): String? = null

    open val supportsClone: Boolean get() = true

    /**
     * If this returns non-null then it will be used as label for "Delete Stream" button.
     */
    open val customDeleteLabel: String? get() = null

    abstract fun isLinked(context: Context): Boolean

    /**
     * Whether this type can be used; types whose service API is no longer available return false.
     */
    open fun isSupported(activity: Activity): Boolean = true
  }
}
