/*
 * Adds a cast button to the host's options menu and, when the user picks a cast device, starts
 * PresentationService as a remote display on that device. onAttach builds the media router and a
 * route selector for the app's cast category. onStart and onStop add and remove a discovery
 * callback. onCreateOptionsMenu hands the same selector to the menu's route button.
 * MyMediaRouterCallback starts the service when a route is selected and stops it when the route is
 * unselected. RemoteDisplayCallback reports session errors. onAttach must run before onStart and
 * onCreateOptionsMenu, because both read the lateinit fields it sets.
 */
package sk.quabevan.photoframe.chromecast

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.MenuItemCompat
import android.support.v7.app.MediaRouteActionProvider
import android.support.v7.media.MediaRouteSelector
import android.support.v7.media.MediaRouter
import android.view.Menu
import android.view.MenuInflater
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.CastRemoteDisplayLocalService
import com.google.android.gms.common.api.Status
import org.slf4j.LoggerFactory
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.R

class ChromecastFragment : Fragment() {
    private val mMediaRouterCallback = MyMediaRouterCallback()
    /**
     * Holds the device of the currently selected route. It is set in onRouteSelected and passed to
     * startService, and it is null again once the route is unselected.
     */
    private var mSelectedDevice: CastDevice? = null

    private lateinit var mMediaRouteSelector: MediaRouteSelector
    private lateinit var mediaRouter: MediaRouter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is never called and the cast button never appears.
        setHasOptionsMenu(true)
    }

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // Get the media router service.
        mediaRouter = MediaRouter.getInstance(activity!!.application)
        // Create a route selector for the type of routes your app supports.
        mMediaRouteSelector = MediaRouteSelector.Builder()
            .addControlCategory(CastMediaControlIntent.categoryForCast(CHROMECAST_APPLICATION_ID))
            .build()
    }

    override fun onStart() {
        super.onStart()
        // Add a callback to start device discovery.
        mediaRouter.addCallback(
            mMediaRouteSelector, mMediaRouterCallback,
            MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY
        )
    }

    override fun onStop() {
        // Remove the callback to stop device discovery.
        mediaRouter.removeCallback(mMediaRouterCallback)
        // The callback is removed before super.onStop, so discovery stops while the fragment still
        // holds the router.
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater!!.inflate(R.menu.chromecast, menu)
        val mediaRouteMenuItem = menu!!.findItem(R.id.media_route_menu_item)
        // The cast expects the menu item in R.menu.chromecast to declare a
        // MediaRouteActionProvider. Giving it the selector limits the picker to cast devices that
        // match CHROMECAST_APPLICATION_ID.
        val mediaRouteActionProvider = MenuItemCompat
            .getActionProvider(mediaRouteMenuItem) as MediaRouteActionProvider
        mediaRouteActionProvider.setRouteSelector(mMediaRouteSelector)
    }

    inner class MyMediaRouterCallback : MediaRouter.Callback() {
        override fun onRouteSelected(router: MediaRouter?, info: MediaRouter.RouteInfo?) {
            mSelectedDevice = CastDevice.getFromBundle(info!!.extras)

            // The intent targets the host activity's own class. CLEAR_TOP with SINGLE_TOP brings
            // an existing instance forward instead of stacking a new one when the cast
            // notification is tapped.
            Intent(activity, activity!!.javaClass).also { listIntent ->
                listIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                PendingIntent.getActivity(activity, 0, listIntent, PendingIntent.FLAG_IMMUTABLE).also { listPendingIntent ->
                    CastRemoteDisplayLocalService.NotificationSettings.Builder()
                        .setNotificationPendingIntent(listPendingIntent).build().also { notificationSettings ->

                            CastRemoteDisplayLocalService.startService(
                                activity!!.applicationContext,
                                PresentationService::class.java,

                                CHROMECAST_APPLICATION_ID,
                                mSelectedDevice!!,
                                notificationSettings, RemoteDisplayCallback()
                            )
                        }
                }
            }
        }

        /**
         * Stops the remote display service, which leads to onDismissPresentation in
         * PresentationService.
         */
        override fun onRouteUnselected(router: MediaRouter?, info: MediaRouter.RouteInfo?) {
            mSelectedDevice = null
            CastRemoteDisplayLocalService.stopService()
        }
    }


    /**
     * Only the error callback acts. The other lifecycle events need no handling here, because
     * PresentationService manages the presentation itself.
     */
    inner class RemoteDisplayCallback : CastRemoteDisplayLocalService.Callbacks {

        override fun onServiceCreated(castRemoteDisplayLocalService: CastRemoteDisplayLocalService) {
        }

        override fun onRemoteDisplaySessionStarted(service: CastRemoteDisplayLocalService) {
        }

        override fun onRemoteDisplaySessionError(errorReason: Status) {
            log.error("Remote display session error: $errorReason")
            // Reports the failure both to the log and to the user on this fragment.
            App.snackbar(this@ChromecastFragment, "Failed to connect to chromecast: $errorReason")
        }

        override fun onRemoteDisplaySessionEnded(session: CastRemoteDisplayLocalService?) {
        }
    }

    companion object {
        private val log = LoggerFactory.getLogger(ChromecastFragment::class.java)
        /**
         * The same ID is used for the route selector's category and for startService, so discovery
         * and the session target the same receiver application.
         */
        private const val CHROMECAST_APPLICATION_ID = "0462B988"
    }
}
