package sk.quabevan.android;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import kotlin.io.FilesKt;

/**
 * File and directory operations that fail with an IOException instead of returning false; the
 * quiet variants only log.
 */
public class DirUtils {
    private static final Logger log = LoggerFactory.getLogger(DirUtils.class);

    private DirUtils() {
    }

    public static void mkdirs(File dir) throws IOException {
        dir.mkdirs();
        if (!dir.isDirectory()) {
            throw new IOException(dir + ": failed to create the directory");
        }
    }

    /**
     * Deletes a file or an empty directory; does nothing if it does not exist.
     */
    public static void deleteNonRec(File file) throws IOException {
        if (!file.delete() && file.exists()) {
            throw new IOException(file + ": failed to delete");
        }
    }

    public static void deleteNonRecQuietly(File file) {
        try {
            deleteNonRec(file);
        } catch (IOException e) {
            log.warn("Failed to delete " + file, e);
        }
    }

    public static void rename(File from, File to) throws IOException {
        if (!from.renameTo(to)) {
            throw new IOException("Failed to rename " + from + " to " + to);
        }
    }

    public static void deleteRecursivelyQuietly(File file) {
        if (!FilesKt.deleteRecursively(file)) {
            log.warn("Failed to delete " + file + " recursively");
        }
    }
}
