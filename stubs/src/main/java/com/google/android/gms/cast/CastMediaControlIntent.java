// Stand-in for Google Cast (play-services-cast), which no registry serves. No Cast device or remote display
// can be had here: a remote-display session reports an error instead of starting.
package com.google.android.gms.cast;

public class CastMediaControlIntent {
    /** The media-route control category of the Cast receiver application applicationId. */
    public static String categoryForCast(String applicationId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
