// Stand-in for BadgeDrawable of com.github.nekocode:Badge (cn.nekocode.badge), not the real library, which
// Maven Central does not serve: a rounded rectangle in the badge colour with one line of text on it, sized
// from the text plus padding. Only the one-text badge is drawn, whatever the type.
package cn.nekocode.badge;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class BadgeDrawable extends Drawable {

    private final Builder config;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int alpha = 255;

    private BadgeDrawable(Builder config) {
        this.config = config;
        paint.setTypeface(config.typeface);
        paint.setTextSize(config.textSize);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        paint.setColor(config.badgeColor);
        paint.setAlpha(Color.alpha(config.badgeColor) * alpha / 255);
        canvas.drawRoundRect(new RectF(bounds), config.cornerRadius, config.cornerRadius, paint);
        paint.setColor(config.textColor);
        paint.setAlpha(Color.alpha(config.textColor) * alpha / 255);
        final Paint.FontMetrics metrics = paint.getFontMetrics();
        final float baseline = bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(config.text1, bounds.exactCenterX(), baseline, paint);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) Math.ceil(config.textSize + config.paddingTop + config.paddingBottom);
    }

    /** At least as wide as high, so a short text gives a round badge. */
    @Override
    public int getIntrinsicWidth() {
        final int width = (int) Math.ceil(paint.measureText(config.text1) + config.paddingLeft + config.paddingRight);
        return Math.max(width, getIntrinsicHeight());
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {

        private String text1 = "";
        private Typeface typeface = Typeface.DEFAULT;
        private float textSize = 12;
        private float paddingLeft, paddingTop, paddingRight, paddingBottom;
        private float cornerRadius;
        private int badgeColor;
        private int textColor;

        /** The badge type; only a single text is drawn. */
        public Builder type(int type) {
            return this;
        }

        public Builder text1(String text1) {
            this.text1 = text1 == null ? "" : text1;
            return this;
        }

        public Builder typeFace(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Builder textSize(float textSize) {
            this.textSize = textSize;
            return this;
        }

        /** The last value is the gap between two texts, unused with one text. */
        public Builder padding(float left, float top, float right, float bottom, float betweenTexts) {
            this.paddingLeft = left;
            this.paddingTop = top;
            this.paddingRight = right;
            this.paddingBottom = bottom;
            return this;
        }

        public Builder cornerRadius(float cornerRadius) {
            this.cornerRadius = cornerRadius;
            return this;
        }

        public Builder badgeColor(int badgeColor) {
            this.badgeColor = badgeColor;
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public BadgeDrawable build() {
            return new BadgeDrawable(this);
        }
    }
}
