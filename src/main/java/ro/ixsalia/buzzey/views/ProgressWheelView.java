/*
 * An indeterminate spinner: a purple ring with a gap, redrawn at a new angle on each animation
 * frame. onFinishInflate sets up the geometry and an endlessly repeating animator. The animator's
 * update listener builds a fresh drawable for the current angle and sets it as the image.
 * Detaching cancels the animator and attaching restarts it, so a removed view stops producing
 * frames.
 */
package ro.ixsalia.buzzey.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.drawables.CustomDrawable;
import ro.ixsalia.buzzey.helpers.DisplayHelper;

public class ProgressWheelView extends AppCompatImageView {

    private ValueAnimator circleAngleAnimator;

    public ProgressWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A software layer gives the view its own buffer, so the CLEAR circle below makes pixels
        // transparent there instead of erasing whatever is drawn beneath the view.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        Context context = getContext();
        final int startingAngle = -45;
        // A 325-degree sweep leaves a 35-degree gap, and that gap is what makes the rotation
        // visible.
        final int sweepAngle = 325;
        final int circleSize = DisplayHelper.dpToPx(context, 100);
        final int circleMargin = DisplayHelper.dpToPx(context, 2);
        final int ringWidth = DisplayHelper.dpToPx(context, 2);
        final int ringColor = ContextCompat.getColor(context, R.color.backgroundPurple);

        ShapeDrawable ringDrawable = new ShapeDrawable();
        // The margin insets the circle on every side, so with these values the 100 dp circle
        // occupies 2..102 dp inside a 104 dp intrinsic box.
        ringDrawable.setBounds(
                circleMargin,
                circleMargin,
                circleSize + circleMargin,
                circleSize + circleMargin
        );
        Paint paint = ringDrawable.getPaint();
        paint.setAntiAlias(true);
        paint.setColor(ringColor);

        // 360 and 0 give the same arc, so each restart of the cycle shows no jump.
        circleAngleAnimator = ValueAnimator.ofInt(0, 360);
        // 0 to 360 over 1000 ms with linear timing gives a steady rotation.
        circleAngleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        circleAngleAnimator.setInterpolator(new LinearInterpolator());
        circleAngleAnimator.setDuration(1000);
        circleAngleAnimator.addUpdateListener(animation -> {
            int offset = (int) animation.getAnimatedValue();
            // For example, an offset of 90 starts the arc at 45 degrees, and it runs through 370
            // degrees.
            ringDrawable.setShape(new ArcShape(startingAngle + offset, sweepAngle));
            // Draws the arc, then clears its inner disc to leave a ring
            CustomDrawable circleDrawable = new CustomDrawable((canvas, cirPaint) -> {
                ringDrawable.draw(canvas);
                cirPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                // The centre is the circle's centre shifted by the margin. The radius is half the
                // circle minus the ring width, so with 100 dp and 2 dp a 48 dp disc is cleared and
                // a 2 dp band remains.
                canvas.drawCircle(circleSize / 2f + circleMargin, circleSize / 2f + circleMargin, circleSize / 2f - ringWidth, cirPaint);
            });
            circleDrawable.setIntrinsicWidth(circleSize + circleMargin * 2);
            circleDrawable.setIntrinsicHeight(circleSize + circleMargin * 2);
            setImageDrawable(circleDrawable);
        });
        circleAngleAnimator.start();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes the rotation when the view is attached again after a detach.
        if (circleAngleAnimator != null && !circleAngleAnimator.isStarted()) {
            circleAngleAnimator.start();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancel leaves the animator not started, which is the state onAttachedToWindow checks
        // before starting it again.
        circleAngleAnimator.cancel();
    }
}
