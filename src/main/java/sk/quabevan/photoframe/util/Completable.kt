/*
 * Holds one result behind a Future: complete or completeExceptionally stores the value or error,
 * then runs the task, which releases anyone blocked on get.
 */
package sk.quabevan.photoframe.util

import java.util.concurrent.Future
import java.util.concurrent.FutureTask

class Completable<T : Any> {

    val future: Future<T>
        get() = task
    private var result: T? = null
    private var ex: Throwable? = null
    private val task: FutureTask<T> = FutureTask {
        result ?: throw ex!!
    }

    @Synchronized
    fun complete(result: T) {
        this.result = result
        // A FutureTask runs only once, so a later completion changes the field but not the outcome
        // the future already holds.
        task.run()
    }

    @Synchronized
    fun completeExceptionally(ex: Throwable) {
        this.ex = ex
        task.run()
    }
}
