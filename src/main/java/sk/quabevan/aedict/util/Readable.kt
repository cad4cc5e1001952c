/*
 * Deserialises a value from a DataInput. The byte-array, file and stream helpers all end in
 * readFromStream, which closes the stream when done and adds a buffer unless the stream is already
 * a BufferedInputStream.
 */
package sk.quabevan.aedict.util

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.DataInput
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

interface Readable<out T : Writable> {
    fun readFrom(di: DataInput): T

    fun readFromBytes(bytes: ByteArray) =
            readFromStream(ByteArrayInputStream(bytes))

    fun readFromFile(file: File) =
            readFromStream(FileInputStream(file))

    fun readFromStream(stream: InputStream) =
            stream.use {
                readFrom(DataInputStream(if (it is BufferedInputStream) it else BufferedInputStream(it)))
            }
}
