/*
 * Base for fragments added without a container that run an external authentication flow and turn
 * its result into a saved stream source. The static startAuthentication either adds a new fragment
 * flagged to begin the flow in onResume or, if one with the class-name tag is already attached,
 * restarts it directly. The authenticating flag is kept in the saved instance state, so when the
 * activity later resumes with an intent that isThisAuth accepts, onAuthDone receives that intent's
 * data. A subclass then calls finishAuth, which appends the source to the persisted list,
 * refreshes the activity and removes the fragment.
 */
package sk.quabevan.photoframe.fsimpl

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.widget.Toast
import org.slf4j.LoggerFactory
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.MainActivity
import sk.quabevan.photoframe.stream.StreamSource
import sk.quabevan.photoframe.util.android.checkUIThread

abstract class AbstractAuthFragment : Fragment() {
    private var authenticating = false
    private var startAuthOnActivityCreate = false

    companion object {
        private val log = LoggerFactory.getLogger(AbstractAuthFragment::class.java)

        @JvmStatic
        fun <T : AbstractAuthFragment> startAuthentication(activity: MainActivity, clazz: Class<T>) {
            // Looks the fragment up by its class name, the same tag used when adding it, so this
            // method adds at most one attached instance per class.
            val fragment: AbstractAuthFragment? = clazz.cast(activity.supportFragmentManager.findFragmentByTag(clazz.getName()))
            if (fragment == null) {
                val fragment = clazz.newInstance()
                // The new fragment is not attached yet, so starting the flow is deferred to
                // onResume through this flag.
                fragment.startAuthOnActivityCreate = true
                AbstractAuthFragment.log.info(clazz.getSimpleName() + ": starting authentication")
                // commitAllowingStateLoss lets this run even after the activity has saved its
                // state, at the cost that the transaction may be lost on restore.
                activity.supportFragmentManager.beginTransaction().add(fragment, clazz.getName()).commitAllowingStateLoss()
            } else {
                AbstractAuthFragment.log.info(clazz.getSimpleName() + ": fragment present, starting authentication")
                fragment.authenticating = true
                fragment.startAuthentication()
            }
        }
    }

    /**
     * Should return true when the activity's current intent carries the response to this
     * fragment's authentication.
     */
    protected abstract fun isThisAuth(intent: Intent): Boolean
    protected abstract fun startAuthentication()
    protected abstract fun onAuthDone(data: Uri)

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only authenticating is saved; startAuthOnActivityCreate is not written to the bundle.
        outState.putBoolean("photoframeauth:authenticating", authenticating)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState != null) {
            authenticating = savedInstanceState.getBoolean("photoframeauth:authenticating")
        }
    }

    override fun onResume() {
        super.onResume()

        val activity = getActivity()
        val intent = activity!!.getIntent()
        // A response is consumed only while a flow is pending; the flag is cleared first so a
        // later resume with the same intent is not handled twice.
        if (authenticating) {
            if (isThisAuth(intent!!)) {
                authenticating = false
                log.info(javaClass.getSimpleName() + ": Got response: " + intent.getData())
                val data = intent.getData()
                // The response intent must carry data; a null getData throws here.
                onAuthDone(data!!)
                return
            }
        }
        // Only the first resume after startAuthentication added the fragment starts the flow,
        // since the flag is cleared right away.
        if (startAuthOnActivityCreate) {
            startAuthOnActivityCreate = false
            authenticating = true
            log.info(javaClass.getSimpleName() + ": starting authentication from onResume()")
            startAuthentication()
        } else if (isThisAuth(intent!!)) {
            log.error("Invalid state: got " + intent + " but we're not expecting it!")
        }
    }

    fun isFinishedAuth(): Boolean {
        // A fragment with no activity counts as finished, which is the state after finishAuth
        // removes it.
        return getActivity() == null
    }

    fun finishAuth(ss: StreamSource) {
        check(!isFinishedAuth()) { "Already finished and detached from the activity" }

        log.info(javaClass.getSimpleName() + ": Stream linked: " + ss)

        checkUIThread()
        // Read-modify-write of the persisted list: load it, append the source, save it, then let
        // the activity refresh its list.
        val list = StreamSource.SList.load(getActivity()!!)
        list.sources.add(ss)
        list.save(getActivity()!!)
        updateStreamList()

        log.info(javaClass.getSimpleName() + ": Stream added to the list")

        // we're done now
        (getActivity() as MainActivity).getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss()

        log.info(javaClass.getSimpleName() + ": Fragment removed")
    }

    private fun updateStreamList() {
        (getActivity() as MainActivity).updateStreamList()
    }

    fun longToast(msg: String) {
        // Uses the application context from App, so it works even after the fragment has been
        // detached.
        Toast.makeText(App.get(), msg, Toast.LENGTH_LONG).show()
    }
}
