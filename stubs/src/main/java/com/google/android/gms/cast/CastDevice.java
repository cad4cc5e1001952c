// Stand-in for Google Cast (play-services-cast), which no registry serves. No Cast device or remote display
// can be had here: a remote-display session reports an error instead of starting.
package com.google.android.gms.cast;

import android.os.Bundle;

/** A Cast receiver device; a media route carries it in its extras. */
public class CastDevice {
    private static final String EXTRA_DEVICE_NAME = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private final String friendlyName;

    CastDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    /** The device of a route's extras, or null when they carry none. */
    public static CastDevice getFromBundle(Bundle extras) {
        String name = extras == null ? null : extras.getString(EXTRA_DEVICE_NAME);
        return name == null ? null : new CastDevice(name);
    }

    @Override
    public String toString() {
        return friendlyName;
    }
}
