/*
 * Keeps a size-bounded directory of cached files, with each entry's metadata in an external
 * CacheIndex and its bytes in a file named by the index's numeric id. One instance per absolute
 * directory is held through a static map of soft references. put first evicts entries while the
 * free-space checker reports no room, then writes the content through a caller's FileWriter. get
 * and isCached look entries up by string id and a minimum timestamp. currentCacheSize is summed
 * from disk at construction and adjusted on every write and delete, and it is the value the
 * free-space checker judges. CachedFiles exposes the entries as a flat, local file system with
 * paged queries.
 */
package sk.quabevan.photoframe.fs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.android.DirUtils;
import sk.quabevan.photoframe.util.Check;
import sk.quabevan.photoframe.util.DateUtilsKt;
import sk.quabevan.photoframe.util.Duration;

/**
 * A disk cache of files, indexed by a {@link CacheIndex}. The oldest files are evicted when the cache runs out of space.
 */
public final class FileCache {

    /**
     * Soft references let unused instances be collected. The next get for that directory then
     * builds a new one and rescans file sizes.
     */
    private static final Map<File, SoftReference<FileCache>> CACHES = new HashMap<File, SoftReference<FileCache>>();
    /**
     * Matches digits, a dot and up to three more characters, such as "12.tm" or "7.jpg". Such
     * names, like .tmp, .tm and .t names, are not counted in the cache size.
     */
    private static final Pattern SKIP_FILES = Pattern.compile("\\d+\\..{0,3}");

    /**
     * Gets cache for given directory. One cache instance is kept (softly referenced) per directory.
     *
     * @param directory the directory to associate cache with. It is created if necessary; a plain file
     *                  of the same name is deleted first.
     * @param freeSpaceChecker the cache limit
     * @param cacheIndex the cache index
     * @throws RuntimeException if mkdirs fails.
     */
    @NotNull
    public static FileCache get(@NotNull File directory, @NotNull CacheFreeSpaceChecker freeSpaceChecker, @NotNull CacheIndex cacheIndex) {
        // Keyed by the absolute path, which clear removes.
        directory = directory.getAbsoluteFile();
        // Lookup, creation and insertion all happen under the map lock, so callers for one
        // directory share an instance. If an instance already exists, the checker and index passed
        // in are ignored.
        synchronized (CACHES) {
            SoftReference<FileCache> value = CACHES.get(directory);
            FileCache result = value == null ? null : value.get();
            if (result == null) {
                try {
                    // A plain file in place of the directory is removed before mkdirs.
                    if (directory.exists() && !directory.isDirectory()) DirUtils.deleteNonRec(directory);
                    DirUtils.mkdirs(directory);
                }
                catch (IOException e) {
                    throw new RuntimeException(e);
                }
                result = new FileCache(directory, freeSpaceChecker, cacheIndex);
                CACHES.put(directory, new SoftReference<FileCache>(result));
            }
            return result;
        }
    }

    /**
     * Empty the cache if it exists. Does nothing if cache directory does not exist
     * @param directory cache directory
     * @param cacheIndex the cache index
     */
    public static void clear(@NotNull File directory, @NotNull CacheIndex cacheIndex) {
        if (directory.exists() && directory.isDirectory()) {
            get(directory, CacheFreeSpaceChecker.Companion.getEMPTY(), cacheIndex).clear();
        }
    }

    @NotNull private final File cacheDirectory;
    @NotNull private final CacheFreeSpaceChecker freeSpaceChecker;
    @NotNull private final CacheIndex cacheIndex;

    private static final Logger log = LoggerFactory.getLogger(FileCache.class);
    /**
     * Bytes of files whose lowercased names parse as an int. cacheHasSpace asks the free-space
     * checker about this value.
     */
    private long currentCacheSize = 0;
    /**
     * Passed in milliseconds to listTwoOldest. The constructor sets it to 30 days.
     */
    @NotNull private Duration maxCachedFileAge = Duration.Companion.getZERO();
    /**
     * When set, CachedFiles.queryAllImages runs prune before returning its iterator.
     */
    private boolean pruneCache = false;

