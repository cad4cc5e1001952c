// Stand-in for mediarouter-v7, which no registry serves. Its routes are the Cast stand-in's devices: the
// displays of this machine beside the built-in one (the host may add one); choosing one tells the callbacks.
package android.support.v7.media;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.view.Display;

import java.util.ArrayList;
import java.util.List;

public class MediaRouter {
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;

    private static MediaRouter instance;

    private final Context context;
    private final List<Callback> callbacks = new ArrayList<>();

    private MediaRouter(Context context) {
        this.context = context;
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) instance = new MediaRouter(context.getApplicationContext());
        return instance;
    }

    /** Routes matching selector are reported to callback. */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /** A route for each display beside the built-in one; its extras carry the device CastDevice.getFromBundle reads. */
    public List<RouteInfo> getRoutes() {
        List<RouteInfo> routes = new ArrayList<>();
        for (Display display : ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplays()) {
            if (display.getDisplayId() == Display.DEFAULT_DISPLAY) continue;
            Bundle extras = new Bundle();
            extras.putString("com.google.android.gms.cast.EXTRA_CAST_DEVICE", display.getName());
            extras.putInt("com.google.android.gms.cast.EXTRA_CAST_DEVICE_DISPLAY", display.getDisplayId());
            routes.add(new RouteInfo(display.getName(), extras));
        }
        return routes;
    }

    public void selectRoute(RouteInfo route) {
        for (Callback callback : new ArrayList<>(callbacks)) callback.onRouteSelected(this, route);
    }

    public abstract static class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    /** A route to a receiver device; its extras carry the device. */
    public static class RouteInfo {
        private final String name;
        private final Bundle extras;

        RouteInfo(String name, Bundle extras) {
            this.name = name;
            this.extras = extras;
        }

        public String getName() {
            return name;
        }

        public Bundle getExtras() {
            return extras;
        }
    }
}
