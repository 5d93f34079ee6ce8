/*
 * Draws a filled circle with a bold title and centred message rows, and turns a press held inside
 * the circle into a clockwise progress arc that fills over 1250 ms before reporting a long press.
 * onLayout caches the circle, text and arc geometry whenever the size changes, and onDraw reads
 * only those cached values plus the animated arcAngle. A press starts an ArcAngleAnimation toward
 * 360, and a release or cancel starts one back toward 0. Each animation frame updates arcAngle and
 * redraws. Once the arc completes, onLongPress runs and every later touch is swallowed without
 * effect.
 */
package ro.ixsalia.buzzey.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.component.CircleGradientBehavior;

public class LongPressView extends View {
    /**
     * Both text sizes are in sp and become pixels by multiplying with the display density, in
     * onDraw and in calculateCoordinatesSizes.
     */
    private final int titleSize = 22; // SP
    private final int messageSize = 13; // SP

    private LongPressListener longPressListener;

    private String title;
    private String[] messageRows;
    private String message;

    private final Paint paint = new Paint();
    private final TextPaint textPaint = new TextPaint();

    private int width;
    private int height;
    private float cx;
    private float cy;
    private float titleX;
    private float titleY;
    /**
     * messageX and messageY hold one baseline position per entry of messageRows; all three arrays
     * are rebuilt together in calculateCoordinatesSizes.
     */
    private float[] messageX;
    private float[] messageY;
    private float radius;

    /**
     * Degrees of sweep, from 0 to 360; only ArcAngleAnimation writes it, while onDraw and the
     * duration formulas read it.
     */
    private float arcAngle;
    /**
     * Fixed gap in dp between the circle edge and the arc; onDraw adds a further gap that grows
     * with arcAngle.
     */
    private final int arcDistance = 1; // DP
    private RectF rectArc;

    private float density;
    private int circleColor;

    /**
     * Cleared once the arc reaches 360; onTouchEvent then consumes every event without acting.
     */
    private boolean shouldProcessTouchEvents = true;

    private ArcAngleAnimation animation;
    private boolean isProgressPositive = false;
    private Typeface plainTypeface;
    private Typeface boldTypeface;
    private final int animationCompleteDuration = 1250;

    /**
     * Static, so each construction reassigns both colours from resources; callers can pass them to
     * setCircleColor.
     */
    public static int COLOR_CIRCLE_BACKGROUND_GREEN;
    public static int COLOR_CIRCLE_BACKGROUND_RED;

