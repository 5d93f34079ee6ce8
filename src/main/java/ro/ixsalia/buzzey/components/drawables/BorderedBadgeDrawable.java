/*
 * Draws a text badge from the BadgeDrawable library with a rounded ring of a separate colour
 * around it, both centred in this drawable's bounds. Each setter stores its value and rebuilds
 * whichever inner drawable depends on it, and each rebuild reapplies the stored alpha and colour
 * filter and then invalidates. The ring takes this drawable's intrinsic size (the badge's size
 * plus twice the border width), while the badge keeps its own intrinsic size. The ring is drawn
 * first, so the badge paints over its hole.
 */
package ro.ixsalia.buzzey.components.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.nekocode.badge.BadgeDrawable;

public class BorderedBadgeDrawable extends Drawable {

    private int borderColor = Color.WHITE;
    private float borderWidth = 0;
    private String badgeText = "";
    private int badgeTextColor = Color.WHITE;
    private float badgeTextSize = 12;
    private Typeface badgeTextTypeface = Typeface.DEFAULT_BOLD;
    private float badgeTextPadding = 2;
    private int badgeColor = Color.WHITE;

    private ShapeDrawable borderDrawable;
    private BadgeDrawable badgeDrawable;

    /**
     * Null until setAlpha is first called; kept so a rebuilt inner drawable gets the same alpha
     * instead of the default.
     */
    @Nullable
    private Integer alpha;
    @Nullable
    private ColorFilter colorFilter;

    public BorderedBadgeDrawable() {
        super();
        this.configureBorderDrawable();
        this.configureBadgeDrawable();
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        this.configureBorderDrawable();
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
        this.configureBorderDrawable();
    }

    public void setBadgeText(String badgeText) {
        this.badgeText = badgeText;
        this.configureBadgeDrawable();
    }

    public void setBadgeTextColor(int badgeTextColor) {
        this.badgeTextColor = badgeTextColor;
        this.configureBadgeDrawable();
    }

    public void setBadgeTextSize(float badgeTextSize) {
        this.badgeTextSize = badgeTextSize;
        this.configureBadgeDrawable();
    }

    public void setBadgeTextTypeface(Typeface badgeTextTypeface) {
        this.badgeTextTypeface = badgeTextTypeface;
        this.configureBadgeDrawable();
    }

    /**
     * Padding feeds both the ring's corner radii and the badge's padding and radius, so both
     * drawables are rebuilt to keep their outlines matched.
     */
    public void setBadgeTextPadding(float badgeTextPadding) {
        this.badgeTextPadding = badgeTextPadding;
        this.configureBorderDrawable();
        this.configureBadgeDrawable();
    }

    public void setBadgeColor(int badgeColor) {
        this.badgeColor = badgeColor;
        this.configureBadgeDrawable();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = this.getBounds();
        // Centres the ring by splitting the spare space evenly: bounds 100 high and intrinsic
        // height 40 give a margin of 30, so the ring spans top+30 to bottom-30. When the bounds
        // are smaller than the intrinsic size, the margin is negative and the ring extends past
        // the bounds.
        int topMargin = (int)((bounds.height() - this.getIntrinsicHeight()) / 2f);
        int leftMargin = (int)((bounds.width() - this.getIntrinsicWidth()) / 2f);
        this.borderDrawable.setBounds(bounds.left + leftMargin, bounds.top + topMargin, bounds.right - leftMargin, bounds.bottom - topMargin);
        this.borderDrawable.draw(canvas);

        // The badge is centred the same way. Because it is 2 × borderWidth smaller, it sits inset
        // by the border width inside the ring.
        topMargin = (int)((bounds.height() - this.badgeDrawable.getIntrinsicHeight()) / 2f);
        leftMargin = (int)((bounds.width() - this.badgeDrawable.getIntrinsicWidth()) / 2f);
        this.badgeDrawable.setBounds(bounds.left + leftMargin, bounds.top + topMargin, bounds.right - leftMargin, bounds.bottom - topMargin);
        this.badgeDrawable.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        this.borderDrawable.setAlpha(alpha);
        this.badgeDrawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        this.borderDrawable.setColorFilter(colorFilter);
        this.badgeDrawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Only the badge decides opacity; the ring is not considered.
        return this.badgeDrawable.getOpacity();
    }

    @Override
    public int getIntrinsicWidth() {
        // The border width is truncated before doubling, so a width of 1.5 adds 2 pixels rather
        // than 3.
        return this.badgeDrawable.getIntrinsicWidth() + ((int)borderWidth * 2);
    }

    @Override
    public int getIntrinsicHeight() {
        return this.badgeDrawable.getIntrinsicHeight() + ((int)borderWidth * 2);
    }

    private void configureBorderDrawable() {
        // The inner radius equals the corner radius given to the badge, so the ring's hole follows
        // the badge outline. The outer radius adds twice the border width. For example, text size
        // 12, padding 2 and border 3 give 16 and 22.
        float mostRadius = (this.badgeTextSize + (2 * this.badgeTextPadding));
        float leastRadius = mostRadius + (2 * this.borderWidth);
        float[] mostRoundedCorners = new float[] {mostRadius, mostRadius, mostRadius, mostRadius, mostRadius, mostRadius, mostRadius, mostRadius};
        float[] leastRoundedCorners = new float[] {leastRadius, leastRadius, leastRadius, leastRadius, leastRadius, leastRadius, leastRadius, leastRadius};
        // The shape is the outer rounded rectangle minus an inner one inset by borderWidth on
        // every side, so only the ring is filled.
        RoundRectShape shape = new RoundRectShape(leastRoundedCorners, new RectF(borderWidth, borderWidth, borderWidth, borderWidth), mostRoundedCorners);
        this.borderDrawable = new ShapeDrawable(shape);
        Paint paint = this.borderDrawable.getPaint();
        paint.setAntiAlias(true);
        paint.setColor(this.borderColor);
        this.applyAlphaAndColorFilter(this.borderDrawable);

        this.invalidateSelf();
    }

    private void configureBadgeDrawable() {
        float radius = this.badgeTextSize + (2 * this.badgeTextPadding);
        // The horizontal padding is twice the vertical padding, and the corner radius matches the
        // ring's inner radius computed above.
        BadgeDrawable.Builder builder = new BadgeDrawable.Builder()
                .type(2)
                .text1(this.badgeText)
                .typeFace(this.badgeTextTypeface)
                .textSize(this.badgeTextSize)
                .padding(2 * this.badgeTextPadding, this.badgeTextPadding, 2 * this.badgeTextPadding, this.badgeTextPadding, 0.0f)
                .cornerRadius(radius)
                .badgeColor(this.badgeColor)
                .textColor(this.badgeTextColor);
        this.badgeDrawable = builder.build();
        this.applyAlphaAndColorFilter(this.badgeDrawable);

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
}
