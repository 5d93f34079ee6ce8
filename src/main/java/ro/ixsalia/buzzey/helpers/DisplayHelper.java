/*
 * Converts between dp, sp and pixel units and reports screen size, reading DisplayMetrics either
 * from a context's resources or from the system resources.
 */
package ro.ixsalia.buzzey.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Helper methods used for display points and density.
 */
public abstract class DisplayHelper {
    /**
     * Uses the system resources, so no Context is needed and the size reflects the system display
     * metrics.
     */
    public static int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    public static float getDisplayDensity(Context context) {
        return getDisplayMetrics(context).density;
    }

    public static float getDisplayFontDensity(Context context) {
        return getDisplayMetrics(context).scaledDensity;
    }

    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 10dp at
        // density 2.625 gives 26.25, then 26.75, then 26.
        return (int)(dpToPx(context, (float)dp) + 0.5);
    }

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getDisplayMetrics(context));
    }

    public static int pxToDp(Context context, int px) {
        return pxToDp(context, (float)px);
    }

    public static int pxToDp(Context context, float px) {
        // Example: 100px at density 3 gives 33.33, rounded to 33.
        return Math.round(px / getDisplayDensity(context));
    }

    public static float pxToSp(Context context, float px) {
        // On API 34 and later, deriveDimension accounts for nonlinear font scaling and the result
        // is truncated. Older versions divide by scaledDensity and round. In both cases the float
        // holds a whole number.
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ? (int)TypedValue.deriveDimension(TypedValue.COMPLEX_UNIT_SP, px, getDisplayMetrics(context))
                : Math.round(px / getDisplayFontDensity(context));
    }

    private static DisplayMetrics getDisplayMetrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
