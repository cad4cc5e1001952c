/*
 * An unordered bag of Boxable elements, stored in an SQLite table created for each instance. put
 * serializes an element with box().writeToBytes(); poll removes one random row and rebuilds the
 * element with Boxables.read. close sets a one-shot flag and drops the table, after which put
 * throws while poll and isEmpty report empty. finalize closes quietly in case close was never
 * called.
 */
package sk.quabevan.photoframe.fsimpl

import java.io.Closeable
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import sk.quabevan.aedict.util.Boxable
import sk.quabevan.aedict.util.Boxables
import sk.quabevan.aedict.util.closeQuietly
import sk.quabevan.aedict.util.writeToBytes
import sk.quabevan.photoframe.stream.Bag

class DatabaseBackedBag<E : Boxable>(val clazz: Class<E>) : Bag<E>, Closeable {
    private val db = CrawlerDB.dbhelper.writableDatabase
    /**
     * A random UUID without dashes, prefixed with a letter so the identifier starts with one; each
     * instance gets its own table.
     */
    private val tableName: String = "a" + UUID.randomUUID().toString().replace("-", "")

    init {
        db.execSQL("create table " + tableName + " ( file BLOB not null )")
    }

    /**
     * Compiled after the init block because the table must already exist; property initializers
     * and init blocks run in declaration order.
     */
    private val insert = db.compileStatement("insert into $tableName (file) values (?)")
    private val deleteByRowId = db.compileStatement("delete from $tableName where rowid=?")

    private val closed = AtomicBoolean()

    override fun toString(): String {
        return "DatabaseBackedBag(tableName='$tableName')"
    }

    override fun put(element: E) {
        checkNotClosed()
        val bs = element.box().writeToBytes()
        insert.bindBlob(1, bs)
        insert.executeInsert()
    }

    private fun checkNotClosed() {
        // require throws IllegalArgumentException on a closed bag.
        require(!closed.get()) { "Closed" }
    }

    override fun poll(): E? {
        if (closed.get()) return null
        // Ordering by random() picks an arbitrary row, so poll order has no relation to insertion
        // order.
        return db.rawQuery("select rowid, file from $tableName order by random() limit 1", null).use { c ->
            if (!c.moveToFirst()) {
                // An empty table yields null, the same as a closed bag.
                return@poll null
            }
            val bs = c.getBlob(1)
            val rowId = c.getLong(0)
            // The row is deleted before the blob is decoded, so if Boxables.read fails the element
            // is already gone.
            deleteByRowId.bindLong(1, rowId)
            deleteByRowId.execute()
            Boxables.read(clazz, bs)
        }
    }

    override fun isEmpty(): Boolean {
        if (closed.get()) return true
        db.rawQuery("select file from $tableName limit 1", null).use { c ->
            return !c.moveToFirst()
        }
    }

    override fun close() {
        // compareAndSet lets only the first call drop the table, even if close and finalize both
        // run.
        if (closed.compareAndSet(false, true)) {
            db.execSQL("drop table if exists $tableName")
        }
    }

    protected fun finalize() {
        closeQuietly()
    }
}
