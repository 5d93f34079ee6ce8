/*
 * A white panel with three circles that grow and fade in a repeating pulse. startPulse allocates
 * one progress value per circle and starts a looping Animation. Its applyTransformation updates
 * those values and invalidates, and onDraw turns each value into a radius and an alpha. onDraw
 * reads values set by both startPulse and onLayout, and the view starts invisible.
 */
package ro.ixsalia.buzzey.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

public class PulseView extends View {

    private final int pulseCount = 3;

    private final Paint paint = new Paint();
    /**
     * Index 0 holds the pulse that has travelled furthest; every value stays in [0, 1).
     */
    private float[] interpolatedTimes;

    private RectF fullSize;
    private float radiusFrom;
    private float radiusTo;
    private float cx;
    private float cy;

    private int width;
    private int height;

    public PulseView(Context context) {
        super(context);
        setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int newWidth = getWidth();
        int newHeight = getHeight();
        // Sizes are recomputed only when the width or height actually changes.
        if(newWidth != width || newHeight != height){
            width = newWidth;
            height = newHeight;
            calculateCoordinatesSizes();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The animation repeats forever, so it is cancelled here to stop it invalidating a
        // detached view.
        if (getAnimation() != null) {
            getAnimation().cancel();
            clearAnimation();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(fullSize, paint);

        // Larger values come first in the array, so smaller and more opaque circles are drawn on
        // top.
        for (float interpolatedTime : this.interpolatedTimes) {
            // Alpha falls linearly from 125 to 0 as a pulse grows; at 0.8 it is 25.
            int alpha = (int) (125 * (1 - interpolatedTime));
            paint.setColor(Color.argb(alpha, 184, 48, 82));
            float radius = radiusFrom + (radiusTo - radiusFrom) * interpolatedTime;
            canvas.drawCircle(cx, cy, radius, paint);
        }
    }

    public void startPulse() {
        this.interpolatedTimes = new float[pulseCount];
        startAnimation(new PulseAnimation());
    }

    private class PulseAnimation extends Animation {

        private PulseAnimation() {
            setInterpolator(new LinearInterpolator());
            setDuration((long)1000);
            setRepeatCount(Animation.INFINITE);
            setRepeatMode(Animation.RESTART);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Pulses are spread evenly over one animation cycle
            float timeStep = 1f / pulseCount;
            // Example at 0.5: the step is 1/3 and the remainder is about 0.167, which gives 0.167,
            // 0.5 and 0.833, written in reverse so index 0 gets 0.833. The largest value stays
            // below 1, so each pulse restarts at the start of its range.
            float remainder = interpolatedTime % timeStep;

            for (int i = 0; i < interpolatedTimes.length; i++) {
                interpolatedTimes[interpolatedTimes.length - 1 - i] = timeStep * i + remainder;
            }

            invalidate();
        }
    }

    private void calculateCoordinatesSizes() {
        fullSize = new RectF(0, 0, width, height);
        cx = (float)(width/2.0);
        cy = (float)(height/2.0);
        // For width 400 the centre is 200 and circles grow from radius 100 to 175, stopping a
        // quarter of the remaining gap short of the edge. Both radii depend only on the width.
        radiusFrom = (float)(width/4.0);
        radiusTo = cx - (cx - radiusFrom)/4;
    }
}
