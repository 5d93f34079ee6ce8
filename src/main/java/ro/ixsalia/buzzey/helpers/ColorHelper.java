/*
 * Derives new colours by converting to HSV, changing one component and converting back. The
 * darken, lighten and fade helpers all route through adjustColor, with 0.3 as the default amount.
 */
package ro.ixsalia.buzzey.helpers;

import android.graphics.Color;

import androidx.annotation.ColorInt;

public abstract class ColorHelper {

    // Scales one HSV component (0 = hue, 1 = saturation, 2 = value) by the given factor
    @ColorInt
    public static int adjustColor(int color, int index, double value) {
        // No range check is done here. Lightening a value of 0.8 by 0.3 passes 1.04 to
        // Color.HSVToColor. Because only HSV is converted, the input's alpha is not carried into
        // the result.
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[index] = (float) (hsv[index] * value);
        return Color.HSVToColor(hsv);
    }

    @ColorInt
    public static int darkenColor(@ColorInt int color, double darkenValue) {
        return adjustColor(color, 2, 1.0 - darkenValue);
    }

    @ColorInt
    public static int darkenColor(@ColorInt int color) {
        return darkenColor(color, 0.3);
    }

    @ColorInt
    public static int lightenColor(@ColorInt int color, double lightenValue) {
        return adjustColor(color, 2, 1.0 + lightenValue);
    }

    @ColorInt
    public static int lightenColor(@ColorInt int color) {
        return lightenColor(color, 0.3);
    }

    @ColorInt
    public static int fadeColor(@ColorInt int color, double fadeValue) {
        return adjustColor(color, 1, 1.0 - fadeValue);
    }

    @ColorInt
    public static int complementaryColor(@ColorInt int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Rotates the hue half a turn and wraps it, so 200 becomes 20.
        hsv[0] = (hsv[0] + 180) % 360;
        return Color.HSVToColor(hsv);
    }

    @ColorInt
    public static int colorWithAlpha(@ColorInt int color,  float alpha) {
        // Multiplies alpha by 255 and truncates, so 0.5 gives 127; the RGB channels are kept.
        return Color.argb((int)(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }

}
