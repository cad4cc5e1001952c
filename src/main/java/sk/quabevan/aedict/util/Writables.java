/*
 * Binary serialization helpers built on DataInput and DataOutput. Each reader mirrors a writer:
 * lists carry a size prefix where -1 means null, enum sets are stored as a length-prefixed
 * bitmask, and nullable strings carry a presence flag. Objects are written through their writeTo
 * and read back by calling a static readFrom(DataInput) on the target class by reflection. The
 * file writer writes to a temporary file, optionally gzipped, beside the target and then renames
 * it over the target. clone round-trips an object through a byte array.
 */
package sk.quabevan.aedict.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.android.DirUtils;

public class Writables {
    private static final Logger log = LoggerFactory.getLogger(Writables.class);

    /**
     * A size of -1 keeps null distinct from an empty collection, which is written as 0. writeUTF
     * throws UTFDataFormatException if a string encodes to more than 65535 bytes.
     */
    public static void writeListOfStrings(Collection<String> strings, DataOutput out) throws IOException {
        if(strings == null) {
            out.writeInt(-1);
            return;
        }

        out.writeInt(strings.size());
        for (final String s : strings) {
            out.writeUTF(s);
        }
    }

    public static void writeListOfWritables(Collection<? extends Writable> items, DataOutput out) throws IOException {
        if(items == null) {
            out.writeInt(-1);
            return;
        }

        out.writeInt(items.size());
        for (final Writable item : items) {
            item.writeTo(out);
        }
    }

    public static <E extends Enum<E>> void writeEnumSet(EnumSet<? extends E> set, DataOutput out) throws IOException {
        if (set == null) { // == not set
            out.writeByte(-1);
            return;
        }

        // Bit n is set for the constant with ordinal n. For ordinals 0 and 3, bi is 9 and the
        // output is length 1 followed by byte 0x09. An empty set writes length 1 followed by byte
        // 0.
        BigInteger bi = BigInteger.ZERO;
        for (E e : set) {
            bi = bi.setBit(e.ordinal());
        }

        byte[] bytes = bi.toByteArray();
        // readEnumSet reads the length as a signed byte and treats any negative value as null, so
        // the length must stay at or below 127. toByteArray may add a leading zero sign byte:
        // ordinal 7 alone gives the two bytes 0x00 0x80.
        if (bytes.length > Byte.MAX_VALUE) {
            throw new IllegalArgumentException("Parameter set: invalid value - contains too much enums");
        }

        out.write(bytes.length);
        out.write(bytes);
    }

    public static <E extends Enum<E>> EnumSet<E> readEnumSet(Class<E> clazz, DataInput in) throws IOException {
        final byte length = in.readByte();
        if (length < 0) {
            return null;
        }

        byte[] bytes = new byte[length];
        in.readFully(bytes);

        // Decodes the same big-endian two's-complement form that toByteArray produced, and the
        // sign byte keeps the value non-negative.
        BigInteger bi = new BigInteger(bytes);
        EnumSet<E> enumSet = EnumSet.noneOf(clazz);
        // Bit i maps to the i-th enum constant, so reordering or inserting constants changes what
        // stored data decodes to. Bits beyond the enum's constants are skipped.
        for (int i = 0, l = bi.bitLength(); i < l; i++) {
            if (bi.testBit(i) && i < clazz.getEnumConstants().length) {
                enumSet.add(clazz.getEnumConstants()[i]);
            }
        }
        return enumSet;
    }

    public static Set<String> readSetOfStrings(DataInput in) throws IOException {
        final List<String> list = readListOfStrings(in);
        // Duplicate strings collapse and the original order is lost.
        return list == null ? null : new HashSet<String>(list);
    }

    public static List<String> readListOfStrings(DataInput in) throws IOException {
        final int size = in.readInt();
        if(size < 0) {
            return null;
        }
        final List<String> strings = new ArrayList<String>(size);
        for (int i = 0; i < size; i++) {
            strings.add(in.readUTF());
        }
        return strings;
    }

    public static <T extends Writable> List<T> readListOfWritables(Class<T> clazz, DataInput in) throws IOException {
        final int size = in.readInt();
        if(size < 0) {
            return null;
        }
        final List<T> items = new ArrayList<T>(size);
        for (int i = 0; i < size; i++) {
            // Each element is decoded by the same reflective readFrom lookup as a single object.
            items.add(read(clazz, in));
        }
        return items;
    }

