/*
 * Application subclass that sets up process-wide state when the app starts. The constructor stores
 * the singleton that get() returns, configures logging, and creates the loader executor and a
 * main-thread Handler. onCreate then builds the config, wipes and recreates three temp folders,
 * starts tracking whether the network is connected and unmetered, sets up purchases, drops
 * unlinked stream sources and decides how HEIF images are decoded. Static helpers post toasts and
 * snackbars through the shared Handler, and lazily create two downloader holders on the UI thread.
 * Because connectedAndUnmetered, config and iap are assigned in onCreate, the static helpers that
 * use them work only after it has run; onTerminate tears the holders, executor and HTTP client
 * down.
 */
package sk.quabevan.photoframe;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.gitlab.mvysny.licenseonetime.client.AndroidHwidAlgorithm;
import com.gitlab.mvysny.owmcityfinder.client.OkHttp;
import com.gitlab.mvysny.owmcityfinder.client.OkHttpClientUtilsKt;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.yohhoy.heifreader.HeifReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.impl.HandroidLoggerAdapter;

import sk.quabevan.aedict.util.Timing;
import sk.quabevan.android.DirUtils;
import sk.quabevan.photoframe.frame.PhotoDownloaderHolder;
import sk.quabevan.photoframe.frame.PhotoFrameActivity;
import sk.quabevan.photoframe.iap.InAppPurchasesStrategy;
import sk.quabevan.photoframe.iap.LicenseKeyPurchases;
import sk.quabevan.photoframe.iap.InMemoryLog;
import sk.quabevan.photoframe.stream.StreamSource;
import sk.quabevan.photoframe.util.MiscUtils;
import sk.quabevan.photoframe.util.Observable;
import sk.quabevan.photoframe.util.android.ViewsKt;

/**
 * The Application.
 */
public class App extends MultiDexApplication {
    private static final Logger log = LoggerFactory.getLogger(App.class);
    /**
     * Set in the constructor, so get() is non-null even before onCreate, but the fields assigned
     * in onCreate are still null until then.
     */
    private static App instance;
    public static final String CHANNEL_PHOTOCLOUD = "PhotoCloud";
    public static final boolean DATABASE_BACKED_RANDOM_CRAWL = true;
    public static final boolean PARALLEL_ITERATOR = true;
    /**
     * Android O power service uses this notification id.
     */
    public static final int NOTIFICATION_Android26PowerService = 100;
    /**
     * Non-null while a slideshow activity has registered itself through
     * setCurrentPhotoFrameActivity; isSlideshowRunning and killSlideshow read it.
     */
    private static volatile PhotoFrameActivity currentPhotoFrameActivity;
    /**
     * Whether or not the HEIF reader was successfully initialized.
     * The reader is used only if this is true.
     */
    private static volatile boolean heifReaderInitializedSuccess = true;
    /**
     * Debug override for the "connected to a wifi" state.
     */
    private static boolean debugConnectedToWifi = true;
    public static final boolean DEBUG = false;
    /**
     * Temporary folders which are purged upon each app start.
     */
    private volatile File tmpDownload, tmpWeather, tmpRecentPhotos;

    /**
     * A no-argument Handler binds to the Looper of the thread that builds the App, the main
     * thread; ui(), snackbar() and the 10-second network poll all post through it.
     */
    private final Handler handler = new Handler();
    /**
     * Single daemon thread, so submitted tasks run one at a time in submission order and do not
     * keep the process alive; onTerminate shuts it down.
     */
    public volatile ExecutorService loader;

    public App() {
        instance = this;
        // Logger flags are assigned in the constructor so they take effect before onCreate logs
        // anything.
        HandroidLoggerAdapter.DEBUG = DEBUG;
        HandroidLoggerAdapter.APP_NAME = "PhotoFrame";

        loader = Executors.newSingleThreadExecutor(MiscUtils.daemonFactory("LoaderEx"));
    }

    /**
     * Master value; its listener list holds the child observables handed out by
     * createNetworkConnectedAndUnmeteredObserver.
     */
    private Observable<Boolean> connectedAndUnmetered;
    public static Config config;

    public static Observable<Boolean> createNetworkConnectedAndUnmeteredObserver() {
        // The child starts with the current value and joins the master's listeners; it stays
        // registered until passed to unregisterNetworkConnectedAndUnmeteredObservable.
        Observable<Boolean> obs = new Observable<>(get().connectedAndUnmetered.getValue());
        get().connectedAndUnmetered.getListeners().add(obs);
        return obs;
    }

    public static void unregisterNetworkConnectedAndUnmeteredObservable(Observable<Boolean> obs) {
        get().connectedAndUnmetered.getListeners().remove(obs);
    }

