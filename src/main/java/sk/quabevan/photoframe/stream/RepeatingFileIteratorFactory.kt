/*
 * Function object that builds a new RepeatingFileIterator over the same provider on each call.
 */
package sk.quabevan.photoframe.stream

class RepeatingFileIteratorFactory(
    val delegateProvider: () -> IFileIterator,
) : () -> RepeatingFileIterator {
    override fun invoke(): RepeatingFileIterator {
        return RepeatingFileIterator(delegateProvider)
    }

    override fun toString(): String {
        return "RepeatingFileIteratorFactory($delegateProvider)"
    }


}
