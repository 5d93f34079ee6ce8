/*
 * Vibrates the device through AudioHelper only while the user's setting to vibrate when requests
 * are updated is active, reading that setting with the application context.
 */
package ro.ixsalia.buzzey.helpers;

import android.content.Context;

import ro.ixsalia.buzzey.BuzzeyApplication;
import ro.ixsalia.buzzey.screens.side_menu.settings.model.Setting;

public abstract class RequestUpdatesVibrationHelper {

    public static void vibrateIfPermitted() {
        Context context = BuzzeyApplication.getAppContext();
        if (Setting.isSettingActive(context, Setting.PersistenceKeys.VIBRATE_WHEN_REQUESTS_ARE_UPDATED)) {
            AudioHelper.vibrate(context);
        }
    }
}
