/*
 * Applies the app language to the context's resources and default locale, keeps the stored setting
 * in step, and restarts the app at onboarding when the language differs from the one the
 * configuration had. On Android 13 and later the per-app locale set through AppCompatDelegate
 * takes precedence over the stored setting. The restart waits on the main thread until Segue
 * reports that navigation is allowed.
 */
package ro.ixsalia.buzzey.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import java.util.Locale;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.operations.Segue;
import ro.ixsalia.buzzey.screens.onboarding.activity.OnboardingActivity;
import ro.ixsalia.buzzey.screens.side_menu.settings.model.LanguageSetting;

public abstract class LanguageHelper {

    public static void applyCurrentLanguageToApp(Context context) {
        String currentCode = getCurrentAppLanguageCode(context);

        // The locale is built from the language code alone, with no country.
        Locale locale = new Locale(currentCode);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();

        // Read before setLocale below overwrites it, so the change can be detected afterwards.
        String oldConfigurationLanguage = getConfigurationLanguageCode(configuration);

        configuration.setLocale(locale);

        // Stores the code that was applied, which may have come from the per-app locale.
        LanguageSetting.setSettingValue(context, currentCode);

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        // For example, a configuration in "en" with current code "ro" triggers a restart, while
        // matching codes do not.
        if (!currentCode.equals(oldConfigurationLanguage)) {
            prepareToRestartOnboardingActivity(context);
        }
    }

    /**
     * The argument is passed to forLanguageTags, which takes one or more comma-separated language
     * tags.
     */
    public static void setCurrentAppSystemLanguage(String languageCodes) {
        LocaleListCompat appLocale = LocaleListCompat.forLanguageTags(languageCodes);
        AppCompatDelegate.setApplicationLocales(appLocale);
    }

    public static String getConfigurationLanguageCode(Configuration configuration) {
        Locale locale = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = configuration.getLocales();
            // Only the first locale of the list counts; an empty list yields no locale.
            locale = localeList.isEmpty() ? null : localeList.get(0);
        } else {
            locale = configuration.locale;
        }

        // An empty string is returned when no locale is set, so it never equals a real code.
        return locale == null ? "" : locale.getLanguage();
    }

    //region Private methods
    private static String getCurrentAppLanguageCode(Context context) {
        String appLanguage = LanguageSetting.getSettingValue(context);

        // Below Android 13 the stored setting is the only source.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return appLanguage;
        }

        LocaleListCompat appLocales = AppCompatDelegate.getApplicationLocales();
        Locale locale = appLocales.isEmpty() ? null : appLocales.get(0);

        // Falls back to the stored setting when no per-app locale is set.
        return locale == null ? appLanguage : locale.getLanguage();
    }

    private static void prepareToRestartOnboardingActivity(Context context) {
        if (context instanceof AppCompatActivity) {
            // From an activity, it first navigates to the restaurant tab and restarts only in that
            // navigation's callback.
            NavigationHelper.navigateToRestaurantTab((AppCompatActivity) context, 0, response -> restartOnboardingActivity(context));
        } else {
            restartOnboardingActivity(context);
        }
    }

    private static void restartOnboardingActivity(Context context) {
        // Runs on the main looper after 100 ms and calls itself again each time Segue refuses,
        // with no limit on retries.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (Segue.getSharedSegue().canPerformSegue()) {
                NavigationHelper.navigateToActivity(context, intent -> {
                    intent.setAction(Intent.ACTION_MAIN);
                    // NEW_TASK with CLEAR_TASK makes onboarding the only activity in a fresh task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }, OnboardingActivity.class, R.anim.empty);
            } else {
                restartOnboardingActivity(context);
            }
        }, 100);
    }
    //endregion
}