    /**
     * Works entirely in memory, and any IOException is rethrown unchecked.
     */
    public static byte[] write(Writable value) {
        try {
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            write(value, os);
            os.close();
            return os.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void write(Writable value, OutputStream os) throws IOException {
        // Adds a 64 KiB buffer unless the stream is already buffered. flush pushes the buffered
        // bytes through but does not close os, so closing it is left to the caller.
        os = (os instanceof BufferedOutputStream ? os :
                        new BufferedOutputStream(os, 64 * 1024));
        final DataOutputStream dos = new DataOutputStream(os);
        value.writeTo(dos);
        dos.flush();
    }

    public static <T extends Writable> T read(Class<T> clazz, File file) throws IOException {
        // The FileInputStream is closed by the finally block of the InputStream overload.
        return read(clazz, new FileInputStream(file));
    }

    public static <T extends Writable> T read(Class<T> clazz, InputStream is) throws IOException {
        if (!(is instanceof BufferedInputStream)) {
            is = new BufferedInputStream(is, 64 * 1024);
        }
        try {
            return read(clazz, (DataInput) new DataInputStream(is));
        } finally {
            // Runs whether or not decoding succeeds, and closing the wrapper also closes the
            // underlying stream.
            UtilKt.closeQuietly(is);
        }
    }

    public static <T extends Writable> T read(Class<T> clazz, DataInput in) throws IOException {
        try {
            // T must declare a public static readFrom(DataInput) that returns a T, since getMethod
            // finds only public methods and invoke gets a null target. An IOException thrown by
            // readFrom is unwrapped and rethrown as is. A missing method or any other failure
            // becomes a RuntimeException.
            return clazz.cast(clazz.getMethod("readFrom", DataInput.class).invoke(null, in));
        } catch (InvocationTargetException e) {
            if(e.getCause() instanceof IOException) {
                throw (IOException)e.getCause();
            }
            throw new RuntimeException("Failed to invoke " + clazz.getName() + ".readFrom(DataInput): " + e.getCause(), e);
        } catch (Exception e) {
            throw new RuntimeException("Failed to invoke " + clazz.getName() + ".readFrom(DataInput): " + e, e);
        }
    }

    public static <T extends Writable> T read(Class<T> clazz, byte[] data) {
        try {
            // Truncated data causes EOFException, which is also wrapped in a RuntimeException
            // here.
            return read(clazz, (DataInput) new DataInputStream(new ByteArrayInputStream(data, 0, data.length)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void writeNullableUTF(String s, DataOutput out) throws IOException {
        out.writeBoolean(s != null);
        if(s != null) {
            out.writeUTF(s);
        }
    }

    public static String readNullableUTF(DataInput in) throws IOException {
        final boolean present = in.readBoolean();
        return !present ? null : in.readUTF();
    }

    public static void write(Writable writable, File file, boolean gzip) throws IOException {
        Check.requireNotNull(writable);
        Check.requireNotNull(file);
        // Making the path absolute keeps getParentFile from being null for a bare relative name,
        // so the temporary file lands in the target's own directory and the rename stays on one
        // filesystem.
        file = file.getAbsoluteFile();

        final Timing timing = new Timing("create-temp-file");
        final File tmp = File.createTempFile("box", null, file.getParentFile());
        // fail stays true until the rename succeeds, so the finally block removes the temporary
        // file after any earlier exception.
        boolean fail = true;
        try {
            timing.mark("open-temp");
            OutputStream fileOutputStream = new FileOutputStream(tmp);
            if(gzip) {
                fileOutputStream = new GZIPOutputStream(fileOutputStream);
            }
            try {
                timing.mark("write");
                write(writable, fileOutputStream);
                // Closing also ends the gzip stream, so the file is complete only after this; a
                // failed close fails the write.
                fileOutputStream.close();
            } finally {
                // Covers the case where write throws before the explicit close is reached.
                UtilKt.closeQuietly(fileOutputStream);
            }

            timing.mark("rename");
            if (!tmp.exists()) {
                throw new IOException(tmp + ": File is reported to be written successfully but it does not exist");
            }
            if (!tmp.isFile()) {
                throw new IOException(tmp + ": File is reported to be written successfully but it is not a file");
            }
            if (tmp.length() == 0) {
                throw new IOException(tmp + ":File is reported to be written successfully but its size is zero");
            }

            DirUtils.deleteNonRec(file);
            DirUtils.rename(tmp, file);
            fail = false;
            // file.length() is read after the rename, so it reports the final size. finish() also
            // closes the rename phase.
            log.debug("Written " + writable.getClass() + " to " + file + " (" + file.length() + "b) in " + timing.finish());
        } finally {
            if (fail) {
                DirUtils.deleteNonRecQuietly(tmp);
            }
        }
    }

    public static <T extends Writable> T clone(T writable) {
        // getClass() gives the runtime class, so that class's own readFrom rebuilds the copy. The
        // cast is unchecked, and a null input is returned as null.
        return (writable == null) ? null : (T)read(writable.getClass(), write(writable));
    }
}
