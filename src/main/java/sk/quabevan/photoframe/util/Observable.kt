/*
 * Holds a value readable across threads and notifies listeners when a set changes it; as an
 * Observer it can also mirror another source.
 */
package sk.quabevan.photoframe.util

/**
 * Value that can be observed and set.
 */
class Observable<V>(initialValue: V) : Observer<V> {
    val listeners = Listeners<Observer<V>>()
    private val comparisonLock = Any()
    @Volatile
    var value = initialValue
        set(value) {
            // Compare and store under one lock; listeners run outside it.
            val valueChanged = (synchronized (comparisonLock) {
                val changed = field != value
                field = value
                changed
            })
            if (valueChanged) listeners.onEach { it.onChanged(value) }
        }

    override fun onChanged(newValue: V) {
        value = newValue
    }
}
