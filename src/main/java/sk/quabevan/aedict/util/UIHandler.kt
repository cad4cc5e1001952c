/*
 * An Executor that also declares checkUIThread for implementations to supply.
 */
package sk.quabevan.aedict.util

import java.util.concurrent.Executor

interface UIHandler : Executor {
    fun checkUIThread()
}
