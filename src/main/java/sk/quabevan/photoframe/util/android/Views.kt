/*
 * Extension helpers for Android views, activities, contexts, intents and throwables, shared across
 * the app's screens. Several of them branch on whether the device runs in television UI mode.
 * Theme lookups climb the context wrapper chain to a theme wrapper, resolve an attribute there,
 * then read it through a recycled TypedArray. Error text for Samba failures is built by walking
 * the cause chain through cause2, rootCause and rootCause2. The App singleton supplies
 * configuration, toasts, snackbars and UI-thread posting to many of the helpers.
 */
package sk.quabevan.photoframe.util.android

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.ProgressDialog
import android.app.UiModeManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Configuration
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.support.annotation.AttrRes
import android.support.v4.view.ViewCompat
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewManager
import android.view.WindowManager
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.flaviofaria.kenburnsview.KenBurnsView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.api.client.util.DateTime

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.ObjectOutputStream
import java.io.OutputStream
import java.net.UnknownHostException
import java.util.Date
import java.util.LinkedHashSet

import jcifs.smb.SmbException
import jcifs.util.transport.TransportException

import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.imageView
import org.slf4j.LoggerFactory

import sk.quabevan.android.rmrf
import sk.quabevan.photoframe.App
import sk.quabevan.photoframe.PhotoShowEffect
import sk.quabevan.photoframe.R
import sk.quabevan.photoframe.frame.isLandscape
import sk.quabevan.photoframe.tv.BrowserTVActivity
import sk.quabevan.photoframe.util.fixingFileNotFound

/**
 * Factory handed to ankoView by horizontalLayout, so every such layout starts with horizontal
 * orientation before the caller's init block runs.
 */
val HORIZONTAL_LAYOUT_FACTORY: (Context) -> _LinearLayout = { ctx ->
    _LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
    }
}

/**
 * True on the main thread only; a HandlerThread, though it has a Looper, is not the UI thread.
 */
fun isUIThread() = Looper.myLooper() == Looper.getMainLooper()

/**
 * Fails fast when UI-only work, such as building the progress dialog in asyncWithDialog, is called
 * from a background thread.
 */
fun checkUIThread() {
    if (!isUIThread()) {
        throw IllegalStateException("Invalid state: must be invoked in the UI thread")
    }
}

/**
 * Mirror of checkUIThread for blocking work that must stay off the main thread.
 */
fun checkNotUIThread() {
    if (isUIThread()) {
        throw IllegalStateException("Invalid state: must NOT be invoked in the UI thread")
    }
}

@Deprecated("Nefunguje preview mod v editore, pretoze App.get() je null")
val Int.dp2px: Int
    get() {
        // The factor is densityDpi over the 160 dpi baseline, so at 480 dpi 10.dp2px gives 10 * 3
        // = 30; a fractional product is truncated by toInt.
        val density = App.get().resources.displayMetrics.densityDpi.toFloat()
        val dp = density / DisplayMetrics.DENSITY_DEFAULT;
        return (this * dp).toInt()
    }


fun View.hint(hint: String) {
    // Returning true consumes the long press, so only the toast appears and no further long-click
    // handling runs.
    setOnLongClickListener {
        App.toast(hint)
        true
    }
}

@Suppress("HasPlatformType")
private val log = LoggerFactory.getLogger(App::class.java)

/**
 * Television mode is read from the current UI mode type, not from screen size or hardware
 * features.
 */
fun Context.isTV(): Boolean {
    val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager;
    return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION;
}

fun View.isTV() = context.isTV()

fun Activity.openInBrowser(url: String) {
    log.info("Opening page ${url}")
    // TV devices open the page in BrowserTVActivity; other devices get an ACTION_VIEW intent
    // handled by whatever browser is installed.
    if (isTV()) {
        BrowserTVActivity.launch(this, url)
    } else {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }
}

fun Throwable.toDisplayableString(): String {
    if (this is SmbException) {
        // On an SmbException this reads the exception's own getRootCause, since a member getter
        // wins over the rootCause extension property declared below.
        val rootCause = this.rootCause
        if (rootCause is UnknownHostException && rootCause.message!!.contains("__MSBROWSE__")) {
            return "Samba domain master browser server not found. Are you connected to your local network? Is your WIFI on?";
        }
        // rootCause2 always resolves to the extension, which walks cause2 to the deepest cause.
        val rootCause2 = this.rootCause2
        if (rootCause2.message?.contains("This client does not support the negotiated dialect") ?: false) {
            return "This client only supports older Samba servers. Please use the New Samba client instead.";
        }
        // Any other Samba failure shows the exception message followed by its deepest cause.
        return "$message: $rootCause2";
    }
    return toString()
}

