/*
 * Publishes two dynamic launcher shortcuts, one for calling a waiter and one for paying the whole
 * bill, and removes them again. Both open OnboardingActivity, and only the intent action string
 * tells them apart.
 */
package ro.ixsalia.buzzey.helpers;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.screens.onboarding.activity.OnboardingActivity;

public abstract class AppShortcutsHelper {

    public static void AddSessionShortcuts(Context context){
        CreateShortcut(context, "CALL_WAITER_SHORTCUT", context.getString(R.string.tabCallWaiter), context.getString(R.string.onboarding_page_call_waiter_title), R.drawable.symbol_tab_call_waiter, "CALL_WAITER");
        CreateShortcut(context, "PAY_WHOLE_BILL_SHORTCUT", context.getString(R.string.pay_whole_bill), context.getString(R.string.onboarding_page_request_bill_title), R.drawable.symbol_tab_bill, "PAY_WHOLE_BILL");
    }

    public static void RemoveSessionShortcuts(Context context){
        // Removes every dynamic shortcut the app has published, not only the two added above.
        RemoveAllShortcuts(context);
    }

    private static void CreateShortcut(Context context, String id, String shortTextLabel, String longTextLabel, int drawableResId, String actionName){
        Intent shortcutIntent = new Intent(context, OnboardingActivity.class);
        shortcutIntent.setAction(actionName);

        ShortcutInfoCompat shortcutInfoCompat = new ShortcutInfoCompat.Builder(context, id)
            .setShortLabel(shortTextLabel)
            .setLongLabel(longTextLabel)
            .setIcon(IconCompat.createWithResource(context, drawableResId))
            .setIntent(shortcutIntent)
            .build();

        // Pushing with an id that already exists replaces that shortcut, so calling
        // AddSessionShortcuts twice does not create duplicates.
        ShortcutManagerCompat.pushDynamicShortcut(context, shortcutInfoCompat);
    }

    private static void RemoveAllShortcuts(Context context){
        ShortcutManagerCompat.removeAllDynamicShortcuts(context);
    }
}
