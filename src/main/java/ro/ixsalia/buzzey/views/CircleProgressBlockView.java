/*
 * Draws a countdown ring of arc blocks, one per minute, around a filled circle, and animates a
 * light highlight that sweeps over the remaining blocks. onTimerEvent and setInitialMinutesCount
 * supply the minute counts, and onLayout or a count change rebuilds the geometry in
 * calculateCoordinatesSizes. forceStart starts BlockAnimation, whose frames set the highlighted
 * block index and then invalidate, and onDraw reads that shared state. When no minutes remain, the
 * sweep ends and a ValueAnimator fades out the last block over 1500 ms.
 */
package ro.ixsalia.buzzey.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import androidx.core.content.ContextCompat;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.helpers.ColorHelper;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.SeenTimer;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.component.CircleGradientBehavior;

public class CircleProgressBlockView extends View implements SeenTimer.TimerListener {

    private final Paint paint = new Paint();
    /**
     * These colors are static, so every new instance overwrites them for all instances.
     */
    private static int COLOR_CIRCLE_BACKGROUND_GREEN, COLOR_BAR_PURPLE_LIGHT, COLOR_BAR_PURPLE_DARK;
    private int width;
    private int height;
    private RectF fullSize;
    private float cx;
    private float cy;
    private float radiusCircle;
    private float blockWidth;
    private RectF rectArcBlock ;
    private ValueAnimator segmentAlphaAnimator;
    /**
     * Alpha of the last block during the final fade-out, from 255 (opaque) down to 0.
     */
    private int fadeOutLastBlockAlpha = 255;
    private int elapsedMinutes;
    private int initialMinutesCount;
    private float[] blockStartAngles;
    private float blockAngle;
    private int animationBlockIndex;
    private boolean shouldShowLastMinuteHighlight;
    private final int circleColor;

    public CircleProgressBlockView(Context context) {
        super(context);
        COLOR_CIRCLE_BACKGROUND_GREEN = ContextCompat.getColor(context, R.color.actionGreen);
        COLOR_BAR_PURPLE_DARK = ContextCompat.getColor(context, R.color.backgroundPurple);
        double percentageDarker = 0.4;
        COLOR_BAR_PURPLE_LIGHT = ColorHelper.fadeColor(COLOR_BAR_PURPLE_DARK, percentageDarker);
        circleColor = COLOR_CIRCLE_BACKGROUND_GREEN;
    }

    public void setElapsedMinutes(int elapsedMinutes) {
        this.elapsedMinutes = Math.max(0, elapsedMinutes);
    }

    /**
     * Each repeat of this animation sweeps the highlight once across the blocks still remaining,
     * then starts again from the first remaining block.
     */
    private class BlockAnimation extends Animation {
        private BlockAnimation() {
            setInterpolator(new LinearInterpolator());
            setDuration(270);
            setRepeatCount(Animation.INFINITE);
            setRepeatMode(Animation.RESTART);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Sync the animation duration with the amount of minutes remaining
            int remainingMinutes = initialMinutesCount - elapsedMinutes;
            final long standardTurnDuration = 270;
            // The duration is set again at the start of each repeat, 270 ms per remaining block:
            // with 5 minutes left, one sweep lasts 5 × 270 = 1350 ms.
            if (interpolatedTime == 0) {
                if (remainingMinutes > 0) {
                    setDuration(remainingMinutes * standardTurnDuration);
                } else {
                    setDuration(standardTurnDuration);
                }
            } else if (interpolatedTime == 1){
                return;
            }
            // With no minutes left, the sweep highlight is hidden (index -1), and the fade-out is
            // started only once because the animator field stays set.
            if (remainingMinutes == 0) {
                animationBlockIndex = -1;
                if (segmentAlphaAnimator == null) {
                    startFadeOutAnimation();
                }
                invalidate();
                return;
            }
            // Example: with 4 blocks left, 2 elapsed, a block angle of 32° and interpolatedTime
            // 0.6, capElapsed is 4 × 32 × 0.6 = 76.8°, so the index is 2 + 2 = 4. The index always
            // stays between elapsedMinutes and initialMinutesCount − 1.
            float capElapsed = remainingMinutes * blockAngle * interpolatedTime;
            // Index of the block currently highlighted by the sweep
            animationBlockIndex = elapsedMinutes + (int) (capElapsed / blockAngle);
            // Operator precedence makes this (remainder == 0) != previous value, combined with
            // remainingMinutes == 1. With one minute left, the flag flips whenever the sweep sits
            // exactly on a block boundary, which happens at the start of each repeat, so the
            // single block blinks. With more minutes left, it is false.
            shouldShowLastMinuteHighlight = remainingMinutes == 1 && (capElapsed % blockAngle) == 0.0f !=
                    shouldShowLastMinuteHighlight;
            invalidate();
        }

    };

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = getWidth();
        int height = getHeight();
        // The geometry is rebuilt only when the size changes, not on every layout pass.
        if (width != this.width || height != this.height) {
            this.width = width;
            this.height = height;
            calculateCoordinatesSizes();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rectangle background
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(fullSize, paint);
        paint.setAntiAlias(true);

        // Inner circle
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(circleColor);
        canvas.drawCircle(cx, cy, radiusCircle, paint);

        CircleGradientBehavior.renderGradient(canvas, paint);

        // Circle stroke
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayHelper.dpToPx(getContext(), 3));
        paint.setColor(Color.BLACK);
        canvas.drawCircle(cx, cy, radiusCircle + 2, paint);

