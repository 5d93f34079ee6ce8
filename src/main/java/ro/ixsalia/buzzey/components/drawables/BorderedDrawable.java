/*
 * Draws a rounded rectangle with a separate width for each border side and a separate radius for
 * each corner. The border is a ring shape that fills the whole bounds. A background fill is then
 * drawn inside it, inset by the border widths. Both shapes take their inner radii from
 * getInnerBorderCorners, so the background fits the ring's hole. Setters rebuild the affected
 * shape, reapply the stored alpha and colour filter, and invalidate.
 */
package ro.ixsalia.buzzey.components.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BorderedDrawable extends Drawable {

    private int borderColor = Color.WHITE;
    /**
     * Used as four side insets (left, top, right, bottom), not as a rectangle. The setter keeps
     * the caller's object, and draw reads it directly on every call.
     */
    private RectF borderWidths = new RectF();
    private CornerRadii cornerRadii = new CornerRadii();
    private int backgroundColor = Color.WHITE;

    private ShapeDrawable borderDrawable;
    private ShapeDrawable backgroundDrawable;

    @Nullable
    private Integer alpha;
    @Nullable
    private ColorFilter colorFilter;

    public BorderedDrawable() {
        super();
        this.configureBorderDrawable();
        this.configureBackgroundDrawable();
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        this.configureBorderDrawable();
    }

    public void setBorderWidths(RectF borderWidths) {
        this.borderWidths = borderWidths;
        this.configureBorderDrawable();
        this.configureBackgroundDrawable();
    }

    public void setCornerRadii(CornerRadii cornerRadii) {
        this.cornerRadii = cornerRadii;
        this.configureBorderDrawable();
        this.configureBackgroundDrawable();
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        this.configureBackgroundDrawable();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = this.getBounds();
        this.borderDrawable.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
        this.borderDrawable.draw(canvas);
        // Insets are truncated to whole pixels, so the background lands in the ring's hole rather
        // than under the ring.
        this.backgroundDrawable.setBounds(
                bounds.left + (int)this.borderWidths.left,
                bounds.top + (int)this.borderWidths.top,
                bounds.right - (int)this.borderWidths.right,
                bounds.bottom - (int)this.borderWidths.bottom);
        this.backgroundDrawable.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        this.borderDrawable.setAlpha(alpha);
        this.backgroundDrawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        this.borderDrawable.setColorFilter(colorFilter);
        this.backgroundDrawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always translucent, because pixels outside the rounded corners stay transparent.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * RoundRectShape takes eight values, an x/y pair for each corner, clockwise from top-left.
     * Outer corners are circular, so both values of each pair are equal.
     */
    private float[] getOuterBorderCorners() {
        float[] res = new float[8];
        res[0] = res[1] = this.cornerRadii.topLeft;
        res[2] = res[3] = this.cornerRadii.topRight;
        res[4] = res[5] = this.cornerRadii.bottomRight;
        res[6] = res[7] = this.cornerRadii.bottomLeft;

        return res;
    }

    /**
     * Inner corners can be elliptical: the x radius shrinks by the left or right width and the y
     * radius by the top or bottom width. For example, topLeft 10 with left 4 and top 8 gives x = 6
     * and y = 10 − 8/2 = 6.
     */
    private float[] getInnerBorderCorners() {
        float[] res = new float[8];
        res[0] = this.calculateInnerCornerRadius(this.cornerRadii.topLeft, this.borderWidths.left);
        res[1] = this.calculateInnerCornerRadius(this.cornerRadii.topLeft, this.borderWidths.top);
        res[2] = this.calculateInnerCornerRadius(this.cornerRadii.topRight, this.borderWidths.right);
        res[3] = this.calculateInnerCornerRadius(this.cornerRadii.topRight, this.borderWidths.top);
        res[4] = this.calculateInnerCornerRadius(this.cornerRadii.bottomRight, this.borderWidths.right);
        res[5] = this.calculateInnerCornerRadius(this.cornerRadii.bottomRight, this.borderWidths.bottom);
        res[6] = this.calculateInnerCornerRadius(this.cornerRadii.bottomLeft, this.borderWidths.left);
        res[7] = this.calculateInnerCornerRadius(this.cornerRadii.bottomLeft, this.borderWidths.bottom);

        return res;
    }

    private void configureBorderDrawable() {
        float[] outerCorner = this.getOuterBorderCorners();
        float[] innerCorners = this.getInnerBorderCorners();

        // The ring is the outer rectangle minus an inner rectangle inset by borderWidths, with the
        // inner corners rounded.
        RoundRectShape shape = new RoundRectShape(outerCorner, this.borderWidths, innerCorners);
        this.borderDrawable = new ShapeDrawable(shape);
        Paint paint = this.borderDrawable.getPaint();
        paint.setAntiAlias(true);
        paint.setColor(this.borderColor);
        this.applyAlphaAndColorFilter(this.borderDrawable);

        this.invalidateSelf();
    }

    private void configureBackgroundDrawable() {
        float[] innerCorners = this.getInnerBorderCorners();

        // Passing no inset and no inner radii makes a solid rounded rectangle with no hole.
        RoundRectShape shape = new RoundRectShape(innerCorners, null, null);
        this.backgroundDrawable = new ShapeDrawable(shape);
        Paint paint = this.backgroundDrawable.getPaint();
        paint.setAntiAlias(true);
        paint.setColor(this.backgroundColor);
        this.applyAlphaAndColorFilter(this.backgroundDrawable);

        this.invalidateSelf();
    }

    // Gives a rebuilt inner drawable the alpha and colour filter last set on this drawable.
    private void applyAlphaAndColorFilter(Drawable drawable) {
        if (this.alpha != null) {
            drawable.setAlpha(this.alpha);
        }
        if (this.colorFilter != null) {
            drawable.setColorFilter(this.colorFilter);
        }
    }

    // Shrinks the outer radius by the border width (by half of it for thick borders);
    // keeps the outer radius when the border is wider than it.
    private float calculateInnerCornerRadius(float outerRadius, float pipe) {
        // Worked example with outer radius 10: a pipe of 3 gives 7, a pipe of 6 (more than half)
        // gives 10 − 3 = 7, and a pipe of 12 gives 10.
        float radius = outerRadius - pipe;

        if (pipe > outerRadius) {
            radius = outerRadius;
        } else if (pipe > outerRadius / 2) {
            radius = outerRadius - (pipe / 2);
        }

        return radius;
    }

    /**
     * Mutable radii that all default to 0, which gives square corners. Changing a field after
     * setCornerRadii has no effect until a setter rebuilds the shapes.
     */
    public static class CornerRadii {
        public float topLeft;
        public float topRight;
        public float bottomRight;
        public float bottomLeft;

        public CornerRadii() {

        }

        public CornerRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
            this.topLeft = topLeft;
            this.topRight = topRight;
            this.bottomRight = bottomRight;
            this.bottomLeft = bottomLeft;
        }
    }
}
