// Stand-in for a pan-and-zoom view library's random generator: pans and zooms between random parts of the
// drawable that have the view's aspect ratio, each move starting where the last one ended.
package com.flaviofaria.kenburnsview;

import android.graphics.RectF;
import android.view.animation.Interpolator;

import java.util.Random;

public class RandomTransitionGenerator implements TransitionGenerator {
    /** The smallest part shown, as a share of the largest part of the view's shape that fits the drawable. */
    private static final float MIN_SIZE = 0.7f;
    /** How much at least two sizes in a row differ, so that every move also zooms. */
    private static final float MIN_ZOOM_STEP = 0.1f;

    private final long duration;
    private final Interpolator interpolator;
    private final Random random = new Random();
    private Transition last;
    private RectF lastDrawableBounds;
    private float lastSize;

    public RandomTransitionGenerator(long duration, Interpolator interpolator) {
        this.duration = duration;
        this.interpolator = interpolator;
    }

    @Override
    public Transition generateNextTransition(RectF drawableBounds, RectF viewport) {
        RectF src;
        if (last != null && drawableBounds.equals(lastDrawableBounds)
                && Math.abs(aspect(last.getDestinationRect()) - aspect(viewport)) < 0.01f) {
            src = last.getDestinationRect();
        } else {
            lastSize = MIN_SIZE + random.nextFloat() * (1f - MIN_SIZE);
            src = randomRect(drawableBounds, viewport, lastSize);
        }
        float size = MIN_SIZE + random.nextFloat() * (1f - MIN_SIZE);
        if (Math.abs(size - lastSize) < MIN_ZOOM_STEP) {
            float halfRange = (1f - MIN_SIZE) / 2;
            size = lastSize > MIN_SIZE + halfRange ? lastSize - halfRange : lastSize + halfRange;
        }
        lastSize = size;
        lastDrawableBounds = new RectF(drawableBounds);
        last = new Transition(src, randomRect(drawableBounds, viewport, size), duration, interpolator);
        return last;
    }

    /** A rect of the viewport's aspect ratio inside the drawable, {@code size} times the largest such, placed at random. */
    private RectF randomRect(RectF drawable, RectF viewport, float size) {
        float viewportAspect = aspect(viewport);
        float width = drawable.width();
        float height = drawable.height();
        if (aspect(drawable) > viewportAspect) {
            width = height * viewportAspect;
        } else {
            height = width / viewportAspect;
        }
        width *= size;
        height *= size;
        float left = drawable.left + random.nextFloat() * (drawable.width() - width);
        float top = drawable.top + random.nextFloat() * (drawable.height() - height);
        return new RectF(left, top, left + width, top + height);
    }

    private static float aspect(RectF r) {
        return r.width() / r.height();
    }
}
