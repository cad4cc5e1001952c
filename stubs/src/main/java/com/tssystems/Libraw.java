// Stand-in for a native camera-RAW library: it finds the JPEG preview that a RAW file embeds (TIFF-based
// raws such as CR2, NEF, DNG, ARW, via metadata-extractor's IFD reading; RAF by its header); no sensor decoding.
package com.tssystems;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.drew.imaging.tiff.TiffMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Libraw {
    private static final int TAG_COMPRESSION = 0x103;
    private static final int TAG_STRIP_OFFSETS = 0x111;
    private static final int TAG_STRIP_BYTE_COUNTS = 0x117;
    private static final int TAG_JPEG_OFFSET = 0x201;
    private static final int TAG_JPEG_LENGTH = 0x202;

    private Libraw() {
    }

    /**
     * The largest JPEG embedded in the RAW file that Android can decode (baseline or progressive), or null
     * when there is none or the file can't be read.
     */
    public static byte[] getThumbnail(String path) {
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            long[] best = null;
            for (long[] c : candidates(path, f)) {
                if ((best == null || c[1] > best[1]) && isDecodableJpeg(f, c[0], c[1])) {
                    best = c;
                }
            }
            if (best == null) {
                return null;
            }
            byte[] jpeg = new byte[(int) best[1]];
            f.seek(best[0]);
            f.readFully(jpeg);
            return jpeg;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes the embedded preview at its full size with BitmapFactory; there is no RAW sensor decoder here,
     * so {@code halfSize} changes nothing.
     */
    public static Bitmap decodeAsBitmap(String path, boolean halfSize) throws IOException {
        byte[] jpeg = getThumbnail(path);
        Bitmap bitmap = jpeg == null ? null : BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap == null) {
            throw new IOException("No decodable preview in " + path);
        }
        return bitmap;
    }

    /** {offset, length} pairs of what may be embedded JPEGs. */
    private static List<long[]> candidates(String path, RandomAccessFile f) throws Exception {
        List<long[]> result = new ArrayList<>();
        byte[] magic = new byte[15];
        f.readFully(magic);
        if ("FUJIFILMCCD-RAW".equals(new String(magic, StandardCharsets.US_ASCII))) {
            // RAF: big-endian offset and length of the JPEG at bytes 84 and 88
            f.seek(84);
            result.add(new long[]{f.readInt() & 0xFFFFFFFFL, f.readInt() & 0xFFFFFFFFL});
            return result;
        }
        Metadata metadata = TiffMetadataReader.readMetadata(new File(path));
        for (Directory d : metadata.getDirectories()) {
            long[] offset = longs(d, TAG_JPEG_OFFSET);
            long[] length = longs(d, TAG_JPEG_LENGTH);
            if (offset.length == 1 && length.length == 1) {
                result.add(new long[]{offset[0], length[0]});
            }
            // a single JPEG-compressed strip (old-style 6 or new-style 7); lossless raw data is weeded out later
            long[] compression = longs(d, TAG_COMPRESSION);
            offset = longs(d, TAG_STRIP_OFFSETS);
            length = longs(d, TAG_STRIP_BYTE_COUNTS);
            if (compression.length == 1 && (compression[0] == 6 || compression[0] == 7)
                    && offset.length == 1 && length.length == 1) {
                result.add(new long[]{offset[0], length[0]});
            }
        }
        return result;
    }

    private static long[] longs(Directory d, int tag) {
        Object o = d.getObject(tag);
        if (o instanceof Number) {
            return new long[]{((Number) o).longValue()};
        }
        if (o instanceof int[]) {
            int[] a = (int[]) o;
            long[] r = new long[a.length];
            for (int i = 0; i < a.length; i++) r[i] = a[i] & 0xFFFFFFFFL;
            return r;
        }
        if (o instanceof long[]) {
            return (long[]) o;
        }
        if (o instanceof short[]) {
            short[] a = (short[]) o;
            long[] r = new long[a.length];
            for (int i = 0; i < a.length; i++) r[i] = a[i] & 0xFFFF;
            return r;
        }
        if (o instanceof Number[]) {
            Number[] a = (Number[]) o;
            long[] r = new long[a.length];
            for (int i = 0; i < a.length; i++) r[i] = a[i].longValue();
            return r;
        }
        return new long[0];
    }

    /**
     * True when the bytes at offset start a JPEG whose frame is baseline, extended or progressive DCT (what
     * BitmapFactory decodes), rather than lossless JPEG, the usual packing of the raw sensor data itself.
     */
    private static boolean isDecodableJpeg(RandomAccessFile f, long offset, long length) throws IOException {
        long end = offset + length;
        if (offset < 0 || length < 4 || end > f.length()) {
            return false;
        }
        f.seek(offset);
        if (f.readUnsignedByte() != 0xFF || f.readUnsignedByte() != 0xD8) {
            return false;
        }
        while (f.getFilePointer() + 4 <= end) {
            if (f.readUnsignedByte() != 0xFF) {
                return false;
            }
            int marker = f.readUnsignedByte();
            while (marker == 0xFF) {
                marker = f.readUnsignedByte();
            }
            if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
                continue;
            }
            if (marker == 0xD9 || marker == 0xDA) {
                return false;
            }
            int segmentLength = f.readUnsignedShort();
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                return marker == 0xC0 || marker == 0xC1 || marker == 0xC2;
            }
            f.seek(f.getFilePointer() + segmentLength - 2);
        }
        return false;
    }
}
