// Stand-in for a pan-and-zoom view library's transition source: what KenBurnsView asks for its next move.
package com.flaviofaria.kenburnsview;

import android.graphics.RectF;

public interface TransitionGenerator {
    /**
     * The next move across a drawable of {@code drawableBounds} (starting at 0,0) shown in a view of
     * {@code viewport}: from which part of the drawable to which, in how long, at what pace.
     */
    Transition generateNextTransition(RectF drawableBounds, RectF viewport);
}
