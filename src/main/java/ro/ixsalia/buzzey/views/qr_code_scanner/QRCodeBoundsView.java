package ro.ixsalia.buzzey.views.qr_code_scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.core.content.ContextCompat;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.drawables.BorderedDrawable;
import ro.ixsalia.buzzey.helpers.AnimationHelper;
import ro.ixsalia.buzzey.helpers.AudioHelper;
import ro.ixsalia.buzzey.helpers.ColorHelper;
import ro.ixsalia.buzzey.helpers.DisplayHelper;

/**
 * An overlayable view to be used on top of a {@link com.dlazaro66.qrcodereaderview.QRCodeReaderView}
 * when animating bounds around the most recent QR code to be scanned.
 */
public class QRCodeBoundsView extends View {

    private final BorderedDrawable borderedDrawable = new BorderedDrawable();
    /**
     * Each change swaps in a new Rect instead of changing this one. onDraw reads whatever instance
     * is current.
     */
    private Rect borderedDrawableBounds = new Rect();

    QRCodeBoundsView(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Bounds are applied on every draw because the animators keep replacing the Rect between
        // frames.
        borderedDrawable.setBounds(borderedDrawableBounds);
        borderedDrawable.draw(canvas);
    }

    /**
     * Resets the configuration of the custom view.
     */
    void reset() {
        // A 3dp border on each side.
        float padding = DisplayHelper.dpToPx(getContext(), 3);

        borderedDrawable.setBackgroundColor(Color.TRANSPARENT);

        borderedDrawable.setBorderColor(Color.TRANSPARENT);
        borderedDrawable.setBorderWidths(new RectF(padding, padding, padding, padding));

        // An empty Rect has zero size, so nothing is drawn until the next animation.
        borderedDrawableBounds = new Rect();

        invalidate();
    }

    /**
     * Animates the result of a QR code scanning process.
     *
     * @param qrCodeVertices The points of the scanned QR code
     * @param success {@code true} if the scanning process was successful, {@code false} if it was not
     * @param completion Called after the animation is complete
     */
    void animate(PointF[] qrCodeVertices, boolean success, Runnable completion) {
        // Fetch variables
        Context context = getContext();
        // Green marks a successful scan and red a failed one. The colour is used only after the
        // edges have closed in.
        int color = ContextCompat.getColor(context, success ? R.color.actionGreen : R.color.cancelRed);
        Interpolator interpolator = new AccelerateDecelerateInterpolator();
        Rect qrCodeBounds = getScanRect(qrCodeVertices);

        // Reset borderedDrawable to base configuration
        borderedDrawable.setBorderColor(ColorHelper.colorWithAlpha(Color.YELLOW, 0.8f));
        // The animation starts from a border around the whole view, and each edge then moves
        // inward to the QR code bounds.
        borderedDrawableBounds = new Rect(0, 0, getWidth(), getHeight());
        invalidate();

        // Animate it!
        long animationDuration = 500;
        // The lambda is the completion step that runs after the four edge animators below. Each
        // 500 ms stage uses the same interpolator.
        AnimationHelper.animateSimultaneously(animationDuration, interpolator, () -> {
            // Switch the border to the result color
            borderedDrawable.setBorderColor(ColorHelper.colorWithAlpha(color, 0.8f));

            // Take some feedback actions
            AudioHelper.vibrate(context);
            if (success) {
                AudioHelper.playSuccessSound();
            } else {
                AudioHelper.playFailureSound();
            }

            // Fade the border color in, then out
            AnimationHelper.animateInCascade(animationDuration, interpolator, () -> {
                // The view is reset before the caller's completion runs, so the overlay is already
                // clear by then.
                this.reset();
                completion.run();
            }, new AnimationHelper.FloatValueAnimator(0f, 1f, value -> {
                borderedDrawable.setBorderColor(ColorHelper.colorWithAlpha(color, value));
                invalidate();
            }), new AnimationHelper.FloatValueAnimator(1f, 0f, value -> {
                borderedDrawable.setBorderColor(ColorHelper.colorWithAlpha(color, value));
                invalidate();
            }));
        }, new AnimationHelper.IntValueAnimator(0, qrCodeBounds.left, left -> {
            // Each animator copies the other three edges from the current Rect. That lets the four
            // animators run together, each moving only its own edge.
            borderedDrawableBounds = new Rect(left, borderedDrawableBounds.top, borderedDrawableBounds.right, borderedDrawableBounds.bottom);
            invalidate();
        }), new AnimationHelper.IntValueAnimator(getWidth(), qrCodeBounds.right, right -> {
            borderedDrawableBounds = new Rect(borderedDrawableBounds.left, borderedDrawableBounds.top, right, borderedDrawableBounds.bottom);
            invalidate();
        }), new AnimationHelper.IntValueAnimator(0, qrCodeBounds.top, top -> {
            borderedDrawableBounds = new Rect(borderedDrawableBounds.left, top, borderedDrawableBounds.right, borderedDrawableBounds.bottom);
            invalidate();
        }), new AnimationHelper.IntValueAnimator(getHeight(), qrCodeBounds.bottom, bottom -> {
            borderedDrawableBounds = new Rect(borderedDrawableBounds.left, borderedDrawableBounds.top, borderedDrawableBounds.right, bottom);
            invalidate();
        }));
    }

    /**
     * @param points A list of coordinates
     * @return A {@link Rect rectangle} containing the points in the list, enlarged on each side by a third of its width
     */
    private Rect getScanRect(PointF[] points) {
        // The corners start at opposite extremes so that the first point sets all four edges. This
        // needs at least one point.
        Rect scanRect = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
        for (PointF point : points) {
            // Casting truncates the coordinates toward zero.
            int X = (int) point.x;
            int Y = (int) point.y;
            if (X < scanRect.left) {
                scanRect.left = X;
            }
            if (X > scanRect.right) {
                scanRect.right = X;
            }
            if (Y < scanRect.top) {
                scanRect.top = Y;
            }
            if (Y > scanRect.bottom) {
                scanRect.bottom = Y;
            }
        }

        // Give some leeway compared to the minimum bounds
        float corner = (scanRect.right - scanRect.left) / 3.0f;
        // The margin comes from the width alone and is used on all four sides. For example, points
        // spanning x 90..210 give a width of 120 and a margin of 40, so left becomes 50, right
        // 250, and top and bottom each move 40 outward.
        scanRect.left = (int) (scanRect.left - corner);
        scanRect.right = (int) (scanRect.right + corner);
        scanRect.top = (int) (scanRect.top - corner);
        scanRect.bottom = (int) (scanRect.bottom + corner);

        return scanRect;
    }

}
