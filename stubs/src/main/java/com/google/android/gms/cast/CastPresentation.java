// Stand-in for Google Cast (play-services-cast), which no registry serves. A Cast device is a display of this
// machine beside the built-in one (the host may add one), and the remote display is that display.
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
