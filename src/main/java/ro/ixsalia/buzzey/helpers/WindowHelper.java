/*
 * Adjusts a window's look: it stretches the window to fill the screen with dp margins, replaces
 * the system dim with a translucent black background while making the window focusable, and
 * colours the status bar. Icon contrast is set by whichever mechanism the running API level
 * supports.
 */
package ro.ixsalia.buzzey.helpers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public abstract class WindowHelper {
    public static void makeFullScreen(Window window, int horizontalMarginDp, int verticalMarginDp) {
        Context context = window.getContext();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // Window margins are fractions of the screen size, so each margin in pixels is divided by
        // the display size. For example, 32 px on a 1080 px wide screen gives about 0.03.
        layoutParams.horizontalMargin = DisplayHelper.dpToPx(context, horizontalMarginDp) / (float) context.getResources().getDisplayMetrics().widthPixels;
        layoutParams.verticalMargin = DisplayHelper.dpToPx(context, verticalMarginDp) / (float) context.getResources().getDisplayMetrics().heightPixels;
        window.setAttributes(layoutParams);
    }

    public static void fixOpacity(Window window) {
        // The system dim is turned off and a 50% black background is drawn instead. Clearing both
        // flags makes the window focusable, so it can show the keyboard.
        window.setDimAmount(0);
        window.setBackgroundDrawable(new ColorDrawable(ColorHelper.colorWithAlpha(Color.BLACK, 0.5f)));
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Does nothing below API 21, and sets the icon style only from API 23. useLightIcons is
     * inverted because light status bars use dark icons.
     */
    public static void setStatusBarColor(Window window, int color, boolean useLightIcons) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowInsetsControllerCompat windowInsetsControllerCompat = WindowCompat.getInsetsController(window, window.getDecorView());
                    windowInsetsControllerCompat.setAppearanceLightStatusBars(!useLightIcons);
                }
                else {
                    // On API 23 to 29, this call replaces every system UI flag, so passing 0 also
                    // clears any other flags that were set.
                    window.getDecorView().setSystemUiVisibility(useLightIcons ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            }
        }
    }
}
