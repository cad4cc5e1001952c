/*
 * Shortcuts that wrap a channel in BufferedChannel, either with a given bag or with a FIFO bag
 * bounded to the given size; the closer defaults to a no-op.
 */
package sk.quabevan.photoframe.blockingchannel

import sk.quabevan.photoframe.stream.BlockingBag
import sk.quabevan.photoframe.stream.asBlockingBag
import sk.quabevan.photoframe.stream.bounded
import sk.quabevan.photoframe.stream.FifoBag

fun <E : Any?> BlockingChannel<out E>.buffered(bag: BlockingBag<E>, closer: (E) -> Unit = {}): BlockingChannel<E> =
        BufferedChannel(this, bag, closer)

fun <E : Any?> BlockingChannel<out E>.buffered(buffer: Int, closer: (E) -> Unit = {}): BlockingChannel<E> =
        buffered(FifoBag<E>().asBlockingBag().bounded(buffer), closer)
