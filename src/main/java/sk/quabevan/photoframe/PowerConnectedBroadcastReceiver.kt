/*
 * Starts or stops the slideshow in response to boot, power-cable and its own delayed-start
 * broadcasts, each gated by an App.config flag. The boot and power-connected paths both go through
 * startSlideshow. It looks up the auto-start config and shows the caller's error toast when there
 * is none. Otherwise it either launches the activity at once or asks AlarmManager to send a
 * START_SLIDESHOW broadcast back to this receiver later. That broadcast carries the error message
 * as an extra and re-enters startSlideshow with no delay.
 */
package sk.quabevan.photoframe

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import org.slf4j.LoggerFactory

import sk.quabevan.photoframe.frame.PhotoFrameActivity
import sk.quabevan.photoframe.frame.SlideshowConfig

class PowerConnectedBroadcastReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    log("Received ${intent.action}")
    when (intent.action) {
      Intent.ACTION_BOOT_COMPLETED -> onBootCompleted(context)
      Intent.ACTION_POWER_CONNECTED -> onPowerConnected(context)
      Intent.ACTION_POWER_DISCONNECTED -> onPowerDisconnected()
      START_SLIDESHOW -> {
        log("StartSlideshow received")
        // The fallback text is used when a START_SLIDESHOW intent arrives without the message
        // extra.
        startSlideshow(context, intent.getStringExtra(NO_STREAMS_ERROR_MESSAGE_EXTRA)
            ?: "There are no streams configured")
      }
      else -> log("Received unsupported action, ignoring: ${intent.action} ")
    }
  }

  private fun onBootCompleted(context: Context) {
    log("Boot Completed, startSlideshow=${App.config.isShowSlideshowOnStart}")
    if (!App.config.isShowSlideshowOnStart) return
    // A 5000 ms delay sends the start through the alarm path, while 0 launches immediately.
    val delay: Long = if (App.config.isDelaySlideshowOnBoot) 5000 else 0
    App.toast("Slideshow starting in $delay ms (or later, depending how Android itself decides so)")
    startSlideshow(context, "Slideshow-on-boot is enabled but there are no streams configured", delay)

    // This runs after the launch or scheduling, but the early return above skips it when
    // slideshow-on-start is off.
    Android26PowerService.updateService()
  }

  private fun onPowerConnected(context: Context) {
    log("Power cable connected; startSlideshow=${App.config.isStartSlideshowOnPowerConnected}")
    if (!App.config.isStartSlideshowOnPowerConnected) return
    startSlideshow(context, "Power cable has been attached but there are no streams configured")
  }

  /**
   * @param delayMs 0 or more
   */
  private fun startSlideshow(context: Context, noStreamsErrorMessage: String, delayMs: Long = 0) {
    require(delayMs >= 0) { "$delayMs must be 0 or greater" }

    val cfg = SlideshowConfig.getAutoStartConfig(context)
    if (cfg == null) {
      App.toast(noStreamsErrorMessage)
      log("Slideshow: Startup Stream list is empty, not starting slideshow. Showing toast to inform the user.")
      return
    }

    if (!App.isSlideshowRunning()) {
      log("Slideshow: Startup Stream list not empty, starting: $cfg")
      val f: () -> Unit = {
        if (!App.isSlideshowRunning()) {
          log("Launching slideshow")
          PhotoFrameActivity.launch(context, cfg)
        } else log("Slideshow already running, doing nothing")
      }

      if (delayMs == 0L) f() else {
        val i = Intent(context, PowerConnectedBroadcastReceiver::class.java)
        i.action = START_SLIDESHOW
        i.putExtra(NO_STREAMS_ERROR_MESSAGE_EXTRA, noStreamsErrorMessage)

        // Repeated schedules use request code 0 and an equal intent, so they resolve to the same
        // PendingIntent, and a new alarm replaces the pending one.
        val r = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_MUTABLE)

        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // This is a wall-clock wakeup alarm, so a 5000 ms delay fires about 5 s from now, possibly
        // later as Android batches alarms.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, r)
        log("Scheduled $i to AlarmManager")
      }
    } else log("Slideshow already running, not starting again")
  }

  private fun onPowerDisconnected() {
    log("Power cable disconnected; stopSlideshow=${App.config.isStopSlideshowOnPowerDisconnected}")
    if (App.config.isStopSlideshowOnPowerDisconnected) {
      App.killSlideshow()
    }
  }

  companion object {
    private val log = LoggerFactory.getLogger(PowerConnectedBroadcastReceiver::class.java)
    private const val START_SLIDESHOW = "sk.quabevan.photoframe.START_SLIDESHOW"
    private const val NO_STREAMS_ERROR_MESSAGE_EXTRA = "noStreamsErrorMessage"
    private const val DEBUG = false

    fun log(s: String) {
      // DEBUG is false, so messages are only logged and never shown as toasts.
      if (DEBUG) App.toast(s)
      log.info("PhotoCloudBoot: $s")
    }
  }
}
