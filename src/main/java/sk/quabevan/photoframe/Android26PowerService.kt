/*
 * Keeps a foreground service running on Android 26 and later while either power-related slideshow
 * option is enabled. updateService starts or stops the service from the current config. onCreate
 * then posts the required notification, enters the foreground and registers the power receiver,
 * and onDestroy unregisters it.
 */
package sk.quabevan.photoframe

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Foreground service which listens for ACTION_POWER_CONNECTED and ACTION_POWER_DISCONNECTED on Android 26+.
 */
class Android26PowerService : Service() {
    companion object {
        private val log: Logger = LoggerFactory.getLogger(Android26PowerService::class.java)
        /**
         * Starts or stops this service given configuration settings.
         */
        fun updateService() {
            val powerService = Intent(App.get(), Android26PowerService::class.java)
            // The service runs only when both conditions hold; in every other case stopService is
            // called, which has no effect if the service is not running.
            if ((Build.VERSION.SDK_INT >= 26)
                    && (App.getConfig().isStartSlideshowOnPowerConnected || App.getConfig().isStopSlideshowOnPowerDisconnected)) {
                log.info("Android 26+, starting service which listens to ACTION_POWER_CONNECTED and ACTION_POWER_DISCONNECTED")
                if (Build.VERSION.SDK_INT >= 26) {
                    App.get().startForegroundService(powerService)
                }
            } else {
                log.info("Stopping Android26PowerService")
                App.get().stopService(powerService)
            }
        }
    }

    /**
     * This single receiver instance is registered in onCreate and unregistered in onDestroy, and
     * both steps run only on API 26 and later.
     */
    private val receiver = PowerConnectedBroadcastReceiver()

    override fun onCreate() {
        if (Build.VERSION.SDK_INT >= 26) {
            val notChannelId = App.CHANNEL_PHOTOCLOUD
            // The channel must exist before a notification is posted on it; creating the same
            // channel id again on a later start is allowed.
            val notChannel = NotificationChannel(notChannelId, notChannelId, NotificationManager.IMPORTANCE_DEFAULT)
            notChannel.description = notChannelId

            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(notChannel)

            @Suppress("DEPRECATION")
            val notBuilder = NotificationCompat.Builder(this)
            notBuilder.setSmallIcon(R.mipmap.ic_launcher)
            notBuilder.setContentTitle("PhotoCloud")
            notBuilder.setContentText("Listening for cable plug/unplug")
            if (Build.VERSION.SDK_INT >= 26) {
                notBuilder.setChannelId(notChannelId)
            }
            val notification = notBuilder.build()
            nm.notify(App.NOTIFICATION_Android26PowerService, notification)
            // After startForegroundService the system requires startForeground to be called within
            // a short time, and calling it in onCreate meets that.
            startForeground(App.NOTIFICATION_Android26PowerService, notification)

            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_POWER_CONNECTED)
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED)

            // The receiver is registered at runtime and stays registered for the lifetime of this
            // service.
            registerReceiver(receiver, filter)
        } else {
            // Below API 26 the service stops itself right away, and nothing is registered.
            stopSelf()
        }
    }

    override fun onDestroy() {
        // This guard matches the one in onCreate, so unregister is only called when a registration
        // was made.
        if (Build.VERSION.SDK_INT >= 26) unregisterReceiver(receiver)
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? = null
}
