/*
 * Service that owns the presentation on the cast display. The cast library calls
 * onCreatePresentation when the remote display is ready, and onDismissPresentation when it goes
 * away. The service stores itself in a static instance, so getImageView can reach the current
 * image view from anywhere. getImageView returns null when no service is running or no
 * presentation is shown. createPresentation dismisses any earlier presentation first, so at most
 * one exists per service.
 */
package sk.quabevan.photoframe.chromecast

import android.view.Display
import android.view.WindowManager
import com.google.android.gms.cast.CastRemoteDisplayLocalService
import org.slf4j.LoggerFactory
import sk.quabevan.photoframe.App

class PresentationService : CastRemoteDisplayLocalService() {

    private var mPresentation: FirstScreenPresentation? = null

    override fun onCreatePresentation(display: Display) {
        instance = this
        createPresentation(display)
    }

    override fun onDismissPresentation() {
        dismissPresentation()
        instance = null
    }

    private fun dismissPresentation() {
        mPresentation?.dismiss()
        mPresentation = null
    }

    private fun createPresentation(display: Display) {
        dismissPresentation()
        mPresentation = FirstScreenPresentation(this, display)
        try {
            mPresentation!!.show()
        } catch (ex: WindowManager.InvalidDisplayException) {
            log.error("Unable to show presentation, display was removed.", ex)
            App.toast("Unable to show presentation, display was removed: $ex")
            dismissPresentation()
        }
    }

    companion object {
        private val log = LoggerFactory.getLogger(PresentationService::class.java)

        private var instance: PresentationService? = null
        fun getImageView() = instance?.mPresentation?.getImage()
    }
}
