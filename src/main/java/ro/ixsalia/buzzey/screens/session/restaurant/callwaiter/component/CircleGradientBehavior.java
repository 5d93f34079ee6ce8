/*
 * Draws a radial highlight over a circle. createGradient stores the circle's centre and radius in
 * static fields and builds the shader from them, and renderGradient then paints the circle with
 * that shader. createGradient must be called first, because all state is static and shared by
 * every caller.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import ro.ixsalia.buzzey.helpers.DisplayHelper;

public abstract class CircleGradientBehavior {
    private static RadialGradient circleRadialGradient;
    private static final int[] circleRadialGradientColors = new int[]{0xC8FFFFFF, 0x7FFFFFFF, 0x55FFFFFF, 0};
    private static final float[] circleRadialGradientPositions = new float[]{0.0f, 0.33333334f, 0.7666667f, 1.0f};
    private static float cx;
    private static float cy;
    private static float radius;

    public static void createGradient(Context context, float cx, float cy, float radius) {
        CircleGradientBehavior.cx = cx;
        CircleGradientBehavior.cy = cy;
        CircleGradientBehavior.radius = radius;

        // The gradient centre sits 10 dp up and to the left of the circle centre, and its radius
        // is 6/5 of the circle's, e.g. radius 100 px gives 120 px. CLAMP fills anything past the
        // gradient radius with the edge colour.
        circleRadialGradient =
                new RadialGradient(
                        cx - DisplayHelper.dpToPx(context, 10),
                        cy - DisplayHelper.dpToPx(context, 10),
                        (radius * 6) / 5,
                        circleRadialGradientColors,
                        circleRadialGradientPositions,
                        Shader.TileMode.CLAMP);
    }

    public static void renderGradient(Canvas canvas, Paint paint) {
        paint.setShader(circleRadialGradient);
        canvas.drawCircle(cx, cy, radius, paint);
        // The shader is removed after drawing so later draws with the same Paint are not tinted by
        // it.
        paint.setShader(null);
    }
}
