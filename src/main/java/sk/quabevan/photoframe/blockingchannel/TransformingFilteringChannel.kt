/*
 * Maps each delegate item through transform and skips items that map to null, so next() keeps
 * pulling until it gets a non-null result or the delegate returns null.
 */
package sk.quabevan.photoframe.blockingchannel

internal class TransformingFilteringChannel<in T, out R>(
		private val delegate: BlockingChannel<T>,
		private val transform: (T) -> R?
) : BlockingChannel<R> {

	override val delegates: List<BlockingChannel<*>> get() = listOf(delegate)

	override fun close() {
		delegate.close()
	}

	@Synchronized
	override fun next(): R? {
		do {
			val input = delegate.next()
			if (input == null) {
				return null
			}
			val output = transform(input)
			if (output != null) {
				return output
			}
		} while (true)
	}
}
