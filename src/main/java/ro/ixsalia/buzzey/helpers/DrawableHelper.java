/*
 * Builds tinted drawables, and drawables that show a bitmap inside a rounded, colored border.
 * createBorderedBitmapDrawable converts dp to pixels and sizes a BorderedDrawable to the bitmap
 * plus one border width on each side. It returns a CustomDrawable whose draw callback first paints
 * the bitmap, inset by the border width and rounded by the inner radius, and then draws the border
 * over it. A flag chooses whether the bitmap goes through a BitmapShader on a rounded rectangle or
 * is clipped to a rounded path.
 */
package ro.ixsalia.buzzey.helpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import ro.ixsalia.buzzey.components.drawables.BorderedDrawable;
import ro.ixsalia.buzzey.components.drawables.CustomDrawable;

public abstract class DrawableHelper {
    /**
     * A null input yields null. Otherwise the drawable is wrapped by DrawableCompat so that
     * tinting works across API levels, and the wrapper is returned.
     */
    public static Drawable getTintedDrawable(Drawable originalDrawable, ColorStateList tintList) {
        Drawable drawable = null;

        if (originalDrawable != null) {
            drawable = DrawableCompat.wrap(originalDrawable);
            DrawableCompat.setTintList(drawable, tintList);
        }

        return drawable;
    }

    public static Drawable getTintedDrawable(Context context, @DrawableRes int drawableId, @ColorInt int color) {
        // A single-color list applies the same tint in every state.
        ColorStateList tintList = ColorStateList.valueOf(color);
        return getTintedDrawable(AppCompatResources.getDrawable(context, drawableId), tintList);
    }

    public static Drawable createBorderedBitmapDrawable(Context context, Bitmap bitmap, int borderWidthDp, int borderRadiusDp, @ColorRes int colorResource, boolean useShaderRendering) {
        int borderWidthPx = DisplayHelper.dpToPx(context, borderWidthDp);
        int borderRadiusPx = DisplayHelper.dpToPx(context, borderRadiusDp);
        int borderColor = ContextCompat.getColor(context, colorResource);

        // Determine bitmap and desired final drawable sizes.
        int sourceBitmapWidth  = bitmap.getWidth();
        int sourceBitmapHeight = bitmap.getHeight();

        // Example: a 100x80 bitmap with a 2dp border at density 2 (4px) gives a 108x88 drawable.
        int finalDrawableWidth  = sourceBitmapWidth + borderWidthPx * 2;
        int finalDrawableHeight = sourceBitmapHeight + borderWidthPx * 2;

        // Create the border drawable.
        BorderedDrawable borderDrawable = createBorderDrawable(
                finalDrawableWidth,
                finalDrawableHeight,
                borderWidthPx,
                borderRadiusPx,
                borderColor
        );

        // Create the bitmap drawable and bind a drawing action that applies the bitmap and the border.
        CustomDrawable bitmapDrawable = new CustomDrawable((canvas, bitmapPaint) -> {
            if (useShaderRendering) {
                // The inner radius is the outer radius minus the border width, so the image corner
                // follows the border's inner edge; for example a 16px radius with a 4px border
                // gives 12px.
                renderBitmapAsBorderShader(bitmap, canvas, borderWidthPx, borderRadiusPx - borderWidthPx, sourceBitmapWidth, sourceBitmapHeight);
            }
            else {
                clipBitmapToBorder(bitmap, canvas, bitmapPaint, borderWidthPx, borderRadiusPx - borderWidthPx, sourceBitmapWidth, sourceBitmapHeight);
            }
            // The border is drawn after the bitmap so it sits on top and covers the bitmap's edge
            // pixels.
            borderDrawable.draw(canvas);
        });
        // The intrinsic size is set so that layouts measure the drawable as the bitmap plus the
        // border.
        bitmapDrawable.setIntrinsicWidth(finalDrawableWidth);
        bitmapDrawable.setIntrinsicHeight(finalDrawableHeight);
        return bitmapDrawable;
    }

    private static BorderedDrawable createBorderDrawable(int finalDrawableWidth, int finalDrawableHeight, int borderWidthPx, int borderRadiusPx, int borderColor) {
        BorderedDrawable borderDrawable = new BorderedDrawable();
        // The border's bounds are fixed here at the origin with the full size, and it draws at
        // these bounds whatever bounds the outer drawable gets.
        borderDrawable.setBounds(0, 0, finalDrawableWidth, finalDrawableHeight);
        // The transparent background lets the bitmap drawn beneath show through inside the border.
        borderDrawable.setBackgroundColor(Color.TRANSPARENT);
        borderDrawable.setBorderColor(borderColor);
        // The RectF carries per-side widths (left, top, right, bottom), all equal here.
        borderDrawable.setBorderWidths(new RectF(borderWidthPx, borderWidthPx, borderWidthPx, borderWidthPx));
        borderDrawable.setCornerRadii(new BorderedDrawable.CornerRadii(borderRadiusPx, borderRadiusPx, borderRadiusPx, borderRadiusPx));
        return borderDrawable;
    }

    private static void renderBitmapAsBorderShader(Bitmap bitmap, Canvas canvas, int offset, int radius, int sourceBitmapWidth, int sourceBitmapHeight) {
        // Do a local transformation to prevent the bitmap from overlapping the border.
        Matrix localMatrix = new Matrix();
        // A shader samples from the canvas origin. Without this translation the image would be
        // shifted by the border width relative to the rectangle drawn below.
        localMatrix.postTranslate(offset, offset);

        // Create a bitmap shader and set the local transformation matrix.
        Shader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        bitmapShader.setLocalMatrix(localMatrix);

        // Create a Paint instance with the shader.
        // Also, enable anti-aliasing.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(bitmapShader);

        // The rectangle matches the bitmap's size and inset, so the CLAMP edge mode never
        // stretches edge pixels into view.
        RectF rect = new RectF(offset, offset, sourceBitmapWidth + offset, sourceBitmapHeight + offset);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    /**
     * bitmapPaint is the paint supplied by the CustomDrawable callback, and it is used unchanged
     * for the bitmap.
     */
    private static void clipBitmapToBorder(Bitmap bitmap, Canvas canvas, Paint bitmapPaint, int offset, int radius, int sourceBitmapWidth, int sourceBitmapHeight) {
        // Save the current state of the canvas and clip it to the rounded rectangle shape.
        canvas.save();
        Path roundedRectangle = new Path();
        roundedRectangle.addRoundRect(
                new RectF(offset, offset, sourceBitmapWidth + offset, sourceBitmapHeight + offset),
                radius,
                radius,
                Path.Direction.CW
        );
        roundedRectangle.close();
        // clipPath narrows the canvas clip. The save/restore pair keeps it from clipping the
        // border that is drawn afterwards on the same canvas.
        canvas.clipPath(roundedRectangle);

        // Draw the bitmap as clipped shape.
        canvas.drawBitmap(bitmap, offset, offset, bitmapPaint);

        // Restore the previous state of the canvas.
        canvas.restore();
    }
}
