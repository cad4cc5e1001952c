package sk.quabevan.aedict.util

/**
 * Iterates the Unicode code points of the string; a surrogate pair gives one code point.
 */
class CodePointIterator(private val string: String) : Iterator<Int> {
    private var index = 0

    override fun hasNext(): Boolean = index < string.length

    override fun next(): Int {
        if (!hasNext()) throw NoSuchElementException()
        val codePoint = string.codePointAt(index)
        index += Character.charCount(codePoint)
        return codePoint
    }
}