val Throwable.cause2: Throwable?
    get() {
        // Samba and transport exceptions keep their cause in getRootCause, so it is read there
        // instead of in the standard cause.
        return if (this is SmbException) {
            getRootCause()
        } else if (this is TransportException) {
            getRootCause()
        } else {
            // A throwable that names itself as its cause reports null, which ends the recursion in
            // rootCause and rootCause2.
            if (cause == this) {
                null
            } else {
                cause
            }
        }
    }

fun isGooglePlayAvailable(): Boolean {
    // Only SUCCESS counts as available; every other result code, such as missing or outdated
    // services, gives false.
    val resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(App.get());
    return resultCode ==  ConnectionResult.SUCCESS;
}

fun getDeviceName(): String {
    val manufacturer = Build.MANUFACTURER;
    val model = Build.MODEL;
    // The comparison is case-sensitive: manufacturer "xyz" with model "xyz tab 7" gives "Xyz Tab
    // 7", while model "Tab 7" gives "Xyz Tab 7" by prefixing.
    if (model.startsWith(manufacturer)) {
        return model.capitalize();
    } else {
        return manufacturer.capitalize() + " " + model;
    }
}

private fun String.capitalize(): String {
    if (this.isBlank()) return this

    // Only the first letter after whitespace or at the start is upper-cased; a digit leaves the
    // flag set, so "1plus x" becomes "1Plus X".
    var startOfWord = true
    var result = ""
    this.toCharArray().forEach {
        when {
            startOfWord && it.isLetter() -> {
                result += it.toUpperCase()
                startOfWord = false
            }
            it.isWhitespace() -> {
                startOfWord = true
                result += it
            }
            else -> {
                result += it
            }
        }
    }
    return result;
}

