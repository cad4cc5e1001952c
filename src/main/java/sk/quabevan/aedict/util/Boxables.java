/*
 * Converts Boxable objects to and from their Box form, and from there to bytes, streams and files.
 * Each reader ends in read(Class, Box), which finds a public static unbox(Box) on the given class
 * by reflection and calls it. The byte array, file and gzip readers first parse a Box from a
 * DataInputStream. Writers ask the object for box() and pass the result to Writables or write it
 * to a DataOutputStream. Cloning chains box() and unbox().
 */
package sk.quabevan.aedict.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.zip.GZIPInputStream;

import sk.quabevan.aedict.util.typedmap.Box;

public class Boxables {
    private Boxables() {
    }

    /**
     * Any failure is rethrown as a RuntimeException naming the class, including a missing or
     * non-static unbox, an exception thrown by unbox, or a result that cast rejects.
     */
    public static <T extends Boxable> T read(Class<T> factory, Box in) {
        Check.requireNotNull(factory, "clazz");
        Check.requireNotNull(in, "box");
        try {
            Method m = factory.getMethod("unbox", Box.class);
            // invoke is called with a null receiver, which only works for a static method.
            if (!Modifier.isStatic(m.getModifiers())) throw new RuntimeException("The method is not static");
            m.setAccessible(true);
            return factory.cast(m.invoke(null, in));
        } catch (Exception ex) {
            throw new RuntimeException("Failed to invoke " + factory.getName() + ".unbox(Box)", ex);
        }
    }

    public static <T extends Boxable> T readGZipped(Class<T> factory, File in) throws IOException {
        // Closing the outer buffered stream also closes the gzip and file streams under it; until
        // the gzip header is read, the file stream alone is closed.
        InputStream s = new FileInputStream(in);
        try {
            s = new BufferedInputStream(new GZIPInputStream(s));
            // This overload wraps the gzip stream in a DataInputStream and parses the Box from it.
            return read(factory, s);
        } finally {
            UtilKt.closeQuietly(s);
        }
    }

    /**
     * Clones boxable object via asking it to box() and then unbox() itself.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Boxable> T clone(T src) {
        if (src == null) return null;

        // getClass() yields the runtime class, so that class's unbox builds the copy; its type is
        // Class<? extends Boxable>, hence the unchecked cast.
        return (T) read(src.getClass(), src.box());
    }

    /**
     * Performs clone() and Writables.clone(Box) tests
     */
    @SuppressWarnings("unchecked")
    public static <T extends Boxable> T testclone(T src) {
        if (src == null) return null;

        // Also sends the Box through Writables.clone before unboxing, so Box copying is exercised
        // as well.
        return (T) read(src.getClass(), Writables.clone(src.box()));
    }

    /**
     * Shortcut for reading using the unbox() method.
     */
    public static <T extends Boxable> T read(Class<T> factory, byte[] in) throws IOException {
        return read(factory, new ByteArrayInputStream(in));
    }

    public static <T extends Boxable> T read(Class<T> factory, InputStream in) throws IOException {
        // The stream is read but not closed here, so the caller keeps ownership of it.
        return read(factory, Box.readFrom(new DataInputStream(in)));
    }

    public static <T extends Boxable> T read(Class<T> factory, File file) throws IOException {
        final BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            return read(factory, in);
        } finally {
            UtilKt.closeQuietly(in);
        }
    }

    public static void writeGzipped(Boxable src, File file) throws IOException {
        // Passes true where write(Boxable, File) passes false; that flag is the only difference
        // between the two.
        Writables.write(src.box(), file, true);
    }

    public static byte[] write(Boxable src) {
        return Writables.write(src.box());
    }

    public static void write(Boxable src, File file) throws IOException {
        Writables.write(src.box(), file, false);
    }

    public static void write(Boxable src, OutputStream out) throws IOException {
        // An already buffered stream is not wrapped again, and the flush pushes the buffered bytes
        // into out, which is left open.
        if (!(out instanceof BufferedOutputStream)) out = new BufferedOutputStream(out);
        final DataOutputStream dos = new DataOutputStream(out);
        src.box().writeTo(dos);
        dos.flush();
    }

}
