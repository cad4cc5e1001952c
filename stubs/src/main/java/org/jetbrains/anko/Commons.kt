// Stand-in for the Anko library (org.jetbrains.anko), written from this app's calls only:
// alert dialogs, toasts, starting activities and background tasks.
package org.jetbrains.anko

import android.app.Activity
import android.app.AlertDialog
import android.app.Fragment
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.ViewManager
import android.widget.Toast
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** Sets up an [AlertDialog] through its [builder]. */
class AlertBuilder(val ctx: Context) {
    internal val builder = AlertDialog.Builder(ctx)

    fun positiveButton(text: CharSequence, onClicked: (DialogInterface) -> Unit) {
        builder.setPositiveButton(text) { dialog, _ -> onClicked(dialog) }
    }
    fun positiveButton(textResource: Int, onClicked: (DialogInterface) -> Unit) {
        builder.setPositiveButton(textResource) { dialog, _ -> onClicked(dialog) }
    }
    fun negativeButton(text: CharSequence, onClicked: (DialogInterface) -> Unit) {
        builder.setNegativeButton(text) { dialog, _ -> onClicked(dialog) }
    }
    fun negativeButton(textResource: Int, onClicked: (DialogInterface) -> Unit) {
        builder.setNegativeButton(textResource) { dialog, _ -> onClicked(dialog) }
    }
    fun neutralPressed(text: CharSequence, onClicked: (DialogInterface) -> Unit) {
        builder.setNeutralButton(text) { dialog, _ -> onClicked(dialog) }
    }
    fun onCancelled(handler: (DialogInterface) -> Unit) {
        builder.setOnCancelListener { handler(it) }
    }

    fun show(): AlertDialog = builder.show()
}

fun Context.alert(message: CharSequence, title: CharSequence? = null, init: AlertBuilder.() -> Unit = {}): AlertBuilder =
    AlertBuilder(this).apply {
        builder.setMessage(message)
        if (title != null) builder.setTitle(title)
        init()
    }

/** Builds the dialog's own view with [dsl]. */
fun AlertBuilder.customView(dsl: ViewManager.() -> Unit) {
    builder.setView(ctx.UI(dsl).view)
}

fun AnkoContext<*>.toast(message: CharSequence): Toast =
    Toast.makeText(ctx, message, Toast.LENGTH_SHORT).apply { show() }

inline fun <reified T : Activity> Fragment.startActivity() = startActivity(Intent(activity, T::class.java))

/** The receiver of a [doAsync] task. */
class AnkoAsyncContext<T>

private val asyncExecutor: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "doAsync").apply { isDaemon = true } }

/** Runs [task] on a background thread; a Throwable it throws goes to [exceptionHandler] on that thread. */
fun <T> T.doAsync(exceptionHandler: (Throwable) -> Unit, task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> =
    asyncExecutor.submit(Callable {
        try {
            AnkoAsyncContext<T>().task()
        } catch (t: Throwable) {
            exceptionHandler(t)
        }
    })
