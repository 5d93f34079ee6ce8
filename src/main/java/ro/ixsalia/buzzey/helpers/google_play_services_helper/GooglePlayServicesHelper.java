/*
 * Static link between the app's activities and ConfirmGooglePlayServicesActivity. An activity
 * registers through attachActivity, and a caller starts a confirmation with a callback. When the
 * confirmation activity reports back, the callback runs at most once with the activity attached at
 * that moment and the result. The activity is held through a weak reference, so registering it
 * does not keep it alive.
 */
package ro.ixsalia.buzzey.helpers.google_play_services_helper;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

import ro.ixsalia.buzzey.components.interfaces.runnables.TwoParametersRunnable;

public abstract class GooglePlayServicesHelper {

    /**
     * Starts out empty, so hasActivityAttached is false until the first attach. Passing null to
     * attachActivity empties it again.
     */
    private static WeakReference<AppCompatActivity> attachedActivityReference = new WeakReference<>(null);

    public static void attachActivity(final AppCompatActivity activity) {
        GooglePlayServicesHelper.attachedActivityReference = new WeakReference<>(activity);
    }

    public static boolean hasActivityAttached() {
        return GooglePlayServicesHelper.attachedActivityReference.get() != null;
    }

    private static TwoParametersRunnable<AppCompatActivity, Boolean> googlePlayServicesConfirmationCompleted;

    /**
     * When no activity is attached, this returns without storing the callback or launching
     * anything.
     */
    public static void confirmGooglePlayServices(final TwoParametersRunnable<AppCompatActivity, Boolean> googlePlayServicesConfirmationCompleted) {
        final AppCompatActivity activity = GooglePlayServicesHelper.attachedActivityReference.get();
        if (activity == null) {
            return;
        }
        // Replaces any callback still pending from an earlier request.
        GooglePlayServicesHelper.googlePlayServicesConfirmationCompleted = googlePlayServicesConfirmationCompleted;
        ConfirmGooglePlayServicesActivity.show(activity);
    }

    /**
     * The callback receives the activity attached at response time, which can differ from the one
     * that started the request. If none is attached, the callback stays stored.
     */
    static void respondedToGooglePlayServicesConfirmation(final boolean hasConfirmedGooglePlayServices) {
        final AppCompatActivity activity = GooglePlayServicesHelper.attachedActivityReference.get();
        if (activity == null) {
            return;
        }
        if (GooglePlayServicesHelper.googlePlayServicesConfirmationCompleted != null) {
            GooglePlayServicesHelper.googlePlayServicesConfirmationCompleted.run(activity, hasConfirmedGooglePlayServices);
            // Cleared after running, so a repeated response does nothing until
            // confirmGooglePlayServices is called again.
            GooglePlayServicesHelper.googlePlayServicesConfirmationCompleted = null;
        }
    }

}
