package sk.quabevan.photoframe.stream

import java.util.concurrent.Semaphore

/**
 * BlockingBag implementation wrapping another BlockingBag, which limits the number of elements by blocking
 * [put] while the bag is full.
 *
 * @param capacity capacity of this BoundedBag.
 */
class BoundedBag<E>(val delegate: BlockingBag<E>, val capacity: Int) : BlockingBag<E> {

  init {
    // A zero-capacity semaphore would block every put forever.
    require(capacity >= 1, { "$capacity must be 1 or greater" })
  }

  /**
   * One permit per free slot: put acquires before storing, take releases after removing.
   */
  private val semaphore = Semaphore(capacity)

  override fun rejectPut(andThen: () -> E) {
    delegate.rejectPut(andThen)
  }

  override fun put(element: E) {
    semaphore.acquire()
    delegate.put(element)
  }

  override fun take(): E {
    return delegate.take().also {
      semaphore.release()
    }
  }

  override fun toString(): String = "BoundedBag(delegate=$delegate, capacity=$capacity)"
}
