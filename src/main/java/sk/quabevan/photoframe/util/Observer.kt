package sk.quabevan.photoframe.util

/**
 * A simple callback that can update its internal state.
 */
interface Observer<V> {
    /**
     * Receives the new value; an implementation updates its own state from it.
     */
    fun onChanged(newValue: V)
}
