/*
 * A FrameLayout whose children appear with rounded corners, achieved by painting over them rather
 * than clipping. After the normal draw, a cached mask the size of the view is drawn on top. The
 * mask is opaque at the four corners and transparent inside a 4 dp rounded rectangle.
 */
package ro.ixsalia.buzzey.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ro.ixsalia.buzzey.helpers.DisplayHelper;

public abstract class RoundCornerFrameLayout extends FrameLayout {

    private Paint paint;
    private Bitmap maskBitmap;

    public RoundCornerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The mask is built on the first draw with a positive width and height, and then reused.
        if (maskBitmap == null) {
            int w = getWidth();
            int h = getHeight();
            float radius = DisplayHelper.dpToPx(getContext(), 4);
            if (w > 0 && h > 0) {
                maskBitmap = createMask(w, h, radius);
            }
        }
        if (maskBitmap != null) {
            canvas.drawBitmap(maskBitmap, 0, 0, paint);
        }
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A FrameLayout is marked as not drawing itself by default; clearing that flag makes the
        // overridden draw run, so the mask gets painted.
        setWillNotDraw(false);
    }

    private Bitmap createMask(int width, int height, float radius) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cornerPaint.setColor(0xFFF9F9F9); // Bg color
        // The whole bitmap is filled before the rounded rectangle is cleared, so colour remains
        // only in the corner areas and blends in only over a background of that colour.
        canvas.drawRect(0, 0, width, height, cornerPaint);

        cornerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, cornerPaint);

        return bitmap;
    }
}
