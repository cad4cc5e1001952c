/*
 * Returns elements in random order by giving each one a random priority and polling the lowest
 * from a min-heap.
 */
package sk.quabevan.photoframe.stream

import java.util.PriorityQueue
import java.util.Random

class RandomBag<E : Any> : Bag<E> {
    private val random = Random()
    private val queue = PriorityQueue<Item<E>>()

    override fun put(element: E) {
        // Equal priorities can occur, and PriorityQueue orders such ties arbitrarily.
        queue += Item(random.nextInt(), element)
    }

    override fun poll(): E? {
        return queue.poll()?.element
    }

    override fun isEmpty(): Boolean = queue.isEmpty()

    override fun toString(): String {
        return "RandomBag()"
    }

    private class Item<E : Any>(val priority: Int, val element: E) : Comparable<Item<E>> {
        override fun compareTo(other: Item<E>): Int {
            return priority.compareTo(other.priority)
        }
    }
}
