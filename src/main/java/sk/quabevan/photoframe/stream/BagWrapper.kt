/*
 * Turns a plain Bag into a BlockingBag by guarding it with one lock. put adds an element and wakes
 * one waiter. take loops until the delegate yields an element or a fallback supplier from
 * rejectPut exists.
 */
package sk.quabevan.photoframe.stream

import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * BlockingBag implementation wrapping normal Bag
 */
class BagWrapper<E>(val delegate: Bag<E>) : BlockingBag<E> {

  private val lock = ReentrantLock()
  private val notEmpty: Condition = lock.newCondition()

  private var andThen: (() -> E)? = null

  override fun put(element: E) {
    lock.withLock {
      check(andThen == null, { "rejectPut() called, cannot put stuff into this bag anymore" })
      delegate.put(element)
      notEmpty.signal()
    }
  }

  override fun take(): E {
    lock.withLock {
      while (true) {
        delegate.poll()?.let { element ->
          return element
        }
        andThen?.let { andThen ->
          return andThen()
        }
        notEmpty.await()
      }
    }
  }

  /**
   * Only the first supplier is kept. signalAll wakes every blocked take so each rechecks and falls
   * through to it.
   */
  override fun rejectPut(andThen: () -> E) {
    lock.withLock {
      if (this.andThen == null) {
        this.andThen = andThen
      }
      notEmpty.signalAll()
    }
  }

  override fun toString(): String = "BagWrapper(delegate=$delegate)"
}
