/*
 * Wraps a remote file system with two disk caches, one for directory listings and one for file
 * contents. A listing call first hands any stored listing to the callback as a preview, then
 * always queries the delegate, stores that fresh result and returns it. A read returns the cached
 * copy when its stored timestamp is at least the file's lastModified. Otherwise it downloads
 * through the delegate, writes a copy into the file cache through the CacheTransform, and returns
 * that copy when it exists. Queries, thumbnails and roots pass straight to the delegate, and reads
 * are serialized on one lock.
 */
package sk.quabevan.photoframe.fs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.util.Boxable;
import sk.quabevan.aedict.util.Boxables;
import sk.quabevan.aedict.util.MD5Kt;
import sk.quabevan.aedict.util.UtilKt;
import sk.quabevan.aedict.util.typedmap.Box;
import sk.quabevan.photoframe.util.Check;
import sk.quabevan.photoframe.util.UtilsKt;

public final class CacheFileSystem implements IFileSystem {

    private static final Logger log = LoggerFactory.getLogger(CacheFileSystem.class);
    private final IFileSystem delegate;
    private final FileCache fileCache;
    private final FileCache dirCache;
    private final CacheTransform transformer;
    /**
     * Makes the cache lookup, download and store in read run as one step, so two concurrent reads
     * of the same file cannot both miss the cache and both download.
     */
    private final Object readLock = new Object();

    /**
     * @param delegate remote filesystem to cache
     */
    public CacheFileSystem(@NotNull IFileSystem delegate, @NotNull FileCache fileCache, @NotNull FileCache dirCache, @NotNull CacheTransform transformer) {
        this.dirCache = Check.requireNotNull(dirCache);
        // Rejects a delegate that is a file cache's CachedFiles view, another CacheFileSystem, or
        // one whose isRemote is false.
        if (delegate instanceof FileCache.CachedFiles) throw new IllegalArgumentException("Parameter delegate: invalid value "+delegate+": haha");
        this.delegate = Check.requireNotNull(delegate);
        this.transformer = Check.requireNotNull(transformer);
        if (delegate instanceof CacheFileSystem) throw new IllegalArgumentException("Parameter delegate: invalid value "+delegate+": no need to cache a cache ;)");
        if (!delegate.isRemote()) throw new IllegalArgumentException("Parameter delegate: invalid value "+delegate+": must be a remote FS");
        this.fileCache = Check.requireNotNull(fileCache);
    }

    @Override
    @NotNull
    public String toString() {
        return "CacheFS{" + delegate + " in " + fileCache + '}';
    }

    @Override
    @NotNull
    public List<IFile> list(@Nullable IFile directory, @Nullable Function1<? super List<IFile>, Unit> intermediateResults) throws IOException {
        if (directory != null && !directory.isDirectory()) {
            throw new IllegalArgumentException("Parameter directory: invalid value "+directory+": must be a directory, not a file");
        }
        // A null callback is served by a no-op, for the stored listing below and for the delegate.
        if (intermediateResults == null) intermediateResults = IFileSystemKt.NOOP;
        String key = getCacheKey(directory);
        // Passing 0 as newerThan matches the timestamp 0 that put stores below, so any stored
        // listing is accepted.
        File cacheFile = dirCache.get(key, 0);
        if (cacheFile != null) {
            // The stored listing is only handed to the callback as an early preview. The delegate is
            // still queried below, and its result is returned and stored again.
            try {
                FileList boxed = Boxables.readGZipped(FileList.class, cacheFile);
                intermediateResults.invoke(boxed.list);
            }
            catch (IOException e) {
                if (UtilsKt.isFileNotFound(e)) log.debug("Android to zmazal", e);
                else log.warn("Failed to read back file list, ignoring", e);
                // A listing that cannot be read back is dropped. The delegate call below still
                // runs and stores a fresh copy.
                dirCache.delete(key);
            }
        }
        // The same callback goes to the delegate, so a caller may first see the stored list and
        // then the delegate's own intermediate lists.
        final List<IFile> files = delegate.list(directory, intermediateResults);
        final String directoryName = directory == null ? "/" : directory.name;
        final String absolutePath = directory == null ? "" : directory.getAbsolutePath();
        // The root is stored with an empty absolutePath, which put accepts because it only rejects
        // a leading or trailing "/". If put returns null, for lack of space or a failed write, the
        // listing is still returned.
        dirCache.put(key, directoryName, absolutePath, 0, new FileCache.FileWriter() {
            @Override public void write(@NotNull File target) throws IOException {
                Boxables.writeGzipped(new FileList(files), target);
            }
        });
        return files;
    }