fun startActivity(context: Context, intent: Intent) {
    if (context !is Activity) {
        // Starting an activity from a non-Activity context requires a new task, otherwise the
        // platform rejects the call.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
}

fun Activity.asyncWithDialog(message: String, task: () -> Unit) {
    checkUIThread()

    // The dialog cannot be cancelled, so it stays up until the task completes or the error handler
    // below dismisses it.
    val dialog = ProgressDialog(this).apply {
        setMessage(message);
        setCancelable(false);
        isIndeterminate = true;
        show();
    }
    // The first lambda is the error handler: it logs the failure, removes the dialog and reports
    // the readable message in a snackbar on this activity.
    doAsync({ t: Throwable ->
        LoggerFactory.getLogger(javaClass).error("Failed $message: $t", t);
        dialog.dismiss();
        App.snackbar(this, "Error encountered: ${t.toDisplayableString()}");
    }) {
        task();
        dialog.dismiss();
    }
}

fun ui(block: () -> Unit ) {
    App.ui(block);
}

fun postUI(block: () -> Unit ) {
    // Behaves exactly like ui, delegating the block to App.ui.
    ui(block);
}


fun toast(message: String) {
    App.toast(message);
}

fun ImageSwitcher.setImageBitmap(bitmap: Bitmap) {
    // When the config limits effects to landscape photos, a portrait bitmap falls back to the
    // static effect.
    val effect = if (App.config.onlyApplyEffectToLandscapePhoto && !bitmap.isLandscape)
        PhotoShowEffect.Static else App.config.photoShowEffect
    (nextView as KenBurnsView).let {
        it.setCallSuperImageView(effect == PhotoShowEffect.Static);
        it.setImageBitmap(bitmap);
    }
    showNext();
}

inline fun ViewManager.horizontalLayout(theme: Int = 0, init: _LinearLayout.() -> Unit): _LinearLayout {
    return ankoView(HORIZONTAL_LAYOUT_FACTORY, theme) { init() }
}

private fun <R> ContextThemeWrapper.attr(@AttrRes attrRes: Int, block: TypedArray.() -> R): R {
    val typedValue = TypedValue()
    // resolveRefs is true, so an attribute pointing at a resource gives that resource's id in
    // typedValue.data.
    if (!theme.resolveAttribute(attrRes, typedValue, true)) {
        throw IllegalArgumentException("$attrRes is not resolvable")
    } else {
        // The resolved resource id is treated as a style, and index 0 of the result corresponds to
        // attrRes, the only attribute requested.
        val typedArray = obtainStyledAttributes(typedValue.data, intArrayOf(attrRes))
        val ret = block(typedArray)
        // The TypedArray is recycled after the block, so the block must copy out anything it needs
        // instead of keeping the array.
        typedArray.recycle()
        return ret
    }
}

private fun ContextThemeWrapper.attrDrawable(@AttrRes attrRes: Int): Drawable {
    return attr(attrRes) {
        // A missing drawable is an error instead of a null, so callers can assign the result
        // directly.
        getDrawable(0) ?: throw IllegalArgumentException("Failed to resolve attribute $attrRes")
    }
}

private fun ContextThemeWrapper.attrStyle(@AttrRes attrRes: Int): Int {
    return attr(attrRes) {
        // Returns 0 when the attribute holds no resource id.
        getResourceId(0, 0)
    }
}

private fun ContextThemeWrapper.attrColor(@AttrRes attrColor: Int): Int {
    val typedValue = TypedValue()
    if (!theme.resolveAttribute(attrColor, typedValue, true)) {
        throw IllegalArgumentException("$attrColor is not resolvable")
    } else {
        // For a color attribute the resolved data is the packed color itself, so no TypedArray is
        // needed.
        return typedValue.data
    }
}

val View.contextThemeWrapper: ContextThemeWrapper
    get() = context.contextThemeWrapper

val Context.contextThemeWrapper: ContextThemeWrapper
    get() = if (this is ContextThemeWrapper)
        this
    else if (this is ContextWrapper)
        this.baseContext.contextThemeWrapper
    else
        throw IllegalStateException("Context is not an Activity, can't get theme: $this")

val View.activity: Activity
    get() = context.activity

val Context.activity: Activity
    get() = if (this is Activity)
        this
    else if (this is ContextWrapper)
        this.baseContext.activity
    else
        throw IllegalStateException("Context is not an Activity, can't get Activity: $this")

fun View.attrDrawable(@AttrRes attrRes: Int): Drawable {
    return contextThemeWrapper.attrDrawable(attrRes)
}

fun View.attrColor(@AttrRes attrColor: Int): Int {
    return contextThemeWrapper.attrColor(attrColor)
}

var TextView.textStyle: Set<TextStyle>
    get() = LinkedHashSet<TextStyle>().apply {
        // A TextView without a typeface is treated as the default, which reports neither bold nor
        // italic.
        val typeface = typeface ?: Typeface.DEFAULT
        if (typeface.isBold) {
            add(TextStyle.Bold);
        }
        if (typeface.isItalic) {
            add(TextStyle.Italic)
        }
    }

    set(value) {
        // The new typeface has the default family with the styles' values added together; a Set
        // holds each style once, so none is counted twice.
        typeface = Typeface.create(null as String?, value.map { it.style }.sum())
    }

var AppCompatActivity.isImmersiveModeEnabled: Boolean
    get() = !supportActionBar!!.isShowing;
    set(value) {
        var systemUiVisibility = window.decorView.systemUiVisibility;

        if (value) {
            supportActionBar!!.hide();
        } else {
            supportActionBar!!.show();
        }

        // Each flag is first OR-ed in, then XOR-ed out when disabling, so the bit ends up set
        // exactly when value is true whatever its previous state.
        systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION ;
        if (!value) systemUiVisibility = systemUiVisibility xor View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_FULLSCREEN
        if (!value) systemUiVisibility = systemUiVisibility xor View.SYSTEM_UI_FLAG_FULLSCREEN
        systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        if (!value) systemUiVisibility = systemUiVisibility xor View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        window.decorView.systemUiVisibility = systemUiVisibility
    }

var Activity.isKeepScreenOn: Boolean
    get() = (window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    set(value) {
        if (value) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

val Throwable.rootCause: Throwable
    get() = cause2?.rootCause ?: this;

val Throwable.rootCause2: Throwable
    get() = cause2?.rootCause2 ?: this;

fun Activity.isDestroyedCompat(): Boolean {
    return isDestroyed;
}

/**
 * The caller's init is applied after the defaults, so it can override padding, scale type or
 * focusability.
 */
inline fun ViewManager.imageButton2(image: Int, init: ImageView.() -> Unit = {}) = imageView {
    val padding = dip(4)
    setPadding(padding, padding, padding, padding)
    borderlessButton()
    isFocusable = true
    scaleType = ImageView.ScaleType.FIT_CENTER
    setImageResource(image)
}.apply(init)

fun View.borderlessButton() {
    // On TV the button gets a fixed background and focus in touch mode so D-pad navigation can
    // land on it; elsewhere the theme's selectable background gives the ripple.
    if (context.isTV()) {
        setBackgroundResource(R.drawable.fucking_button);
        isFocusable = true;
        isClickable = true;
        isFocusableInTouchMode = true;
    } else {
        background = attrDrawable(R.attr.selectableItemBackground)
    }
}

val Intent.canBeHandled: Boolean
    get() {
        val packageManager = App.get().packageManager
        // Flags 0 means no filtering; an empty list means no activity can receive this intent.
        val activities = packageManager.queryIntentActivities(
                this, 0);
        return !activities.isEmpty();
    }

fun OutputStream.objectOut(): ObjectOutputStream {
    return ObjectOutputStream(this);
}

fun Activity.showInfoOnce(messages: List<Intro>) {
    var dialogUtils = DialogUtils(this);
    // Stops at the first intro for which showInfoOnce returns true, so later intros in the list
    // are not tried on that call.
    for (it in messages) {
        if (dialogUtils.showInfoOnce(it.dialogId, it.title, it.message)) {
            break
        }
    }
}

fun View.setEnlargeOnFocus(scale: Float = 1.15f) {
    // Each view keeps its own running animator in this captured variable, reached through the
    // listener closure.
    var focusAnimationFuture: Animator? = null;
    setOnFocusChangeListener { _, hasFocus ->
        focusAnimationFuture?.cancel();
        if (hasFocus) {
            val set = AnimatorSet()
            set.play(ObjectAnimator.ofFloat(this, View.SCALE_X, 1.0f, scale))
                .with(ObjectAnimator.ofFloat(this, View.SCALE_Y, 1.0f, scale));
            set.duration = 40;
            set.start();
            focusAnimationFuture = set;
        } else {
            val set = AnimatorSet()
            set.play(ObjectAnimator.ofFloat(this, View.SCALE_X, scale, 1.0f))
                .with(ObjectAnimator.ofFloat(this, View.SCALE_Y, scale, 1.0f))
            ;
            set.duration = 40;
            set.start();
            focusAnimationFuture = set;
        }
    }
}

/**
 * reified T lets the cast check the real class, so a mismatched extra throws ClassCastException
 * instead of failing later.
 */
inline fun <reified T: Any> Intent.expectSerializableExtra(name: String): T {
    val extra = getSerializableExtra(name)
        ?: throw IllegalStateException("Intent $this lacks ${T::class.java.simpleName} extra $name")
    return T::class.java.cast(extra)!!
}

fun Intent.expectStringExtra(name: String): String {
    return getStringExtra(name)
        ?: throw IllegalStateException("Intent $this lacks string extra $name")
}

fun Bundle.expectString(name: String): String {
    val value = getString(name);
    // Blank values are rejected like missing ones, so callers always get non-blank text.
    if (value == null || value.isBlank()) {
        throw IllegalArgumentException("Bundle $this lacks string $name")
    }

    return value;
}

val View.isAttachedToWindow2: Boolean
    get() = ViewCompat.isAttachedToWindow(this);

/**
 * DateTime parses the RFC 3339 text and its value is milliseconds since the epoch, the unit Date
 * expects.
 */
fun String.parseRFC3339UTC() = Date(DateTime(this).value);


fun InputStream.copyTo(file: File) {
    fixingFileNotFound {
        try {
            FileOutputStream(file).use { output ->
                this.copyTo(output)
            }
        } catch (t: Throwable) {
            // do not leave a partially written file behind
            try {
                // The delete's own failure is attached as suppressed so the original error is the
                // one rethrown.
                file.rmrf()
            } catch (e: Throwable) {
                t.addSuppressed(e)
            }
            throw t
        }
    }
}
