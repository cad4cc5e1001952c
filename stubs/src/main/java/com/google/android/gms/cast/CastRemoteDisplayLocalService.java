// Stand-in for Google Cast (play-services-cast), which no registry serves. A Cast device is a display of this
// machine beside the built-in one (the host may add one), and the remote display is that display.
package com.google.android.gms.cast;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.IBinder;
import android.view.Display;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * The local service of a remote-display session: started for a device, it gets the device's display through
 * onCreatePresentation; with no such display the session reports an error.
 */
public abstract class CastRemoteDisplayLocalService extends Service {
    private static Callbacks pendingCallbacks;
    private static CastDevice pendingDevice;
    private static CastRemoteDisplayLocalService instance;

    private Callbacks callbacks;

    public static void startService(Context context, Class<? extends CastRemoteDisplayLocalService> serviceClass,
                                    String applicationId, CastDevice castDevice,
                                    NotificationSettings notificationSettings, Callbacks callbacks) {
        pendingCallbacks = callbacks;
        pendingDevice = castDevice;
        context.startService(new Intent(context, serviceClass));
    }

    public static void stopService() {
        if (instance == null) return;
        instance.onDismissPresentation();
        instance.stopSelf();
    }

    public abstract void onCreatePresentation(Display display);

    public abstract void onDismissPresentation();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        callbacks = pendingCallbacks;
        callbacks.onServiceCreated(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Display display = ((DisplayManager) getSystemService(DISPLAY_SERVICE)).getDisplay(pendingDevice.displayId);
        if (display == null) {
            callbacks.onRemoteDisplaySessionError(new Status(CommonStatusCodes.ERROR, "The display of " + pendingDevice + " is gone"));
            stopSelf();
        } else {
            onCreatePresentation(display);
            callbacks.onRemoteDisplaySessionStarted(this);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public interface Callbacks {
        void onServiceCreated(CastRemoteDisplayLocalService service);

        void onRemoteDisplaySessionStarted(CastRemoteDisplayLocalService service);

        void onRemoteDisplaySessionError(Status errorReason);

        void onRemoteDisplaySessionEnded(CastRemoteDisplayLocalService service);
    }

    /** The notification shown while the session runs; tapping it sends the pending intent. */
    public static class NotificationSettings {
        private final PendingIntent notificationPendingIntent;

        NotificationSettings(PendingIntent notificationPendingIntent) {
            this.notificationPendingIntent = notificationPendingIntent;
        }

        public static class Builder {
            private PendingIntent notificationPendingIntent;

            public Builder setNotificationPendingIntent(PendingIntent notificationPendingIntent) {
                this.notificationPendingIntent = notificationPendingIntent;
                return this;
            }

            public NotificationSettings build() {
                return new NotificationSettings(notificationPendingIntent);
            }
        }
    }
}
