// Stand-in for a pan-and-zoom view library's transition: a move from one rect of the drawable to another.
package com.flaviofaria.kenburnsview;

import android.graphics.RectF;
import android.view.animation.Interpolator;

public class Transition {
    private final RectF srcRect;
    private final RectF dstRect;
    private final long duration;
    private final Interpolator interpolator;

    public Transition(RectF srcRect, RectF dstRect, long duration, Interpolator interpolator) {
        this.srcRect = new RectF(srcRect);
        this.dstRect = new RectF(dstRect);
        this.duration = duration;
        this.interpolator = interpolator;
    }

    RectF getDestinationRect() {
        return dstRect;
    }

    long getDuration() {
        return duration;
    }

    /** The part of the drawable to show {@code elapsed} ms into the move (the destination once it is over). */
    RectF getInterpolatedRect(long elapsed) {
        float t = duration <= 0 ? 1f : Math.min(1f, Math.max(0f, elapsed / (float) duration));
        float f = interpolator.getInterpolation(t);
        return new RectF(
                srcRect.left + f * (dstRect.left - srcRect.left),
                srcRect.top + f * (dstRect.top - srcRect.top),
                srcRect.right + f * (dstRect.right - srcRect.right),
                srcRect.bottom + f * (dstRect.bottom - srcRect.bottom));
    }
}
