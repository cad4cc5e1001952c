// Stand-in for Google Cast (play-services-cast), which no registry serves. A Cast device is a display of this
// machine beside the built-in one (the host may add one), and the remote display is that display.
package com.google.android.gms.cast;

public class CastMediaControlIntent {
    /** The media-route control category of the Cast receiver application applicationId. */
    public static String categoryForCast(String applicationId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
