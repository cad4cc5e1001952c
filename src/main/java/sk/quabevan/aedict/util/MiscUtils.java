/*
 * Holds static helpers, most delegating to Kotlin standard-library or project Kotlin functions:
 * blank tests, joining, reading a whole stream and closing it, splitting by code point, common
 * prefix and suffix, null-safe equality, character tests and file checks.
 */
package sk.quabevan.aedict.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.StringsKt;

import sk.quabevan.aedict.kanji.JpCharKt;

@SuppressWarnings("ConstantConditions")
@Deprecated
public class MiscUtils {
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    @Deprecated
    public static boolean isBlank(CharSequence s) {
        // trim strips chars up to U+0020, so null, "" and "\t " are all blank.
        return s == null || s.toString().trim().length() == 0;
    }

    public static long getLength(File f) {
        return UtilKt.computeLength(f);
    }

    @Deprecated
    public static String join(Iterable<?> src, String separator) {
        // Limit -1 means no truncation, so the "..." marker is never used, e.g. [1, 2] with ", "
        // gives "1, 2".
        return CollectionsKt.joinToString(src, separator, "", "", -1, "...", null);
    }

    @Deprecated
    public static byte[] readFully(InputStream src) {
        try {
            // The whole stream is read, starting with an 8096-byte buffer, and it is closed
            // whether or not the read fails.
            return ByteStreamsKt.readBytes(src, 8096);
        } finally {
            UtilKt.closeQuietly(src);
        }
    }

    @Deprecated
    public static String readFully(Reader src) {
        try {
            return TextStreamsKt.readText(src);
        } finally {
            UtilKt.closeQuietly(src);
        }
    }

    /**
     * Keeps surrogate pairs together: a single supplementary character has length 2 but yields one
     * element, and an empty string yields an empty list.
     */
    public static List<String> getCodePoints(String src) {
        List<String> result = new ArrayList<String>(src.length());
        int offset = 0;
        while (offset < src.length()) {
            int nextOffset = src.offsetByCodePoints(offset, 1);
            result.add(src.substring(offset, nextOffset));
            offset = nextOffset;
        }
        return result;
    }

    @Deprecated
    public static boolean intersects(Set<?> left, Set<?> right) {
        return UtilKt.intersects(left, right);
    }

    @Deprecated
    public static String greatestCommonPrefix(String left, String right) {
        // The false argument makes the match case-sensitive, e.g. "kaku" and "kaki" give "kak".
        return StringsKt.commonPrefixWith(left, right, false);
    }

    @Deprecated
    public static String greatestCommonSuffix(String left, String right) {
        return StringsKt.commonSuffixWith(left, right, false);
    }

    @Deprecated
    public static boolean equals(Object o1, Object o2) {
        // True for the same reference, including two nulls, and false when only o1 is null.
        return o1 == o2 || (o1 != null && o1.equals(o2));
    }

    public static boolean isVowel(char c) {
        return JpCharKt.isAsciiVowel(c);
    }

    public static boolean isAsciiLetter(char c) {
        return 'a' <= c && c <= 'z' || 'A' <= c && c <= 'Z';
    }

    /**
     * Checks whether the file exists and can be opened for reading
     *
     * @param file file to check (may not be null)
     * @throws IOException if the file does not exist, is not a file or the OS does not allow it to be read
     */
    public static void checkReadableFile(File file) throws IOException {
        // The checks run in this order, so a missing path reports "does not exist" rather than
        // "not a file".
        if (!file.exists()) throw new IOException("the file does not exist");
        if (!file.isFile()) throw new IOException("not a file");
        if (!file.canRead()) throw new IOException("the OS does not allow me to read this file");
    }

    public static Object enumValueOf(Class<?> enumClass, String name) {
        // Enum.valueOf throws IllegalArgumentException for an unknown name or a non-enum class.
        return Enum.valueOf((Class)enumClass, name);
    }

    public static String getStackTraceString(Throwable ex) {
        return UtilKt.getStackTraceAsString(ex);
    }
}