    private FileCache(@NotNull File cacheDirectory, @NotNull CacheFreeSpaceChecker freeSpaceChecker, @NotNull CacheIndex cacheIndex) {
        this.cacheDirectory = cacheDirectory.getAbsoluteFile();
        if (!cacheDirectory.exists()) throw new IllegalArgumentException("Parameter cacheDirectory: invalid value "+cacheDirectory+": does not exist");
        if (!cacheDirectory.isDirectory()) throw new IllegalArgumentException("Parameter cacheDirectory: invalid value "+cacheDirectory+": not a directory");
        this.freeSpaceChecker = freeSpaceChecker;
        // Sizing scan: "123" adds its length, while "123.tmp" and "4.jpg" are skipped. "abc", or a
        // number too big for an int such as "99999999999", is logged and skipped, and any
        // subdirectory throws.
        File[] files = cacheDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    throw new IllegalStateException("Invalid state: " + file + " is a directory - cache must not contain dirs!");
                }
                else {
                    String name = file.getName().toLowerCase();
                    if (name.endsWith(".tmp") || name.endsWith(".tm") || name.endsWith(".t") || SKIP_FILES.matcher(name).matches()) continue;
                    try {
                        Integer.parseInt(name);
                    }
                    catch (NumberFormatException e) {
                        log.error("Invalid state: " + file + " has incorrect name");
                        continue;
                    }
                    currentCacheSize += file.length();
                }
            }
        }
        this.cacheIndex = Check.requireNotNull(cacheIndex);
        setMaxCachedFileAge(DateUtilsKt.getDays(30));
    }

    @NotNull
    @Override
    public String toString() {
        return "FileCache{" +
                cacheDirectory +": "+
                currentCacheSize + " of " + freeSpaceChecker +
                " bytes used}";
    }

    public synchronized void setMaxCachedFileAge(@NotNull Duration maxCachedFileAge) {
        // Zero is allowed, and negative durations are rejected.
        if (maxCachedFileAge.getMillis() < 0) throw new IllegalArgumentException("Parameter maxCachedFileAge: invalid value "+maxCachedFileAge+": must be 0 or greater");
        this.maxCachedFileAge = maxCachedFileAge;
    }

    /**
     * Gets a file if cached.
     * @param id id of the file
     * @param newerThan lower limit for the timestamp of the file. Files modified before this point of time
     *                  will be reported as non existing
     * @return the file
     */
    @Nullable
    public synchronized File get(@NotNull String id, long newerThan) {
        CacheIndex.Value cached = cacheIndex.get(id, true);
        // With a stored lastModified of 1000, newerThan 1000 returns the file and 1001 returns
        // null, so equal timestamps count as cached.
        if (cached == null || cached.lastModified < newerThan) return null;

        File result = cached.getFile(cacheDirectory);
        if (!result.exists()) {
            // An index entry whose file is gone is removed, so later lookups miss at once.
            cacheIndex.delete(id);
            return null;
        }
        else return result;
    }

    public synchronized void delete(@NotNull String id) {
        CacheIndex.Value cached = cacheIndex.get(id, true);
        if (cached != null) {
            cacheIndex.delete(id);
            File file = cached.getFile(cacheDirectory);
            // The length is read before deletion. A missing file has length 0, so nothing is
            // subtracted for it.
            currentCacheSize -= file.length();
            if (!file.delete()) {
                log.info("Failed to delete file from cache: #"+id+": "+file);
            }
        }
    }

    /**
     * Checks if a file is cached
     * @param id the file
     * @param newerThan file must be newer than this timestamp to be considered cached
     * @return true if the file exists in cache. False otherwise.
     */
    public boolean isCached(@NotNull String id, long newerThan) {
        // Returns false once the directory is gone, for example after clear.
        if (!cacheDirectory.exists()) return false;
        CacheIndex.Value cached = cacheIndex.get(id, false);
        return cached != null && cached.lastModified >= newerThan && cached.getFile(cacheDirectory).exists();
    }

    /**
     * While the checker reports no room, takes up to two entries from listTwoOldest and deletes
     * the first. It deletes the second only if there were two and room is still short, and
     * otherwise returns, so put checks space again afterwards. With a limit of 100 and a size of
     * 120, oldest 30 and 40: deleting 30 leaves 90 and it returns. With oldest 15 and 10, both go,
     * leaving 95.
     */
    private void purgeOldStuff() {
        while (!cacheHasSpace()) {
            List<CacheIndex.Value> oldest = cacheIndex.listTwoOldest(maxCachedFileAge.getMillis());
            if (oldest.isEmpty()) return;
            delete(oldest.get(0));
            if (oldest.size() != 1 && !cacheHasSpace()) {
                delete(oldest.get(1));
            }
            else {
                return;
            }
        }
    }

    /**
     * Deletes every entry listTwoOldest yields, in batches of up to two, until it yields none. The
     * loop ends only because deleteById removes each entry from the index.
     */
    private void prune() {
        do {
            List<CacheIndex.Value> oldest = cacheIndex.listTwoOldest(maxCachedFileAge.getMillis());
            if (oldest.isEmpty()) {
                log.info("Pruned 0 files from cache");
                return;
            }
            for (CacheIndex.Value value : oldest) {
                delete(value);
            }
        }
        while (true);
    }

    /**
     * Deletes by numeric id and does not lock itself. Its callers run under the instance lock,
     * purgeOldStuff through put and prune through queryAllImages.
     */
    private void delete(@NotNull CacheIndex.Value oldest) {
        cacheIndex.deleteById(oldest.id);
        File file = oldest.getFile(cacheDirectory);
        currentCacheSize -= file.length();
        if (!file.delete()) {
            log.error("Failed to delete obsolete cache file " + file);
        }
        log.debug("Deleted " + oldest + ", currentCacheSize=" + currentCacheSize);
    }

    private boolean cacheHasSpace() {
        return freeSpaceChecker.hasFreeSpace(currentCacheSize);
    }

    /**
     * Must create the file at the given path. put treats a file still missing afterwards as a
     * failure.
     */
    public interface FileWriter {
        void write(@NotNull File cachedDestination) throws IOException;
    }

    /**
     * Caches a file. This operation can take lot of time.
     * The file is written synchronously into the cache by the given writer.
     *
     * @param id id of the file
     * @param fileName name of the file (shown in library)
     * @param absoluteFilePath absolute filename (shown in library)
     * @param fileModified the last-modified timestamp of the file
     * @param fileWriter the file writer
     * @return the cached file, or null if the file could not be cached
     */
    @Nullable
    public synchronized File put(@NotNull String id, @NotNull String fileName, @NotNull String absoluteFilePath, final long fileModified, final FileWriter fileWriter) {
        // "a/b" and "" pass, while "/a" and "a/" are rejected.
        if (absoluteFilePath.startsWith("/")) throw new IllegalArgumentException("Parameter absolutePath: invalid value "+absoluteFilePath+": must not start with /");
        if (absoluteFilePath.endsWith("/")) throw new IllegalArgumentException("Parameter absolutePath: invalid value "+absoluteFilePath+": must not end with /");
        try {
            // Recreates the directory if clear removed it.
            DirUtils.mkdirs(cacheDirectory);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Only the current size is checked, because the new file's size is unknown until it is
        // written.
        if (!cacheHasSpace()) {
            purgeOldStuff();
            if (!cacheHasSpace()) {
                return null;
            }
        }
        long now = System.currentTimeMillis();
        CacheIndex.Value oldCacheValue = cacheIndex.get(id, false);
        // The outdated file is removed and its size subtracted first, so rewriting an id does not
        // count it twice.
        if (oldCacheValue != null) {
            final File oldFile = oldCacheValue.getFile(cacheDirectory);
            if (oldFile.exists()) {
                currentCacheSize -= oldFile.length();
                if (!oldFile.delete()) {
                    log.error("Failed to delete outdated file "+oldFile);
                }
            }
        }
        CacheIndex.Value cacheValue;
        try {
            // New ids are inserted and existing ones updated. An index failure returns null before
            // anything is written.
            if (oldCacheValue == null) {
                cacheValue = cacheIndex.put(id, fileName, absoluteFilePath, fileModified);
            }
            else {
                cacheValue = cacheIndex.update(id, fileName, absoluteFilePath, fileModified);
            }
        }
        catch (Throwable e) {
            log.error("Failed to insert cache index for "+id, e);
            return null;
        }

        final File fullFile = cacheValue.getFile(cacheDirectory);

        try {
            DirUtils.mkdirs(cacheDirectory);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        try {
            // On an exception the partial file is deleted and null is returned. The finally block
            // drops the index entry whenever no file exists, also when the writer returned
            // normally without creating one.
            fileWriter.write(fullFile);
        }
        catch (Exception e) {
            log.error("Failed to save file to cache "+fullFile, e);
            if (!fullFile.delete()) {
                log.error("Failed to delete incomplete file "+fullFile);
            }
            return null;
        }
        finally {
            if (!fullFile.exists()) {  // failed
                try {
                    cacheIndex.delete(id);
                }
                catch (Throwable e) {
                    log.error("Failed to delete incomplete cache index of "+id+"/"+fileName, e);
                }
            }
        }

        long dt = System.currentTimeMillis() - now;
        log.debug("Caching of " + id + "/" + fileName + " took " + dt + "ms");

        if (fullFile.exists()) {
            // Only a file that exists is added to the size and returned.
            currentCacheSize += fullFile.length();
            return fullFile;
        }
        else return null;
    }

    public synchronized void setPruneCache(boolean pruneCache) {
        this.pruneCache = pruneCache;
    }

    @NotNull
    public synchronized IFileSystem getCachedFiles() {
        return new CachedFiles();
    }

    public void clear() {
        log.info("Cache "+cacheDirectory+" is going to be cleared");
        // Removing the instance from the map under the map lock means a concurrent get waits, then
        // builds a fresh instance and directory.
        synchronized (CACHES) {
            CACHES.remove(cacheDirectory);
            cacheIndex.clear();
            DirUtils.deleteRecursivelyQuietly(cacheDirectory);
        }
    }

    /**
     * Index of the cached files.
     */
    public interface CacheIndex {

        /**
         * id names the cached file on disk, and lastModified is what get and isCached compare
         * against newerThan.
         */
        final class Value {
            public final long lastModified;
            public final long id;
            @Nullable public final String fileName;
            @Nullable public final String absolutePath;

            public Value(long lastModified, long id, @Nullable String fileName, @Nullable String absolutePath) {
                if (absolutePath != null && absolutePath.endsWith("/")) throw new IllegalArgumentException("Parameter absolutePath: invalid value "+absolutePath+": must not end with /");
                this.lastModified = lastModified;
                this.id = id;
                this.fileName = fileName;
                this.absolutePath = absolutePath;
                if (absolutePath != null && absolutePath.endsWith("/")) throw new IllegalArgumentException("Parameter absolutePath: invalid value "+absolutePath+": nesmie koncit na lomitko");
            }

            /**
             * @param directory the cache directory
             * @return the file holding the cached contents, named after the id
             */
            @NotNull
            public File getFile(@NotNull File directory) {
                return new File(directory, "" + id);
            }

            @Nullable
            private String getAbsoluteFileName() {
                // Joins path and name, so "a/b" and "c.jpg" give "a/b/c.jpg". Gives null if either
                // is missing.
                return fileName != null && absolutePath != null ? absolutePath + "/" + fileName : null;
            }

            @NotNull
            @Override
            public String toString() {
                return "CacheValue{" + id + ":" + (getAbsoluteFileName() == null ? fileName : getAbsoluteFileName()) + "}";
            }
        }

        @NotNull
        Value put(@NotNull String id, @NotNull String fileName, @NotNull String absoluteFilePath, long fileModified);

        @NotNull
        Value update(@NotNull String id, @NotNull String fileName, @NotNull String absoluteFilePath, long fileModified);

        @NotNull
        List<Value> all(@Nullable Integer offset, @Nullable Integer limit);

        @Nullable
        Value get(@NotNull String id, boolean updateLastAccess);

        @NotNull
        List<Value> listTwoOldest(long maxAge);

        void deleteById(long id);

        void delete(@NotNull String id);

        void clear();
    }

    /**
     * File system listing the files stored in this cache. Images are queried page by page.
     */
    public class CachedFiles implements IFileSystem {
        @NotNull
        @Override
        public List<IFile> list(@Nullable IFile directory, @Nullable Function1<? super List<IFile>, Unit> intermediateResults) throws IOException {
            // The cache is flat, so only the root (null) can be listed, and any directory throws.
            if (directory != null) throw new FileNotFoundException("" + directory);
            synchronized (FileCache.this) {
                if (!cacheDirectory.exists()) return Collections.emptyList();
                return convert(cacheIndex.all(null, null));
            }
        }

        @NotNull
        private List<IFile> convert(@NotNull List<CacheIndex.Value> values) {
            List<IFile> result = new ArrayList<IFile>(values.size());
            for (CacheIndex.Value value : values) {
                File file = value.getFile(cacheDirectory);
                if (!file.exists()) continue;
                String filename = value.fileName == null ? file.getName() + ".jpg" : value.fileName;
                String absolutePath = value.absolutePath == null ? "" : value.absolutePath;
                filename = filename.replace('/', '-');
                result.add(new IFile(file.getName(), false, filename, null, null, file.length(), file.lastModified(), absolutePath));
            }
            return result;
        }

        @NotNull
        @Override
        public LocalFile read(@NotNull IFile file, @NotNull File targetDir) throws IOException {
            if (file.isDirectory()) throw new IllegalArgumentException("Parameter file: invalid value "+file+": must not be a directory");
            synchronized (FileCache.this) {
                // Resolves by IFile.id, which convert sets to the cached file's name.
                File cached = new File(cacheDirectory, file.id);
                if (!cached.exists()) throw new FileNotFoundException(cached + "("+file+")");
                return new LocalFile(file, cached, false);
            }
        }

        @Override
        public boolean supportsQuery() {
            return true;
        }

        @Nullable
        @Override
        public PagedIterator queryAllImages(boolean redownload) {
            synchronized (FileCache.this) {
                // Prunes under the instance lock before any page is read, when setPruneCache(true)
                // was called.
                if (pruneCache) prune();
            }
            return new PagedIterator() {
                // offset advances by the rows returned, and a page shorter than at_most marks the
                // end. With 23 entries and at_most 10, the pages hold 10, 10 and 3, then null
                // follows.
                int offset = 0;
                boolean hasMore = true;
                @Nullable
                @Override
                public List<IFile> next(int at_most) throws IOException {
                    if (!hasMore) return null;
                    synchronized (FileCache.this) {
                        if (!cacheDirectory.exists()) return null;
                        List<CacheIndex.Value> all = cacheIndex.all(offset, at_most);
                        if (all.size() < at_most) hasMore = false;
                        if (all.isEmpty()) return null;
                        offset += all.size();
                        return convert(all);
                    }
                }

                @Override
                public void close() throws IOException {
                    /* noop */
                }
            };
        }

        @NotNull
        @Override
        public String toString() {
            return "CachedFilesOf{" + FileCache.this + '}';
        }

        @Override
        public boolean canReadImmediately(@NotNull IFile file) throws FileNotFoundException {
            return true;
        }

        @Nullable
        @Override
        public LinkedHashSet<IFile> getRealRoot() {
            return null;
        }

        @NotNull
        @Override
        public List<IFileSystem> getDelegates() {
            return Collections.emptyList();
        }

        @Override
        public boolean isThumbnailAvailableImmediately(@NotNull IFile file) {
            return false;
        }

        @Nullable
        @Override
        public LocalFile getThumbnail(@NotNull IFile file, @NotNull File workDir) throws IOException {
            return null;
        }

        @Override
        public boolean isRemote() {
            // Being local, this view also fails CacheFileSystem's remote check.
            return false;
        }
    }
}
