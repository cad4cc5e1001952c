package com.tssystems

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The RAW job shows a RAW photo through the JPEG preview it embeds. */
class LibrawTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private fun jpeg(width: Int, height: Int): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    @Test
    fun thumbnailIsTheLargestDecodableEmbeddedJpeg() {
        // a DNG-like TIFF: IFD0 holds a small thumbnail (0x201/0x202) and points to two SubIFDs, a preview
        // strip and the raw data strip, both JPEG-compressed (7); the raw one is lossless JPEG (SOF3) and larger
        val thumbnail = jpeg(16, 12)
        val preview = jpeg(160, 120)
        val raw = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xC3.toByte(), 0, 11) + ByteArray(preview.size + 1000)
        val thumbnailAt = 142
        val previewAt = thumbnailAt + thumbnail.size
        val rawAt = previewAt + preview.size
        val b = ByteBuffer.allocate(rawAt + raw.size).order(ByteOrder.LITTLE_ENDIAN)
        fun ifd(at: Int, vararg entries: IntArray) {
            b.position(at)
            b.putShort(entries.size.toShort())
            for ((tag, type, count, value) in entries) b.putShort(tag.toShort()).putShort(type.toShort()).putInt(count).putInt(value)
            b.putInt(0)
        }
        b.put("II".toByteArray()).putShort(42).putInt(8)
        ifd(8, intArrayOf(0x14A, 4, 2, 50), intArrayOf(0x201, 4, 1, thumbnailAt), intArrayOf(0x202, 4, 1, thumbnail.size))
        b.position(50); b.putInt(58).putInt(100)
        ifd(58, intArrayOf(0x103, 3, 1, 7), intArrayOf(0x111, 4, 1, previewAt), intArrayOf(0x117, 4, 1, preview.size))
        ifd(100, intArrayOf(0x103, 3, 1, 7), intArrayOf(0x111, 4, 1, rawAt), intArrayOf(0x117, 4, 1, raw.size))
        b.position(thumbnailAt); b.put(thumbnail).put(preview).put(raw)
        val file = tmp.newFile("photo.dng").apply { writeBytes(b.array()) }

        assertArrayEquals(preview, Libraw.getThumbnail(file.absolutePath))
    }
}
