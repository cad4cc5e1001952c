/*
 * Records, per retry call id, the operation type and the last IOException it hit, showing which
 * operations are currently retrying.
 */
package sk.quabevan.photoframe.fs

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

internal class OngoingOperations {

    private val idGenerator = AtomicInteger()

    private data class Operation(val op: RetryFileSystem.Op, val ex: IOException)
    private val map = ConcurrentHashMap<Int, Operation>()

    fun newId(): Int = idGenerator.incrementAndGet()

    fun set(id: Int, op: RetryFileSystem.Op, ex: IOException): Int {
        map[id] = Operation(op, ex)
        return id
    }

    fun remove(id: Int) {
        map.remove(id)
    }

    /**
     * Keyed by operation type, so when several calls of one type are failing, only one of their
     * exceptions appears.
     */
    val ongoing: Map<RetryFileSystem.Op, IOException>
        get() = map.values.associate { it.op to it.ex }

}