    @NotNull
    private String getCacheKey(@Nullable IFile directory) {
        Set<IFile> roots;
        if (directory == null) {
            roots = delegate.getRealRoot();
        }
        else {
            roots = Collections.singleton(directory);
        }
        if (roots == null) {
            // root of roots
            roots = Collections.<IFile>singleton(null);
        }
        if (roots.isEmpty()) throw new RuntimeException("Empty roots");
        if (roots.size() == 1) {
            IFile next = roots.iterator().next();
            return next != null ? next.id : "****ROOT****";
        }
        else {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                for (IFile root : roots) {
                    digest.update((root != null ? root.id : "****ROOT****").getBytes("UTF-8"));
                    digest.update(new byte[] { ':', ':' });
                }
                return "md5:"+MD5Kt.toHex(digest.digest(), "");
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Nullable
    @Override
    public LinkedHashSet<IFile> getRealRoot() {
        return delegate.getRealRoot();
    }

    @NotNull
    @Override
    public List<IFileSystem> getDelegates() {
        return Collections.singletonList(delegate);
    }

    @Override
    public boolean canReadImmediately(@NotNull IFile file) throws FileNotFoundException {
        // Uses isCached, which passes false as updateLastAccess to the index, unlike the get used
        // by read.
        if (fileCache.isCached(file.id, file.lastModified)) return true;
        else return delegate.canReadImmediately(file);
    }

    @NotNull
    @Override
    public LocalFile read(@NotNull final IFile file, @NotNull File targetDir) throws IOException {
        synchronized (readLock) {
            {
                // lastModified is the lower bound, so an entry cached with an older timestamp is
                // ignored and a changed remote file is downloaded again.
                File cachedFile = fileCache.get(file.id, file.lastModified);
                if (cachedFile != null && cachedFile.exists()) return new LocalFile(file, cachedFile, false);
            }
            final LocalFile downloaded = delegate.read(file, targetDir);
            // put returns null when there is no room or the transform fails, and then the download
            // itself is returned.
            File cache = fileCache.put(file.id, file.name, file.getAbsolutePath(), file.lastModified, new FileCache.FileWriter() {
                @Override public void write(@NotNull File target) throws IOException {
                    transformer.transform(downloaded, target);
                }
            });
            if (cache != null) {
                if (!cache.exists()) {
                    return downloaded;
                }
                // Once a cache copy exists, the temporary download is removed. The cache file is
                // then checked again, and if it has vanished the downloaded LocalFile is returned
                // instead.
                downloaded.deleteIfTemporary();
                if (!cache.exists()) return downloaded;
                // Keeps the remote IFile but points at the cache copy.
                return new LocalFile(downloaded.file, cache, false);
            }
            else {
                return downloaded;
            }
        }
    }

    @Override
    public boolean supportsQuery() {
        return delegate.supportsQuery();
    }

    @Nullable
    @Override
    public PagedIterator queryAllImages(boolean random) {
        return delegate.queryAllImages(random);
    }

    @Override
    public boolean isThumbnailAvailableImmediately(@NotNull IFile file) {
        return delegate.isThumbnailAvailableImmediately(file);
    }

    @Nullable
    @Override
    public LocalFile getThumbnail(@NotNull IFile file, @NotNull File workDir) throws IOException {
        return delegate.getThumbnail(file, workDir);
    }

    /**
     * @return the files stored in the file cache, exposed as a file system.
     */
    @NotNull
    public IFileSystem getCachedFiles() {
        return fileCache.getCachedFiles();
    }

    @Override
    public boolean isRemote() {
        // Content always comes from the remote delegate, which the constructor requires to be
        // remote.
        return true;
    }

    public interface CacheTransform {
        void transform(@NotNull LocalFile source, @NotNull File target) throws IOException;
        CacheTransform IDENTITY = new CacheTransform() {
            @Override public void transform(@NotNull LocalFile source, @NotNull File target) throws IOException {
                // Copies the downloaded local file byte for byte into the target. The stream is
                // closed in finally even when the copy throws.
                FileInputStream is = new FileInputStream(source.localCache);
                try {
                    UtilsKt.copyTo(is, target);
                }
                finally {
                    UtilKt.closeQuietly(is);
                }
            }
        };
    }

    /**
     * Listing form that dirCache stores gzipped, boxed under the key "list". The no-argument
     * constructor leaves the list empty, and the copy constructor adds the entries into the
     * instance's own list.
     */
    public static class FileList implements Boxable {
        @NotNull public final List<IFile> list = new ArrayList<IFile>();
        public FileList() {
        }
        public FileList(@NotNull List<IFile> list) {
            this.list.addAll(list);
        }
        @NotNull
        @Override
        public Box box() {
            return new Box().putListOfBoxables("list", list);
        }

        @NotNull
        public static FileList unbox(@NotNull Box in) {
            return new FileList(in.get("list").listOf(IFile.class).get());
        }
    }
}
