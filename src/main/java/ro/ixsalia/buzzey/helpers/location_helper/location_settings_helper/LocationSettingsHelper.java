/*
 * Connects callers to ConfirmLocationSettingsActivity. confirmLocationSettings stores one
 * completion and opens that screen, which later calls respondedToLocationSettingsConfirmation to
 * run the completion with the attached activity and the outcome. Only one completion is held, so a
 * second request before the first answer replaces it.
 */
package ro.ixsalia.buzzey.helpers.location_helper.location_settings_helper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.location.LocationRequest;

import java.lang.ref.WeakReference;

import ro.ixsalia.buzzey.components.interfaces.runnables.TwoParametersRunnable;

public abstract class LocationSettingsHelper {
    /**
     * Pending completion; it receives the activity and a Boolean telling whether the settings were
     * confirmed.
     */
    private static TwoParametersRunnable locationSettingsConfirmationCompleted;
    private static WeakReference attachedActivityReference = new WeakReference(null);


    public static void attachActivity(AppCompatActivity activity) {
        attachedActivityReference = new WeakReference(activity);
    }

    public static boolean hasActivityAttached() {
        return attachedActivityReference.get() != null;
    }

    public static void confirmLocationSettings(LocationRequest locationRequest, TwoParametersRunnable locationSettingsConfirmationCompleted) {
        AppCompatActivity activity = (AppCompatActivity) attachedActivityReference.get();
        // With no attached activity nothing is stored or shown, and the completion never runs.
        if (activity == null)
            return;

        LocationSettingsHelper.locationSettingsConfirmationCompleted = locationSettingsConfirmationCompleted;
        ConfirmLocationSettingsActivity.show(activity, locationRequest);
    }

    /**
     * Package-private, so only code in this package, such as the confirmation screen, can deliver
     * results.
     */
    static void respondedToLocationSettingsConfirmation(boolean confirm) {
        AppCompatActivity activity = (AppCompatActivity) attachedActivityReference.get();
        if (activity == null)
            return;

        // The completion runs at most once and is cleared before it runs, so a new request made
        // from it stays pending. If no activity is attached, it stays pending.
        TwoParametersRunnable completion = LocationSettingsHelper.locationSettingsConfirmationCompleted;
        if (completion != null) {
            LocationSettingsHelper.locationSettingsConfirmationCompleted = null;
            completion.run(activity, confirm);
        }
    }
}
