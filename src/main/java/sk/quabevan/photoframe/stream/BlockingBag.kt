package sk.quabevan.photoframe.stream

/**
 * take blocks until an element is available or rejectPut supplies one.
 */
interface BlockingBag<E> {
  fun put(element: E)
  fun take(): E

  /**
   * Rejects all future puts, and ensures that future take() calls will take elements from supplied function instead
   * of waiting for the underlying bag
   *
   * @param andThen a function that will supply the next element when the underlying bag is exhausted.
   */
  fun rejectPut(andThen: () -> E)
}

fun <E> BlockingBag<E>.bounded(capacity: Int): BlockingBag<E> {
  return BoundedBag(this, capacity)
}

fun <E> Bag<E>.asBlockingBag(): BlockingBag<E> {
  return BagWrapper(this)
}