        // Draw blocks
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(blockWidth);
        int remainingMinutes = initialMinutesCount - elapsedMinutes;
        // Draw dark bars
        paint.setColor(COLOR_BAR_PURPLE_DARK);
        // Remaining blocks are taken from the end of the array: with 10 blocks and 3 elapsed,
        // indices 9 down to 3 are drawn, the same range the sweep index covers.
        for (int i = 0; i < remainingMinutes; ++i) {
            canvas.drawArc(rectArcBlock, blockStartAngles[blockStartAngles.length - 1 - i],
                     blockAngle, false, paint);
        }

        // Draw active light
        if (animationBlockIndex != -1) {
            if (remainingMinutes > 1 || shouldShowLastMinuteHighlight) {
                paint.setColor(COLOR_BAR_PURPLE_LIGHT);
                canvas.drawArc(rectArcBlock, blockStartAngles[animationBlockIndex],
                        blockAngle, false, paint);
            }
        }
        // Draw last block fade-out, even if animation has been stopped after
        else if (remainingMinutes == 0) {
            if (fadeOutLastBlockAlpha > 0) {
                paint.setColor(COLOR_BAR_PURPLE_LIGHT);
                paint.setAlpha(fadeOutLastBlockAlpha);
                // The faded block is the last elapsed one; at this point elapsedMinutes equals
                // initialMinutesCount, so it is the final block in the array.
                canvas.drawArc(rectArcBlock, blockStartAngles[elapsedMinutes - 1],
                        blockAngle, false, paint);
                paint.setAlpha(255);
            } else {
                clearAnimation();
            }
        }
    }

    @Override
    public void onTimerEvent(int elapsed, int initialMinutes) {
        // Negative elapsed values are clamped to 0. The geometry is rebuilt only for a new block
        // count and only after the view has a size. Neither path invalidates the view; the running
        // animation redraws it.
        elapsedMinutes = Math.max(0, elapsed);
        boolean countChanged = initialMinutes != initialMinutesCount;
        initialMinutesCount = initialMinutes;
        if (countChanged && width > 0 && height > 0) {
            calculateCoordinatesSizes();
        }
    }

    public void forceStart() {
        DebugLog.print("initialMinutesCount " +  initialMinutesCount);
        // Without any blocks, there is nothing to sweep, so the animation is not started.
        if (initialMinutesCount > 0) {
            startAnimation(new BlockAnimation());
        }
    }


    private void startFadeOutAnimation() {
        // Each update stores the new alpha and redraws, and onDraw clears the view animation once
        // the alpha reaches 0.
        segmentAlphaAnimator = ValueAnimator.ofInt(255, 0);
        segmentAlphaAnimator.setDuration(1500);
        segmentAlphaAnimator.addUpdateListener(animation -> {
            fadeOutLastBlockAlpha = (int) animation.getAnimatedValue();
            invalidate();
        });
        segmentAlphaAnimator.start();
    }

    /**
     * Example: for a width of 296, the radius is 74, the block width is 20 and the offset is 9.25.
     * The arc rectangle is padded by half the block width so the stroke centers on that ring.
     */
    private void calculateCoordinatesSizes() {
        fullSize = new RectF(0, 0, width, height);
        cx = width/2.f;
        cy = height/2.f;
        radiusCircle = width/4.f;
        blockWidth = width/14.8f;
        float offset = width * 0.03125f;
        rectArcBlock = new RectF(cx - radiusCircle - offset - (blockWidth/2), cy - radiusCircle - offset - (blockWidth/2),
                cx + radiusCircle + offset + (blockWidth/2), cy + radiusCircle + offset + (blockWidth/2));
        // With 10 minutes, each block spans 36° with 2° of gap on each side, so it draws 32° and
        // the blocks start at -88°, -52° and so on, clockwise from the top. A single minute gets
        // no gap and a full 360° ring.
        float blockSpanDegrees = 360.0f / initialMinutesCount;
        float wholeGapAngle = (initialMinutesCount == 1 ? 0 : 2);
        blockAngle = blockSpanDegrees - 2 * wholeGapAngle;
        blockStartAngles = new float[initialMinutesCount];
        for(int i = 0; i < initialMinutesCount; i++) {
            float currentBlockSpan = blockSpanDegrees*i;
            blockStartAngles[i] = -90 + currentBlockSpan + wholeGapAngle;
        }

        CircleGradientBehavior.createGradient(this.getContext(), cx, cy, radiusCircle);
    }

    public void setInitialMinutesCount(int minutesCount) {
        // A new count restarts the countdown: the elapsed minutes go back to 0 and any running
        // fade-out is cancelled and reset to full opacity.
        initialMinutesCount = minutesCount;
        elapsedMinutes = 0;
        if (segmentAlphaAnimator != null) {
            segmentAlphaAnimator.cancel();
            segmentAlphaAnimator = null;
        }
        fadeOutLastBlockAlpha = 255;
        if (width > 0 && height > 0) {
            calculateCoordinatesSizes();
        }
    }
}
