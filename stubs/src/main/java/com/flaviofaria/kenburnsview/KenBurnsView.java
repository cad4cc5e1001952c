// Stand-in for a pan-and-zoom view library's view: an ImageView that slowly pans and zooms its picture along
// the moves of a TransitionGenerator, or, with callSuperImageView, draws as a plain ImageView.
package com.flaviofaria.kenburnsview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class KenBurnsView extends ImageView {
    private TransitionGenerator transitionGenerator =
            new RandomTransitionGenerator(10000, new AccelerateDecelerateInterpolator());
    private boolean callSuperImageView;

    private final Matrix drawMatrix = new Matrix();
    private Transition current;
    private RectF drawableRect;
    private RectF viewportRect;
    private long elapsed;
    /** Time of the last Ken Burns frame; 0 while not drawing (hidden, detached), which pauses the move. */
    private long lastFrameTime;

    public KenBurnsView(Context context) {
        super(context);
    }

    public TransitionGenerator getTransitionGenerator() {
        return transitionGenerator;
    }

    public void setTransitionGenerator(TransitionGenerator transitionGenerator) {
        this.transitionGenerator = transitionGenerator;
        restart();
    }

    public boolean getCallSuperImageView() {
        return callSuperImageView;
    }

    /** True: draw as a plain ImageView (with the image scale type); false: run the Ken Burns moves. */
    public void setCallSuperImageView(boolean callSuperImageView) {
        this.callSuperImageView = callSuperImageView;
        restart();
    }

    /** The scale type used while drawing as a plain ImageView; the ImageView's own scale type. */
    public void setImageScaleType(ScaleType scaleType) {
        setScaleType(scaleType);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        restart();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        lastFrameTime = 0;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        lastFrameTime = 0;
    }

    private void restart() {
        current = null;
        lastFrameTime = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable d = getDrawable();
        int viewportWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewportHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (callSuperImageView || transitionGenerator == null || d == null || d.getIntrinsicWidth() <= 0
                || d.getIntrinsicHeight() <= 0 || viewportWidth <= 0 || viewportHeight <= 0) {
            super.onDraw(canvas);
            return;
        }
        long now = AnimationUtils.currentAnimationTimeMillis();
        RectF bounds = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        RectF viewport = new RectF(0, 0, viewportWidth, viewportHeight);
        if (current == null || !bounds.equals(drawableRect) || !viewport.equals(viewportRect)) {
            drawableRect = bounds;
            viewportRect = viewport;
            current = transitionGenerator.generateNextTransition(drawableRect, viewportRect);
            elapsed = 0;
        } else if (lastFrameTime != 0) {
            elapsed += now - lastFrameTime;
            if (elapsed >= current.getDuration()) {
                current = transitionGenerator.generateNextTransition(drawableRect, viewportRect);
                elapsed = 0;
            }
        }
        lastFrameTime = now;

        // the shown part of the drawable fills the view, centred
        RectF shown = current.getInterpolatedRect(elapsed);
        float scale = Math.max(viewport.width() / shown.width(), viewport.height() / shown.height());
        drawMatrix.setTranslate(-shown.centerX(), -shown.centerY());
        drawMatrix.postScale(scale, scale);
        drawMatrix.postTranslate(viewport.centerX(), viewport.centerY());

        int saved = canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        canvas.clipRect(0, 0, viewportWidth, viewportHeight);
        canvas.concat(drawMatrix);
        Rect oldBounds = d.copyBounds();
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        d.draw(canvas);
        d.setBounds(oldBounds);
        canvas.restoreToCount(saved);

        postInvalidateOnAnimation();
    }
}
