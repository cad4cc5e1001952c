// Stand-in for Google Cast (play-services-cast), which no registry serves. A Cast device is a display of this
// machine beside the built-in one (the host may add one), and the remote display is that display.
package com.google.android.gms.cast;

import android.os.Bundle;

/** A Cast receiver device; a media route carries it in its extras. */
public class CastDevice {
    private static final String EXTRA_DEVICE_NAME = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";
    private static final String EXTRA_DEVICE_DISPLAY = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_DISPLAY";

    private final String friendlyName;
    /** The id of the display the device is. */
    final int displayId;

    CastDevice(String friendlyName, int displayId) {
        this.friendlyName = friendlyName;
        this.displayId = displayId;
    }

    /** The device of a route's extras, or null when they carry none. */
    public static CastDevice getFromBundle(Bundle extras) {
        String name = extras == null ? null : extras.getString(EXTRA_DEVICE_NAME);
        return name == null ? null : new CastDevice(name, extras.getInt(EXTRA_DEVICE_DISPLAY, -1));
    }

    @Override
    public String toString() {
        return friendlyName;
    }
}