    @Override
    public void onCreate() {
        final Timing timing = new Timing("onCreate");
        super.onCreate();
        // Assigned first so getConfig() returns non-null for the rest of onCreate and afterwards.
        config = new Config(this);
        timing.mark("crashlytics");
        timing.mark("temp dirs");
        // prepareTemp deletes and recreates each folder, so files from a previous run are gone; an
        // IOException is rethrown unchecked and aborts startup.
        try {
            tmpDownload = prepareTemp("tmp_download");
            tmpWeather = prepareTemp("tmp_weather");
            tmpRecentPhotos = prepareTemp("tmp_recentphotos");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        timing.mark("wifi monitor");
        // The initial value is computed synchronously; the receiver below recomputes it on each
        // wifi state broadcast.
        connectedAndUnmetered = new Observable<>(isConnectedViaUnmetered());
        {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    connectedAndUnmetered.setValue(isConnectedViaUnmetered());
                }
            }, filter);
        }
        // Also poll the state every 10 seconds, in case the broadcast isn't delivered.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The same check as the receiver; re-posting this Runnable keeps the poll running
                // every 10000 ms for the life of the process.
                connectedAndUnmetered.setValue(isConnectedViaUnmetered());
                handler.postDelayed(this, 10000);
            }
        }, 10000);

        timing.mark("iap");
        iapInMemoryLog = new InMemoryLog();
        // The in-memory log is created first because it is passed to the purchase strategy.
        iap = InAppPurchasesStrategy.Companion.createIAP(iapInMemoryLog);

        timing.mark("unlink sources");
        final StreamSource.SList sources = StreamSource.SList.load(this);
        boolean changed = false;
        // Iterator.remove is used because removing inside a for-each would throw
        // ConcurrentModificationException; the list is saved only if at least one source was
        // dropped.
        for (Iterator<StreamSource> it = sources.sources.iterator(); it.hasNext(); ) {
            if (!it.next().type.isLinked(this)) {
                it.remove();
                changed = true;
            }
        }
        if (changed) {
            sources.save(this);
        }

        // The flag starts true, so on API 27 and lower this branch tries HeifReader; on API 28 and
        // up it is skipped.
        if (maybeUseHeifReader()) {
            timing.mark("heifreader");
            // Native decoding is used on Android 9+ instead.
            try {
                // A false result or an exception both clear the flag, so maybeUseHeifReader
                // returns false from then on and HEIF stays disabled.
                heifReaderInitializedSuccess = HeifReader.initialize(this);
                if (!heifReaderInitializedSuccess) {
                    log.warn("Disabling support for HEIF/HEIC since HeifReader failed to initialize: no HEVC decoding support");
                }
            } catch (Exception e) {
                heifReaderInitializedSuccess = false;
                log.warn("Disabling support for HEIF/HEIC since HeifReader failed to initialize", e);
            }
        } else if (Build.VERSION.SDK_INT >= 28) {
            log.info("Using native HEIF/HEIC support");
        } else {
            log.info("Disabling HEIF/HEIC support, this Android is too old");
        }

        log.info("PhotoCloud started in " + timing.finish());

        AndroidHwidAlgorithm.INSTANCE.setContentResolver(getContentResolver());
    }

    /**
     * Returns the app configuration.
     */
    public static Config getConfig() {
        return config;
    }

    public static boolean maybeUseHeifReader() {
        // Example: API 26 with a successful initialize gives true; API 28 gives false regardless
        // of the flag.
        return heifReaderInitializedSuccess && Build.VERSION.SDK_INT < 28;
    }

    public static App get() {
        return instance;
    }

    public static void toast(final String msg) {
        // Always posted, even from the UI thread, so the toast appears after the current message
        // finishes.
        ui(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(get(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void snackbar(final Context activity, final CharSequence s, final int length) {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                // A non-Activity context has no content view for a snackbar, so a toast is shown
                // instead.
                if (activity instanceof Activity) {
                    final Activity a = (Activity) activity;
                    Snackbar.make(a.findViewById(android.R.id.content), s, length).show();
                } else {
                    toast(s.toString());
                }
            }
        };
        // Runs inline on the UI thread to show at once; otherwise it is posted to the main
        // Handler.
        if (ViewsKt.isUIThread()) r.run();
        else get().handler.post(r);
    }

    public static void snackbar(Context activity, CharSequence s) {
        snackbar(activity, s, Snackbar.LENGTH_LONG);
    }

    public static void snackbar(Fragment fragment, CharSequence s) {
        // A detached fragment may return null for both; a null context is not an Activity, so a
        // toast is shown.
        snackbar(fragment.getActivity() != null ? fragment.getActivity() : fragment.getContext(), s);
    }

    public static void snackbarShort(Context activity, CharSequence s) {
        snackbar(activity, s, Snackbar.LENGTH_SHORT);
    }

    public static void ui(Runnable r) {
        get().handler.post(r);
    }

    private static PhotoDownloaderHolder photoDownloaderHolderForActivity;
    private static PhotoDownloaderHolder photoDownloaderHolderForDaydream;

    /**
     * The stream should be downloaded by the {@link PhotoFrameActivity} only.
     */
    public static PhotoDownloaderHolder getPhotoDownloaderHolderForActivity() {
        // Lazy creation has no locking, so the UI-thread check keeps it to one instance; the
        // activity and the daydream each get their own holder.
        ViewsKt.checkUIThread();
        if (photoDownloaderHolderForActivity == null) {
            photoDownloaderHolderForActivity = new PhotoDownloaderHolder();
        }
        return photoDownloaderHolderForActivity;
    }

    /**
     * The holder used by the daydream.
     */
    public static PhotoDownloaderHolder getPhotoDownloaderHolderForDaydream() {
        ViewsKt.checkUIThread();
        if (photoDownloaderHolderForDaydream == null) {
            photoDownloaderHolderForDaydream = new PhotoDownloaderHolder();
        }
        return photoDownloaderHolderForDaydream;
    }

    @Override
    public void onTerminate() {
        // Only holders that were created are destroyed; the loader is stopped next and the HTTP
        // client last.
        if (photoDownloaderHolderForActivity != null) {
            photoDownloaderHolderForActivity.destroyNow();
        }
        if (photoDownloaderHolderForDaydream != null) {
            photoDownloaderHolderForDaydream.destroyNow();
        }
        loader.shutdownNow();
        try {
            // Waits up to 5 seconds for running tasks; an interruption is only logged and shutdown
            // goes on.
            loader.awaitTermination(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.warn("Interrupted while waiting for loader termination", e);
        }
        OkHttpClientUtilsKt.destroy(OkHttp.INSTANCE.getClient());
        super.onTerminate();
    }

    public interface ChromecastListener {
        void onChromecastConnected();
    }

    public ChromecastListener chromecastListener;

    /**
     * Whether the "wifi" is considered to be connected, for debugging purposes.
     */
    static boolean isDebugConnectedToWifi() {
        return debugConnectedToWifi;
    }

    static void setDebugConnectedToWifi(boolean debugConnectedToWifi) {
        // The new value is pushed at once, so listeners need not wait for the next broadcast or
        // poll; false forces isConnectedViaUnmetered to return false.
        App.debugConnectedToWifi = debugConnectedToWifi;
        get().connectedAndUnmetered.setValue(isConnectedViaUnmetered());
    }

    /**
     * Return true if we are connected to the Wifi network (i.e. in other words we're at home);
     * false while the debug override says not connected.
     */
    public static boolean isConnectedViaUnmetered() {
        // Checks run in order: debug override, missing service (treated as unmetered), no active
        // network (false), then isActiveNetworkMetered, with fallbacks if that call throws.
        if (!debugConnectedToWifi) return false;
        ConnectivityManager conMan = (ConnectivityManager) get().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMan == null) {
            log.error("null ConnectivityManager returned!");
            return true;
        }
        final NetworkInfo activeNet = conMan.getActiveNetworkInfo();
        if (activeNet == null) {
            log.debug("No network, returning false");
            return false;
        }

        try {
            // Normal path: any connected active network counts unless the system reports it
            // metered.
            final boolean ret = !conMan.isActiveNetworkMetered();
            log.debug("A network is available, unmetered=" + ret);
            return ret;
        } catch (Exception e) {
            log.error("Failed to call isActiveNetworkMetered()", e);
            // fall back to checking the networks one by one
            final Network[] networks = conMan.getAllNetworks();
            if (networks != null) {
                // First fallback: any network with the NOT_METERED capability counts as unmetered.
                for (Network net : networks) {
                    if (net != null && conMan.getNetworkCapabilities(net).hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
                        log.debug(net + " is connected3");
                        return true;
                    }
                }
            }
            // Second fallback: legacy per-type lookup of ethernet, wifi and wimax; a
            // NullPointerException from getNetworkInfo counts as not connected.
            final List<Integer> networkTypes = Arrays.asList(new Integer[]{
                    ConnectivityManager.TYPE_ETHERNET,
                    ConnectivityManager.TYPE_WIFI,
                    ConnectivityManager.TYPE_WIMAX,
            });
            for (int nw : networkTypes) {
                NetworkInfo info = null;
                try {
                    info = conMan.getNetworkInfo(nw);
                } catch (NullPointerException npe) {
                    // treat as not connected
                }
                if (info != null) {
                    if (info.isConnected()) {
                        log.debug(info + " is connected1");
                        return true;
                    }
                }
            }
            // Last check: getType() is boxed to Integer for contains; e.g. a connected TYPE_MOBILE
            // active network is not in the list, so the result is false.
            if (activeNet.isConnected() && networkTypes.contains(activeNet.getType())) {
                log.debug(activeNet + " is connected2");
                return true;
            }
            log.debug("No Wifi/broadband service found to be connected");
            return false;
        }
    }

    public static boolean needsUnmeteredNetwork(StreamSource.SList streams) {
        final boolean connectedViaUnmetered = App.isConnectedViaUnmetered();
        // Example: local-only streams give false even on mobile data; remote streams on a metered
        // link give true only if the config check is on.
        return streams.isRemote() && !connectedViaUnmetered && App.getConfig().isCheckConnectedAndUnmetered();
    }

    public static boolean isUnlockedRemoteStreams() {
        // Either a store purchase or a license key unlocks the feature.
        return App.get().iap.isPurchased(InAppPurchasesStrategy.Feature.RemoteStreams)
                || LicenseKeyPurchases.INSTANCE.isPurchased(InAppPurchasesStrategy.Feature.RemoteStreams);
    }

    public static boolean isUnlockedDaydream() {
        return App.get().iap.isPurchased(InAppPurchasesStrategy.Feature.Daydream)
                || LicenseKeyPurchases.INSTANCE.isPurchased(InAppPurchasesStrategy.Feature.Daydream);
    }

    public File getTmpRecentPhotos() {
        try {
            // mkdirs runs on every call, so a folder deleted since startup is recreated; an
            // IOException is rethrown unchecked.
            DirUtils.mkdirs(tmpRecentPhotos);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return tmpRecentPhotos;
    }

    public File getTmpDownload() {
        try {
            DirUtils.mkdirs(tmpDownload);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return tmpDownload;
    }

    public File getTmpWeather() {
        try {
            DirUtils.mkdirs(tmpWeather);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return tmpWeather;
    }

    /**
     * Returns a directory we can use to store large files. Would provide a safe Android storage
     * sub-directory if possible.
     */
    public File getMyCacheDir() {
        // External cache is preferred, internal cache is the fallback; null or a relative path is
        // treated as a broken state.
        File dir = getExternalCacheDir();
        if (dir == null) {
            dir = getCacheDir();
        }
        if (dir == null) throw new IllegalStateException("Invalid state: both getExternalCacheDir() and getCacheDir() returned null");
        if (!dir.isAbsolute()) throw new IllegalStateException("Invalid state: file provided by getExternalCacheDir() and getCacheDir() is not absolute: " + dir);
        return dir;
    }

    /**
     * Returns a files sub-directory of given type, preferring the external storage if available.
     */
    private File getMyFilesDir(String type) {
        // External files dir for the type is preferred; otherwise a same-named subfolder of the
        // internal files dir is used.
        File dir = getExternalFilesDir(type);
        if (dir == null) {
            if (getFilesDir() == null) {
                dir = null;
            } else {
                dir = new File(getFilesDir(), type);
            }
        }
        if (dir == null) throw new IllegalStateException("Invalid state: both getExternalFilesDir() and getFilesDir() returned null");
        if (!dir.isAbsolute()) throw new IllegalStateException("Invalid state: file provided by getFilesCacheDir() and getFilesDir() is not absolute: " + dir);
        return dir;
    }

    private File prepareTemp(String type) throws IOException {
        final File dir = getMyFilesDir(type);
        log.info("Preparing " + dir + ": deleting recursively and mkdiring");
        // Deletion errors are ignored, but a failure to recreate the folder throws.
        DirUtils.deleteRecursivelyQuietly(dir);
        DirUtils.mkdirs(dir);
        log.info("Preparing " + dir + ": done");
        return dir;
    }

    public InAppPurchasesStrategy iap;
    public InMemoryLog iapInMemoryLog;

    public static boolean isSlideshowRunning() {
        // Reports true until the activity clears the reference through
        // setCurrentPhotoFrameActivity.
        return currentPhotoFrameActivity != null;
    }

    public static void killSlideshow() {
        ViewsKt.checkUIThread();
        // The volatile field is read once into a local, so the null check and finish() act on the
        // same activity.
        final PhotoFrameActivity activity = currentPhotoFrameActivity;
        if (activity != null) {
            activity.finish();
        }
    }

    public static void setCurrentPhotoFrameActivity(PhotoFrameActivity currentPhotoFrameActivity) {
        App.currentPhotoFrameActivity = currentPhotoFrameActivity;
    }

    /**
     * Returns the Uri for given cache file. Returns null if the Android decides not to provide the uri.
     */
    @Nullable
    public static Uri getLocalFile(File localFile) {
        try {
            // FileProvider throws, e.g. IllegalArgumentException, when the file lies outside its
            // configured paths; any Throwable is logged and turned into null.
            return FileProvider.getUriForFile(get(), "sk.quabevan.photoframe.provider", localFile);
        } catch (Throwable e) {
            log.error("Fucking Android: " + e, e);
            return null;
        }
    }
}
