package sk.quabevan.photoframe.stream

/**
 * Non-blocking container with no ordering promise; poll yields null when empty.
 */
interface Bag<E> {
  /**
   * @return True if this bag is empty, ie. [poll] will return null.
   */
  fun isEmpty(): Boolean

  /**
   * Takes element from this bag
   * @return The polled element, or null if the bag is empty.
   */
  fun poll(): E?

  /**
   * Puts element into this bag.
   */
  fun put(element: E)
}
