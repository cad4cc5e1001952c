package sk.quabevan.photoframe.stream

import java.util.LinkedList

/**
 * Polls elements in the order they were put. Not thread-safe: wrap it with [asBlockingBag] to share it.
 */
class FifoBag<E> : Bag<E> {
    private val queue = LinkedList<E>()

    override fun isEmpty(): Boolean = queue.isEmpty()

    override fun poll(): E? = queue.poll()

    override fun put(element: E) {
        queue.add(element)
    }

    override fun toString(): String = "FifoBag(size=${queue.size})"
}
