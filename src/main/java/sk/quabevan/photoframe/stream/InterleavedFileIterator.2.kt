package sk.quabevan.photoframe.stream

/**
 * The receiver's iterators are added as delegates before block runs, so block can see and change
 * them.
 */
fun <T : IFileIterator> Iterable<T>.interleave(block: InterleavedFileIterator.Builder.() -> Unit = {}): IFileIterator = InterleavedFileIterator.Builder().also {
    it.delegates.addAll(this)
}.apply(block).build()
