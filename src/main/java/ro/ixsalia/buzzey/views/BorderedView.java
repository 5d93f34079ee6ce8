/*
 * A View whose background is a BorderedDrawable built from four stored values: the background
 * color, the border color, the per-side border widths and the corner radii. The values come from
 * XML attributes or from a default constructor. Each setter stores its value and rebuilds the
 * whole drawable, so the background always reflects the latest set of values.
 */
package ro.ixsalia.buzzey.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.drawables.BorderedDrawable;

public class BorderedView extends View {

    private int borderBackgroundColor;
    private int borderColor;
    private RectF borderWidths;
    private BorderedDrawable.CornerRadii cornerRadii;

    public BorderedView(Context context) {
        super(context);
        // Views made in code start with white border and background and zero widths and radii. In
        // XML the colors default to transparent instead.
        borderColor = Color.WHITE;
        borderWidths = new RectF();
        cornerRadii = new BorderedDrawable.CornerRadii();
        borderBackgroundColor = Color.WHITE;
        configureBorderedBackground();
    }

    public BorderedView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
        configureBorderedBackground();
    }

    public void setBorderColor(int color) {
        borderColor = color;
        configureBorderedBackground();
    }

    public void setBorderBackgroundColor(int color) {
        borderBackgroundColor = color;
        configureBorderedBackground();
    }

    public void setBorderWidths(RectF widths) {
        borderWidths = widths;
        configureBorderedBackground();
    }

    public void setCornerRadii(BorderedDrawable.CornerRadii radii) {
        cornerRadii = radii;
        configureBorderedBackground();
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        // Values are read by their index in R.styleable.BorderedView. Any attribute left out of
        // the XML falls back to a transparent color or a zero dimension.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BorderedView);

        borderColor = typedArray.getColor(2, Color.TRANSPARENT);
        borderBackgroundColor = typedArray.getColor(0, Color.TRANSPARENT);

        // RectF takes left, top, right, bottom, so indices 3, 5, 4 and 1 supply the left, top,
        // right and bottom border widths.
        borderWidths = new RectF(
                typedArray.getDimension(3, 0),
                typedArray.getDimension(5, 0),
                typedArray.getDimension(4, 0),
                typedArray.getDimension(1, 0));

        cornerRadii = new BorderedDrawable.CornerRadii(
                typedArray.getDimension(8, 0),
                typedArray.getDimension(9, 0),
                typedArray.getDimension(7, 0),
                typedArray.getDimension(6, 0));

        // The TypedArray must be recycled once read; none of its values are used after this.
        typedArray.recycle();
    }

    private void configureBorderedBackground() {
        // A new drawable is made on every call instead of updating the old one, so each setter
        // costs one allocation and one setBackground.
        BorderedDrawable borderedDrawable = new BorderedDrawable();
        borderedDrawable.setBackgroundColor(borderBackgroundColor);
        borderedDrawable.setBorderColor(borderColor);
        borderedDrawable.setBorderWidths(borderWidths);
        borderedDrawable.setCornerRadii(cornerRadii);

        setBackground(borderedDrawable);
    }

    public int getBorderBackgroundColor() {
        return borderBackgroundColor;
    }

    public int getBorderColor() {
        return borderColor;
    }

    /**
     * The getters return the stored objects themselves, not copies.
     */
    public RectF getBorderWidths() {
        return borderWidths;
    }

    public BorderedDrawable.CornerRadii getCornerRadii() {
        return cornerRadii;
    }
}
