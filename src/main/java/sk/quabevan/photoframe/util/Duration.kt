/*
 * A span of milliseconds that can be compared, added and read as whole seconds.
 */
package sk.quabevan.photoframe.util

data class Duration(val millis: Long) : Comparable<Duration> {
    override fun compareTo(other: Duration): Int = millis.compareTo(other.millis)
    operator fun plus(other: Duration): Duration = Duration(millis + other.millis)
    override fun toString() = "$millis ms"
    /**
     * Integer division truncates, so 1,999 ms gives 1 second.
     */
    val seconds get() = (millis / 1000).toInt()

    companion object {
        val ZERO = Duration(0)
    }
}
