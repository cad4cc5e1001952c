// Stand-in for Google Cast (play-services-cast), which no registry serves. No Cast device or remote display
// can be had here: a remote-display session reports an error instead of starting.
package com.google.android.gms.cast;

import android.app.Presentation;
import android.content.Context;
import android.view.Display;

/** A presentation shown on the display of a Cast remote-display session. */
public class CastPresentation extends Presentation {
    public CastPresentation(Context outerContext, Display display) {
        super(outerContext, display);
    }
}