    public LongPressView(Context context) {
        super(context);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        title = context.getString(R.string.call_button_title);
        message = context.getString(R.string.touch_to_call);

        COLOR_CIRCLE_BACKGROUND_GREEN = ContextCompat.getColor(context, R.color.actionGreen);
        COLOR_CIRCLE_BACKGROUND_RED = ContextCompat.getColor(context, R.color.cancelRed);

        circleColor = COLOR_CIRCLE_BACKGROUND_GREEN;
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Context context = getContext();

        // Fonts and density are loaded before the geometry step because calculateCoordinatesSizes
        // measures the title with boldTypeface.
        plainTypeface = ResourcesCompat.getFont(context, R.font.lato_regular);
        boldTypeface = ResourcesCompat.getFont(context, R.font.lato_bold);
        density = getResources().getDisplayMetrics().density;

        int w = getWidth();
        int h = getHeight();

        // Positions are recomputed here only when the size changes; setTitle and setMessage
        // recompute them directly once the view has been laid out.
        if (w != width || h != height) {
            width = w;
            height = h;

            calculateCoordinatesSizes();
        }
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Needs calculateCoordinatesSizes to have run, since messageRows and rectArc are created
     * there. Drawing order is the fill, the gradient overlay, the title, the message rows, the
     * progress arc and then the black outline.
     */
    protected void onDraw(Canvas canvas) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(circleColor);
        canvas.drawCircle(cx, cy, radius, paint);

        // Overlays the gradient that createGradient prepared for the current centre and radius.
        CircleGradientBehavior.renderGradient(canvas, paint);

        textPaint.setAntiAlias(true);
        // Text is dimmed to light gray while a press is filling the arc.
        textPaint.setColor(isProgressPositive ? Color.LTGRAY : Color.WHITE);

        textPaint.setTextSize(titleSize * density);
        textPaint.setTypeface(boldTypeface);
        canvas.drawText(title, titleX, titleY, textPaint);

        textPaint.setTypeface(plainTypeface);
        textPaint.setTextSize(messageSize * density);
        for (int i = 0; i < messageRows.length; ++i) {
            canvas.drawText(messageRows[i], messageX[i], messageY[i], textPaint);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5 * density);
        paint.setColor(circleColor);

        // The arc moves outward as it grows by arcAngle × 1.5 / 45 dp, on top of the fixed 1 dp
        // gap: at 180° that is 6 dp extra, at 360° it is 12 dp.
        float arcDistance = ((arcAngle * 1.5F / 45) * density);
        rectArc.left = cx - radius - arcDistance - (this.arcDistance * density);
        rectArc.top = cy - radius - arcDistance - (this.arcDistance * density);
        rectArc.right = cx + radius + arcDistance + (this.arcDistance * density);
        rectArc.bottom = cy + radius + arcDistance + (this.arcDistance * density);

        // Starts at 12 o'clock (-90°) and sweeps clockwise by arcAngle.
        canvas.drawArc(rectArc, -90, arcAngle, false, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayHelper.dpToPx(getContext(), 3));
        paint.setColor(Color.BLACK);

        // The outline radius adds 2 raw pixels, not dp.
        canvas.drawCircle(cx, cy, radius + 2, paint);
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (!shouldProcessTouchEvents) {
            return true;
        }

        // Only a press that lands inside the circle starts progress. A press outside still returns
        // true, so the view keeps receiving the rest of that gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (isTouchInsideCircle(event)) {
                progressPositive();
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (isProgressPositive) {
                if (longPressListener != null) {
                    longPressListener.onCancelLongPress();
                }
            }
            progressNegative();
        }
        return true;
    }

    /**
     * The centre is the middle of the view and the radius is a quarter of the width, so an 800 px
     * wide view gets a 200 px radius. The title baseline sits 0.8 line heights above the centre,
     * and row i of the message has its baseline (i + 1) line heights below it.
     */
    private void calculateCoordinatesSizes() {
        cx = (float) (width / 2.0);
        cy = (float) (height / 2.0);
        radius = (float) (width / 4.0);

        // A local paint is used so that measuring does not alter the shared textPaint that onDraw
        // configures.
        TextPaint textPaint = new TextPaint();

        textPaint.setAntiAlias(true);
        textPaint.setTypeface(boldTypeface);
        textPaint.setTextSize(titleSize * getResources().getDisplayMetrics().density);

        float textWidth = textPaint.measureText(title);
        float textHeight = textPaint.descent() - textPaint.ascent();

        titleX = cx - textWidth / 2;
        titleY = (float) (cy - (textHeight * 0.8));

        textPaint.setTextSize(messageSize * getResources().getDisplayMetrics().density);
        textPaint.setTypeface(plainTypeface);

        // Each newline-separated row is measured and centred on its own.
        messageRows = message.split("\n");

        float[] textWidths = new float[messageRows.length];
        float[] textHeights = new float[messageRows.length];

        messageX = new float[messageRows.length];
        messageY = new float[messageRows.length];

        for (int i = 0; i < messageRows.length; ++i) {
            textWidths[i] = textPaint.measureText(messageRows[i]);
            textHeights[i] = textPaint.descent() - textPaint.ascent();

            messageX[i] = cx - textWidths[i] / 2;
            messageY[i] = cy + ((i + 1) * textHeights[i]);
        }

        // These are the resting arc bounds, and onDraw overwrites the edges every frame. Once
        // rectArc is non-null, setTitle and setMessage know that layout has happened.
        rectArc = new RectF(
                cx - radius - (arcDistance * density),
                cy - radius - (arcDistance * density),
                cx + radius + (arcDistance * density),
                cy + radius + (arcDistance * density)
        );

        CircleGradientBehavior.createGradient(getContext(), cx, cy, radius);
    }

    private boolean isTouchInsideCircle(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // The comparison is strict, so a touch exactly on the edge does not count as inside.
        double distance = Math.sqrt(Math.pow(cx - x, 2) + Math.pow(cy - y, 2));

        return distance < radius;
    }

    /**
     * Resumes from the current arcAngle, so the duration covers only the remaining sweep: at 90°
     * it is 1250 − 90 × 1250 / 360 ≈ 937 ms.
     */
    private void progressPositive() {
        // The running animation is reset and dropped; startAnimation then makes the new one the
        // view's active animation.
        if (animation != null) {
            animation.reset();
            animation = null;
        }

        isProgressPositive = true;
        animation = new ArcAngleAnimation(360);
        animation.setDuration((long) (animationCompleteDuration - arcAngle * animationCompleteDuration / 360));
        startAnimation(animation);
    }

    /**
     * The duration is proportional to the arc already drawn, so 90° rewinds in about 312 ms and 0°
     * gives a zero duration.
     */
    private void progressNegative() {
        if (animation != null) {
            animation.reset();
            animation = null;
        }

        isProgressPositive = false;
        animation = new ArcAngleAnimation(0);
        animation.setDuration((long) (arcAngle * animationCompleteDuration / 360));
        startAnimation(animation);
    }

    /**
     * Captures arcAngle at construction as its start value, so reversing mid-press begins wherever
     * the arc currently is. The direction comes from the outer isProgressPositive flag.
     */
    private class ArcAngleAnimation extends Animation {
        private final float oldAngle;
        private final float newAngle;

        ArcAngleAnimation(int newAngle) {
            this.oldAngle = arcAngle;
            this.newAngle = newAngle;
            setInterpolator(new AccelerateDecelerateInterpolator());
        }

        protected void applyTransformation(float interpolatedTime, Transformation t) {
            if (isProgressPositive) {
                // Reaching the target angle cancels the animation, blocks further touches and
                // notifies onLongPress.
                arcAngle = oldAngle + (newAngle - oldAngle) * interpolatedTime;

                if (arcAngle >= newAngle) {
                    cancel();
                    animation = null;
                    shouldProcessTouchEvents = false;

                    if (longPressListener != null) {
                        longPressListener.onLongPress();
                    }
                }
            } else {
                // The reverse path shrinks the arc from oldAngle toward 0 and ignores newAngle.
                arcAngle = oldAngle * (1 - interpolatedTime);

                if (arcAngle == 0) {
                    cancel();
                    animation = null;
                }
            }

            // A redraw is requested on every frame because onDraw reads arcAngle.
            invalidate();
        }
    }

    public LongPressListener getLongPressListener() {
        return longPressListener;
    }

    /**
     * Does not invalidate, so the new colour shows on the next draw.
     */
    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public void setLongPressListener(LongPressListener longPressListener) {
        this.longPressListener = longPressListener;
    }

    /**
     * Before the first layout the text is only stored; onLayout computes the geometry later.
     */
    public void setMessage(String message) {
        this.message = message;
        if (rectArc != null) {
            calculateCoordinatesSizes();
            invalidate();
        }
    }

    public void setTitle(String title) {
        this.title = title;
        if (rectArc != null) {
            calculateCoordinatesSizes();
            invalidate();
        }
    }

    public interface LongPressListener {
        void onLongPress();
        void onCancelLongPress();
    }
}
