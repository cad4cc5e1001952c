/*
 * Wraps a file system so that image thumbnails are stored in a size-bounded file cache, keyed by
 * file id and last-modified time, and indexed by the thumbnail DB for the source. Full reads and
 * thumbnail fetches go to the delegate first. Each result that is an accepted image type is then
 * scaled into the cache, unless the delegate can already give thumbnails immediately. Thumbnail
 * requests are served from the cache first, and every other call is forwarded unchanged.
 */
package sk.quabevan.photoframe.fsimpl.cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.photoframe.App;
import sk.quabevan.photoframe.fs.CacheFileSystem;
import sk.quabevan.photoframe.fs.FileCache;
import sk.quabevan.photoframe.fs.IFileSystem;
import sk.quabevan.photoframe.stream.StreamSource;
import sk.quabevan.photoframe.util.android.ViewsKt;

public class ThumbnailCache {

    private static final Logger log = LoggerFactory.getLogger(ThumbnailCache.class);
    private final Object cacheLock = new Object();

    private final FileCache cache;
    private final CacheFileSystem.CacheTransform transform;

    public static int getThumbnailSizePixels() {
        // 100 dp converted to pixels for the current display, used as the bound given to the
        // bitmap transformer.
        return ViewsKt.getDp2px(100);
    }

    public ThumbnailCache(File cacheDir, StreamSource source) {
        // The byte budget comes from the app config, and the index comes from the shared thumbnail
        // DB for this source.
        cache = FileCache.get(cacheDir, App.getConfig().getThumbnailCacheSizeBytes(),
                DB.get(source, StreamSource.CacheType.Thumbnail).getCacheIndex());
        transform = new CacheBitmapTransformer(getThumbnailSizePixels(), false);
    }


    /**
     * Errors are logged and swallowed, so a failed transform never breaks the read or thumbnail
     * call that triggered it. Holding cacheLock across the check and the put stops two threads in
     * this cache from transforming the same file at once.
     */
    private void cache(final IFileSystem.LocalFile file, IFileSystem delegate) {
        try {
            if (!App.getConfig().getImageTypes().accepts(file.file)) {
                return;
            }
            if (delegate.isThumbnailAvailableImmediately(file.file)) {
                return;
            }

            synchronized (cacheLock) {
                if (!cache.isCached(file.file.id, file.file.lastModified)) {
                    FileCache.FileWriter writer = new FileCache.FileWriter() {
                        @Override
                        public void write(File dst) throws IOException {
                            transform.transform(file, dst);
                        }
                    };
                    // Entries are keyed by file id and lastModified only, so a newer modification
                    // time makes the old entry stale. No file name or path is given.
                    cache.put(file.file.id, "", "", file.file.lastModified, writer);
                }
            }
        } catch (Throwable e) {
            log.error("Failed to cache " + file, e);
        }
    }


    /**
     * Wraps delegate without copying it. All wrappers from one ThumbnailCache share its cache and
     * cacheLock.
     */
    public ThumbnailCacheFileSystem fillCache(IFileSystem delegate) {
        return new ThumbnailCacheFileSystem(delegate);
    }

    public final class ThumbnailCacheFileSystem implements IFileSystem {

        private final IFileSystem delegate;
        private final Object thumbnailLock = new Object();

        public ThumbnailCacheFileSystem(IFileSystem delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean isRemote() {
            return delegate.isRemote();
        }

        @Override
        public List<IFile> list(IFile parent, Function1<? super List<IFile>, Unit> callback) throws IOException {
            return delegate.list(parent, callback);
        }

        @Override
        public LinkedHashSet<IFile> getRealRoot() {
            return delegate.getRealRoot();
        }

        @Override
        public boolean canReadImmediately(IFile file) throws FileNotFoundException {
            return delegate.canReadImmediately(file);
        }

        @Override
        public LocalFile read(IFile file, File targetFolder) throws IOException {
            // The full file from the delegate is also scaled into the thumbnail cache before it is
            // returned, so a later getThumbnail can hit.
            LocalFile result = delegate.read(file, targetFolder);
            cache(result);
            return result;
        }

        @Override
        public boolean supportsQuery() {
            return delegate.supportsQuery();
        }

        @Override
        public PagedIterator queryAllImages(boolean random) {
            return delegate.queryAllImages(random);
        }

        /**
         * Non-image types always give false, even if the delegate could supply something.
         */
        @Override
        public boolean isThumbnailAvailableImmediately(IFile file) {
            if (!App.getConfig().getImageTypes().accepts(file)) {
                return false;
            }
            return cache.isCached(file.id, file.lastModified)
                    || delegate.isThumbnailAvailableImmediately(file);
        }

        @Override
        public LocalFile getThumbnail(IFile file, File targetFolder) throws IOException {
            if (!App.getConfig().getImageTypes().accepts(file)) {
                return null;
            }
            // Serializes lookups on this wrapper so two callers do not both miss and both ask the
            // delegate for the same thumbnail.
            synchronized (thumbnailLock) {
                File cached = cache.get(file.id, file.lastModified);
                if (cached != null) {
                    return new LocalFile(file, cached, false);
                }
                LocalFile result = delegate.getThumbnail(file, targetFolder);
                // The delegate may have no thumbnail and return null. In that case nothing is
                // cached, and null is passed back.
                if (result != null) {
                    cache(result);
                }
                return result;
            }
        }

        @Override
        public String toString() {
            return "ThumbnailCacheFS{" +
                    delegate +
                    '}';
        }

        private void cache(LocalFile file) {
            ThumbnailCache.this.cache(file, delegate);
        }

        @Override
        public List<IFileSystem> getDelegates() {
            return Collections.singletonList(delegate);
        }

    }

}
