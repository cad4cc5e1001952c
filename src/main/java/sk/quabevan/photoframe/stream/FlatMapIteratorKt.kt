/*
 * Concatenates the receiver's iterators in iteration order; an empty receiver makes the
 * FlatMapIterator constructor throw.
 */
@file:JvmName("FlatMapIteratorKt")

package sk.quabevan.photoframe.stream

fun <T : IFileIterator> Iterable<T>.flatMapIterator(): IFileIterator {
    return FlatMapIterator(toList())
}
