/*
 * Keeps ids ordered by the pixel length of their longest edge, and picks the id whose size is
 * closest to a requested size. Sizes compare only by edge length, so the TreeSet holds one entry
 * per length, and adding a second id with an existing length is ignored. Add sizes before picking,
 * because picking from an empty set throws.
 */
package sk.quabevan.photoframe.util

import java.util.TreeSet

/**
 * Best matching size calculator.
 */
class PhotoSizes<T> {
    /**
     * size, id
     */
    private val sizes: TreeSet<Size<T>> = TreeSet<Size<T>>()

    fun isEmpty() = sizes.isEmpty()

    /**
     * Add a metric.
     */
    fun add(id: T, longestEdgeSize: Int): PhotoSizes<T> {
        sizes.add(Size(id, longestEdgeSize))
        return this
    }

    override fun toString() = sizes.toString()

    fun pickBestSize(bestsize: Int): Size<T> {
        require(!isEmpty()) { "Invalid state: no sizes registered" }
        //fast path
        if (sizes.size == 1) return sizes.first()
        //equals
        val sizes = sizes.toList()
        // The TreeSet iterates in ascending order, so this list is sorted as binarySearch
        // requires.
        val index = sizes.map { it.longestEdgeSize }.binarySearch(bestsize)
        if (index >= 0) return sizes[index]
        // A miss returns -(insertion point) - 1; this undoes that encoding.
        val insertionPoint = -index - 1
        // Below the smallest or above the largest size, the nearest end is used.
        if (insertionPoint == 0) return sizes[0]
        if (insertionPoint >= sizes.size) return sizes[insertionPoint - 1]
        val deltaBottom = bestsize - sizes[insertionPoint - 1].longestEdgeSize
        val deltaTop = sizes[insertionPoint].longestEdgeSize - bestsize
        // With sizes 100 and 200, a request of 140 gives deltas 40 and 60 and picks 100; at 150
        // the deltas are equal, so the larger size wins.
        return if (deltaBottom < deltaTop) sizes[insertionPoint - 1]
        else sizes[insertionPoint]
    }

    /**
     * Id with size.
     */
    data class Size<T>(val id: T, val longestEdgeSize: Int) : Comparable<Size<T>> {
        override fun toString() = "$id:$longestEdgeSize px"

        override fun compareTo(other: Size<T>) = longestEdgeSize.compareTo(other.longestEdgeSize)
    }
}
