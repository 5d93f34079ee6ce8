package ro.ixsalia.buzzey.components.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ro.ixsalia.buzzey.components.interfaces.runnables.TwoParametersRunnable;

/**
 * Drawable whose drawing is done by a callback given the canvas and a shared anti-aliased paint.
 * The intrinsic size is -1 (none) until set. Alpha and colour filter are applied to the paint.
 */
public class CustomDrawable extends Drawable {

    private final TwoParametersRunnable<Canvas, Paint> drawAction;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int intrinsicWidth = -1;
    private int intrinsicHeight = -1;

    public CustomDrawable(TwoParametersRunnable<Canvas, Paint> drawAction) {
        this.drawAction = drawAction;
    }

    public void setIntrinsicWidth(int intrinsicWidth) {
        this.intrinsicWidth = intrinsicWidth;
    }

    public void setIntrinsicHeight(int intrinsicHeight) {
        this.intrinsicHeight = intrinsicHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Drawn into its own layer, so a CLEAR transfer mode used by the callback erases only what
        // the callback drew and not the views beneath.
        int layer = canvas.saveLayer(null, null);
        drawAction.run(canvas, paint);
        canvas.restoreToCount(layer);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
