package sk.quabevan.photoframe.host

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.service.dreams.DreamService
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.webkit.WebView
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import standin.box.BoxStandIn
import standin.dropbox.DropboxStandIn
import standin.flickr.FlickrStandIn
import standin.google.GoogleStandIn
import standin.icloud.ICloudStandIn
import standin.mega.MegaStandIn
import standin.onedrive.OneDriveStandIn
import standin.openweathermap.OpenWeatherMapStandIn
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * The start command's host: Android's part and the user's, played under Robolectric. It starts the app as
 * the system would (the Application, then the launcher activity, or the activity, broadcast or service named
 * by `start.launch`), after copying the folder `start.photos` into the emulated phone storage (its images served
 * by [MediaStoreProvider]), then runs the
 * steps of `start.steps` (separated by newlines) in order:
 *   tap:TEXT|ID|IMAGE|CLASS  key:KEYCODE (e.g. DPAD_LEFT)  longtap:TEXT|ID|IMAGE|CLASS  doubletap:TEXT|ID|IMAGE|CLASS (touched twice)  type:ID|CLASS#N=TEXT  menu:TITLE  back  launch (again)  broadcast:ACTION  wait:MS  sh:COMMAND (run by bash, e.g. a server restarted)  png:FILE (also prints the texts shown)
 * `start.launch`: `activity:CLASS`, `broadcast:ACTION`, `service:CLASS` or `dream:CLASS`. `start.prefs`: KEY=VALUE lines preset
 * as the settings screen writes them; `start.display`: the qualifiers of a second display (a Cast device's stand-in).
 * A web address that the app opens is played as the browser would: see [browse].
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private val services = mutableListOf<Service>()
    private var toasts = 0
    private val cwd = File(System.getProperty("start.cwd") ?: ".")
    private val googleAccount = System.getProperty("google.account")

    private fun file(path: String) = File(path).let { if (it.isAbsolute) it else File(cwd, path) }

    @Test
    fun run() {
        System.getProperty("openweathermap.data")?.let { OpenWeatherMapStandIn.start(File(it)) }
        System.getProperty("dropbox.data")?.let { DropboxStandIn(File(it), System.getProperty("dropbox.email")).start() }
        System.getProperty("flickr.data")?.let { FlickrStandIn(File(it), System.getProperty("flickr.user")).start() }
        System.getProperty("google.data")?.let { GoogleStandIn(File(it), googleAccount!!).start() }
        System.getProperty("box.data")?.let { BoxStandIn(File(it), System.getProperty("box.login")).start() }
        System.getProperty("icloud.data")?.let { ICloudStandIn(File(it)).start() }
        System.getProperty("mega.data")?.let { MegaStandIn(File(it), System.getProperty("mega.email"), System.getProperty("mega.password")).start() }
        System.getProperty("onedrive.data")?.let { OneDriveStandIn(File(it)).start() }
        // the device is signed in to the run's Google account
        googleAccount?.let { shadowOf(AccountManager.get(app)).addAccount(Account(it, "com.google")) }
        System.getProperty("start.qualifiers")?.takeIf { it.isNotBlank() }?.let { RuntimeEnvironment.setQualifiers(it) }
        // UiModeManager reports the UI mode the qualifiers give (e.g. `television`), as a device does
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(app.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK)
        System.getProperty("start.display")?.takeIf { it.isNotBlank() }?.let { ShadowDisplayManager.addDisplay(it, "Cast device") }
        PreferenceManager.getDefaultSharedPreferences(app).edit().apply {
            System.getProperty("start.prefs").orEmpty().lines().filter { '=' in it }.map { it.split('=', limit = 2) }
                .forEach { (k, v) -> if (v == "true" || v == "false") putBoolean(k, v.toBoolean()) else putString(k, v) }
        }.commit()
        // Robolectric registers the manifest's receivers for all their actions; broadcast() delivers to them as Android 8+ does
        val manifestReceivers = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_RECEIVERS).receivers.orEmpty().map { it.name }
        shadowOf(app).registeredReceivers.filter { it.broadcastReceiver.javaClass.name in manifestReceivers }.forEach { app.unregisterReceiver(it.broadcastReceiver) }
        System.getProperty("start.photos")?.takeIf { it.isNotBlank() }?.let { file(it).copyRecursively(Environment.getExternalStorageDirectory(), true) }
        MediaStoreProvider.register()
        // the device is on Wi-Fi (unmetered), as a photo frame at home is
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        app.sendBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION))
        // the media player plays whatever file it is given (Robolectric's knows none), as a minute of sound
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val launch = System.getProperty("start.launch")?.takeIf { it.isNotBlank() }
        fun launchApp() = when {
            launch == null -> startActivity(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            launch.startsWith("activity:") -> startActivity(Intent().setClassName(app, launch.substringAfter(':')))
            launch.startsWith("broadcast:") -> broadcast(launch.substringAfter(':'))
            launch.startsWith("service:") -> app.startService(Intent().setClassName(app, launch.substringAfter(':'))).let {}
            launch.startsWith("dream:") -> dream(launch.substringAfter(':'))
            else -> throw IllegalArgumentException("Unknown launch $launch")
        }
        launchApp()
        settle()
        for (step in System.getProperty("start.steps").orEmpty().lines().map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $step")
            val arg = step.substringAfter(':')
            when (step.substringBefore(':')) {
                "tap" -> click(find(arg), false)
                "longtap" -> click(find(arg), true)
                "doubletap" -> find(arg).let { touch(it, false); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); touch(it, false) }
                "type" -> (find(arg.substringBefore('=')) as TextView).text = arg.substringAfter('=')
                "menu" -> menu(arg)
                "back" -> press(KeyEvent.KEYCODE_BACK)
                "key" -> press(KeyEvent.keyCodeFromString("KEYCODE_$arg"))
                "launch" -> launchApp()
                "broadcast" -> broadcast(arg)
                "wait" -> run(arg.toLong())
                "sh" -> ProcessBuilder("bash", "-c", arg).directory(cwd).redirectErrorStream(true).start().let {
                    print(it.inputStream.bufferedReader().readText())
                    check(it.waitFor() == 0) { "Failed: $arg" }
                }
                "png" -> png(file(arg))
                else -> throw IllegalArgumentException("Unknown step $step")
            }
            settle()
        }
        activities.reversed().forEach { it.pause().stop().destroy() }
        services.forEach { it.onDestroy() }
    }

    /** Presses and releases the key [code] in the topmost window. */
    private fun press(code: Int) = roots().last().let {
        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /** Runs the main looper for [ms] real milliseconds, the app's background threads alongside. */
    private fun run(ms: Long) {
        val end = System.nanoTime() + ms * 1_000_000
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        while (System.nanoTime() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // an alarm whose time has come goes off (RTC kinds by the wall clock, the others by the time since boot)
            alarms.peekNextScheduledAlarm()?.takeIf { it.triggerAtTime <= if (it.type <= AlarmManager.RTC) System.currentTimeMillis() else SystemClock.elapsedRealtime() }?.let {
                alarms.nextScheduledAlarm
                it.operation?.let { pi -> if (shadowOf(pi).isBroadcast) broadcast(shadowOf(pi).savedIntent) else pi.send() }
            }
            settle()
        }
    }

    /** Runs what is due on the main looper and starts what the app asked the system to start. */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val top = activities.lastOrNull()
            if (top != null && top.get().isFinishing) {
                activities.removeAt(activities.size - 1)
                top.pause().stop().destroy()
                activities.lastOrNull()?.restart()?.resume()
                continue
            }
            val intent = shadowOf(app).nextStartedActivity
            if (intent?.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                // the user allows what the app asks
                val asked = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty()
                shadowOf(app).grantPermissions(*asked)
                println("permissions allowed: ${asked.joinToString()}")
                // the answer goes back to the activity that asked, which may then ask again
                activities.lastOrNull()?.let { shadowOf(it.get()).receiveResult(intent, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.size) { PackageManager.PERMISSION_GRANTED })) }
                continue
            }
            if (intent != null) { startActivity(intent); continue }
            val service = shadowOf(app).nextStartedService
            if (service != null) { startService(service); continue }
            break
        }
        shadowOf(Looper.getMainLooper()).idle()
        while (toasts < ShadowToast.shownToastCount()) println("toast: ${ShadowToast.getTextOfLatestToast()}").also { toasts = ShadowToast.shownToastCount() }
    }

    private fun component(intent: Intent): ComponentName? = intent.component
        ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.let { ComponentName(it.packageName, it.name) }

    private fun startActivity(intent: Intent) {
        val c = component(intent)
        if (c == null || c.packageName != app.packageName) {
            if (intent.action == Intent.ACTION_VIEW && intent.scheme in listOf("http", "https")) browse(intent.dataString!!)
            // Play services' account picker: the user picks the run's account
            else if (intent.action == "com.google.android.gms.common.account.CHOOSE_ACCOUNT" && googleAccount != null) shadowOf(activities.last().get())
                .receiveResult(intent, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, googleAccount).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"))
            else println("started outside the app: $intent")
            return
        }
        // a singleTop activity on top, or a singleTask one anywhere (those above it close), gets the intent as a new one,
        // paused before it and resumed after it as Android does
        val mode = app.packageManager.getActivityInfo(c, 0).launchMode
        val existing = activities.lastOrNull { it.get().javaClass.name == c.className }
        if (existing != null && (mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_TOP && existing === activities.last())) {
            if (existing === activities.last()) existing.pause().newIntent(intent.setComponent(c)).resume() else {
                while (activities.last() !== existing) activities.removeAt(activities.size - 1).pause().stop().destroy()
                existing.newIntent(intent.setComponent(c)).restart().resume()
            }
            return
        }
        activities.lastOrNull()?.pause()?.stop()
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(c.className) as Class<Activity>
        activities += Robolectric.buildActivity(cls, intent.setComponent(c)).setup()
    }

    /**
     * Plays the browser on the web address [url] (a sign-in page): follows its redirects, and one to an address that an
     * activity of the app takes (the sign-in's callback) reaches that activity as Android delivers it.
     */
    private fun browse(url: String) {
        var address = url
        while (true) {
            println("browser: $address")
            val page = URL(address).openConnection() as HttpURLConnection
            page.instanceFollowRedirects = false
            val location = page.getHeaderField("Location")?.takeIf { page.responseCode / 100 == 3 } ?: return
            // an absolute address may have a scheme that java.net.URL does not know (the app's own, db-APP_KEY:)
            address = if (Regex("^[A-Za-z][^:/?#]*:").containsMatchIn(location)) location else URL(URL(address), location).toString()
            val view = Intent(Intent.ACTION_VIEW, Uri.parse(address)).addCategory(Intent.CATEGORY_BROWSABLE)
            if (component(view)?.packageName == app.packageName) return startActivity(view)
            if (!address.startsWith("http")) return println("browser: nothing opens $address")
        }
    }

    /** Sends [action] as its sender would: the system's own (`android.*`) to every app, another's (automation) to this app. */
    private fun broadcast(action: String) = broadcast(Intent(action).apply { if (!action.startsWith("android.")) `package` = app.packageName })

    /** Delivers [intent] as Android 8+ does: to the receivers registered at run time and, when it names this app or a receiver or is boot's, to the manifest's. */
    private fun broadcast(intent: Intent) {
        if (intent.component == null) app.sendBroadcast(intent)
        if (intent.component != null || intent.`package` != null || intent.action == Intent.ACTION_BOOT_COMPLETED)
            for (r in app.packageManager.queryBroadcastReceivers(intent, 0)) (Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, intent)
    }

    /** Starts a DreamService as the system does: created, lent a window (an activity's stands for the system's), attached to it, dreaming. */
    private fun dream(cls: String) {
        @Suppress("UNCHECKED_CAST")
        val dream = Robolectric.buildService(Class.forName(cls) as Class<DreamService>).create().get()
        ReflectionHelpers.setField(dream, "mWindow", Robolectric.buildActivity(Activity::class.java).setup().get().window)
        dream.onAttachedToWindow()
        dream.onDreamingStarted()
        services += dream
    }

    private fun startService(intent: Intent) {
        val c = intent.component ?: return println("started outside the app: $intent")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(c.className) as Class<Service>
        val existing = services.firstOrNull { it.javaClass == cls }
        if (existing != null) { existing.onStartCommand(intent, 0, 1); return }
        services += Robolectric.buildService(cls, intent).create().startCommand(0, 1).get()
    }

    /** The windows shown, the topmost last: by window type (an activity's under its dialogs), then as added. */
    @Suppress("UNCHECKED_CAST")
    private fun roots(): List<View> = WindowManagerGlobal::class.java.getDeclaredField("mViews").let {
        it.isAccessible = true
        (it.get(WindowManagerGlobal.getInstance()) as List<View>).filter { v -> v.isShown && !behind(v) }
            .sortedBy { v -> (v.layoutParams as? WindowManager.LayoutParams)?.type ?: 0 }
    }

    /** Whether [window] is a dialog of an activity under the top one, which Android hides with that activity. */
    private fun behind(window: View): Boolean {
        var context = window.context
        while (context is ContextWrapper && context !is Activity) context = context.baseContext
        return activities.dropLast(1).any { it.get() === context }
    }

    private fun views(v: View): Sequence<View> = sequence {
        if (!v.isShown) return@sequence
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }

    private fun idName(v: View): String? = if (v.id ushr 24 == 0x7f) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null

    /** The name of the image resource an ImageView shows (set by setImageResource). */
    private fun imageName(v: View): String? = (v as? ImageView)?.let { ImageView::class.java.getDeclaredField("mResource").apply { isAccessible = true }.getInt(it) }
        ?.takeIf { it ushr 24 == 0x7f }?.let { runCatching { v.resources.getResourceEntryName(it) }.getOrNull() }

    /** The view showing [what] as its text (or a field's hint), its id name, its image's name or its class name (`CLASS#N` the Nth, a field without an id), in the topmost window that has one. */
    private fun find(what: String): View = nth(what) ?: shown(what) ?: run {
        // an item of a list not scrolled into view (e.g. a setting further down): the list scrolls to it, as the user would
        roots().reversed().flatMap { views(it).filterIsInstance<AbsListView>().toList() }.firstOrNull { list ->
            (0 until list.count).firstOrNull { list.adapter.getItem(it)?.toString()?.contains(what, true) == true }?.also { list.setSelection(it) } != null
        }?.let { run(100); shown(what) }
    } ?: throw IllegalArgumentException("Nothing shows '$what'")

    private fun nth(what: String): View? = Regex("(\\w+)#(\\d+)").matchEntire(what)?.destructured?.let { (cls, n) ->
        roots().reversed().firstNotNullOfOrNull { root -> views(root).filter { it.javaClass.simpleName == cls }.elementAtOrNull(n.toInt() - 1) }
    }

    private fun shown(what: String): View? = roots().reversed().firstNotNullOfOrNull { root ->
        views(root).sortedBy { !enabled(it) }.firstOrNull { (it is TextView && (it.text.toString() == what || it.hint?.toString() == what)) || idName(it) == what || imageName(it) == what || it.javaClass.simpleName == what }
            ?: views(root).firstOrNull { it is TextView && it.text.toString().contains(what, true) }
    }

    /** Whether [v] takes a tap: it is enabled, and so is its item in a list (a settings category's title, which a setting may share, is not). */
    private fun enabled(v: View): Boolean {
        var list = v.parent as? View
        while (list != null && list !is AdapterView<*>) list = list.parent as? View
        return v.isEnabled && ((list as? AdapterView<*>)?.let { (it.adapter as? ListAdapter)?.isEnabled(it.getPositionForView(v)) } ?: true)
    }

    private fun click(view: View, long: Boolean) {
        var v: View? = view
        while (v != null) {
            val parent = v.parent
            if (parent is AdapterView<*>) {
                val pos = parent.getPositionForView(v)
                if (long) parent.onItemLongClickListener?.onItemLongClick(parent, v, pos, parent.getItemIdAtPosition(pos))
                else parent.performItemClick(v, pos, parent.getItemIdAtPosition(pos))
                return
            }
            if (if (long) v.isLongClickable else v.isClickable) { if (long) v.performLongClick() else v.performClick(); return }
            v = parent as? View
        }
        touch(view, long)
    }

    /** Touches the middle of [view] through its window, held for a tap or a long press: for views that take touches, not clicks. */
    private fun touch(view: View, long: Boolean) {
        val xy = IntArray(2).also { view.getLocationInWindow(it) }
        val x = xy[0] + view.width / 2f
        val y = xy[1] + view.height / 2f
        val down = SystemClock.uptimeMillis()
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(if (long) ViewConfiguration.getLongPressTimeout() + 100L else 100L))
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
    }

    /** Picks the item titled [title] from the popup menu shown, the options menu or an action mode's menu. */
    private fun menu(title: String) {
        ShadowPopupMenu.getLatestPopupMenu()?.takeIf { shadowOf(it).isShowing }?.let { popup ->
            val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.firstOrNull { it.isVisible && it.title?.toString().equals(title, true) }
            if (item != null) { popup.dismiss(); shadowOf(popup).onMenuItemClickListener?.onMenuItemClick(item); return }
        }
        val menus = roots().reversed().flatMap { root ->
            views(root).mapNotNull {
                when (it) {
                    is android.support.v7.widget.ActionMenuView -> it.menu
                    is android.widget.ActionMenuView -> it.menu
                    else -> null
                }
            }.toList()
        }
        for (menu in menus) for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            if (item.title?.toString().equals(title, true)) { menu.performIdentifierAction(item.itemId, 0); return }
        }
        throw IllegalArgumentException("No menu item '$title'")
    }

    /** Saves the windows shown as a PNG (a second display's right of the phone's); prints the texts and web pages shown, the notifications and the foreground services. */
    private fun png(file: File) {
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .forEach { println("notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}") }
        services.filter { shadowOf(it).lastForegroundNotification != null && !shadowOf(it).isForegroundStopped }.forEach { println("foreground service: ${it.javaClass.name}") }
        val displays = roots().groupBy { it.display?.displayId ?: 0 }.toSortedMap().values
        if (displays.isEmpty()) return println("png: nothing is shown")
        val bitmap = Bitmap.createBitmap(displays.sumOf { it.first().width }, displays.maxOf { it.first().height }, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)
        for (windows in displays) for (root in windows) {
            val screen = windows.first()
            canvas.save()
            canvas.translate((screen.width - root.width) / 2f * (if (root === screen) 0 else 1), (screen.height - root.height) / 2f * (if (root === screen) 0 else 1))
            root.draw(canvas)
            canvas.restore()
            views(root).filterIsInstance<TextView>().map { it.text.toString().trim() }.filter { it.isNotEmpty() }.forEach { println("text: $it") }
            views(root).filterIsInstance<WebView>().forEach { println("web page: ${shadowOf(it).lastLoadedUrl}") }
            if (root === windows.last()) canvas.translate(screen.width.toFloat(), 0f)
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("png: ${file.absolutePath} ${bitmap.width}x${bitmap.height}")
    }
}
