/*
 * Extension builders that wrap a channel in decorating channels for mapping, filtering, rate
 * limiting, pausing and delaying, plus helpers that drain a channel or search its tree of
 * delegates for a channel of a given type.
 */
package sk.quabevan.photoframe.blockingchannel

import kotlin.reflect.KClass
import sk.quabevan.photoframe.util.Observable

/**
 * Reads until next() returns null and collects every item; use closes the channel afterwards, even
 * if reading throws.
 */
fun <E> BlockingChannel<E>.drain(): List<E> = use { generateSequence { next() }.toList() }

fun <E, R> BlockingChannel<out E>.map(transform: (E) -> R): BlockingChannel<R> {
    return TransformingFilteringChannel<E, R>(this) { transform(it) }
}

/**
 * A zero delay returns this channel as is instead of adding a wrapper.
 */
fun <E> BlockingChannel<out E>.limitRate(minDelayBetweenMs: Long): BlockingChannel<E> =
        if (minDelayBetweenMs != 0L) RateLimitingChannel(this, minDelayBetweenMs) else this

fun <E> BlockingChannel<out E>.filter(predicate: (E) -> Boolean): BlockingChannel<E> {
    return mapFilter { if (predicate(it)) it else null }
}

fun <E, R> BlockingChannel<out E>.mapFilter(transform: (E) -> R?): BlockingChannel<R> {
    return TransformingFilteringChannel(this, transform)
}

fun <E> BlockingChannel<out E>.pausable(paused: Observable<Boolean>): BlockingChannel<E> =
        PausableChannel(this, paused)

/**
 * As with limitRate, a zero delay skips wrapping; DelayingChannel rejects negative values.
 */
fun <E> BlockingChannel<out E>.delay(
    minDelayMs: Long,
    firstItemQuick: Boolean = false
): BlockingChannel<E> =
        if (minDelayMs != 0L) DelayingChannel(this, minDelayMs, firstItemQuick) else this

/**
 * Depth-first search: returns this channel if it is a T, otherwise the first match among delegates
 * in list order, or null.
 */
tailrec fun <T : BlockingChannel<*>> BlockingChannel<*>.findDelegate(clazz: KClass<T>): T? {
    if (clazz.java.isInstance(this)) return clazz.java.cast(this)
    return delegates.asSequence().mapNotNull { it.findDelegate(clazz) }.firstOrNull()
}

/**
 * Like findDelegate, but throws IllegalStateException when no channel in the tree matches.
 */
inline fun <reified T : BlockingChannel<*>> BlockingChannel<*>.getDelegate(): T =
        findDelegate(T::class) ?: error("$this has no delegate of type ${T::class}")
