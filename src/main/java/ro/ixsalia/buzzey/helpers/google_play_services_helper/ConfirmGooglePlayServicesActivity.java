/*
 * Short-lived activity that checks whether Google Play Services is available. If the problem is
 * one the user can resolve, it shows the library's error dialog. Whatever the outcome, it detaches
 * the helper's activity, finishes itself and then polls on the main thread every 100 ms until some
 * activity attaches to GooglePlayServicesHelper, which then receives the result. A saved-state
 * flag stops a recreated instance from starting the check a second time. The request code ties the
 * error dialog's resolution back to onActivityResult.
 */
package ro.ixsalia.buzzey.helpers.google_play_services_helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.NavigationHelper;

public class ConfirmGooglePlayServicesActivity extends AppCompatActivity {

    /**
     * Saved-state key derived from the class's string form, so it cannot clash with keys other
     * classes store in the same bundle.
     */
    private static final String STARTED_REQUEST = String.valueOf(ConfirmGooglePlayServicesActivity.class) + ".STARTED_REQUEST";
    /**
     * The value only has to match between showErrorDialogFragment and onActivityResult.
     */
    private static final int GOOGLE_PLAY_SERVICES_REQUEST_CODE = 9520;

    public static void show(final AppCompatActivity activity) {
        // Sets FLAG_ACTIVITY_CLEAR_TOP through the callback, so an instance of this activity
        // already in the task has the activities above it cleared instead of a second copy being
        // stacked. Uses R.anim.empty as the animation argument.
        NavigationHelper.navigateToActivity(activity, t -> t.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), ConfirmGooglePlayServicesActivity.class, R.anim.empty);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check starts only on a fresh launch. After recreation the flag saved below is true,
        // so the dialog or result already in progress is not requested again.
        if (
            (savedInstanceState == null) ||
                (!savedInstanceState.getBoolean(ConfirmGooglePlayServicesActivity.STARTED_REQUEST, false))
        ) {
            this.requestGooglePlayServicesConfirmation();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written unconditionally, so any later recreation of this instance skips the request.
        outState.putBoolean(ConfirmGooglePlayServicesActivity.STARTED_REQUEST, true);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ConfirmGooglePlayServicesActivity.GOOGLE_PLAY_SERVICES_REQUEST_CODE) {
            // Only RESULT_OK counts as confirmed. Every other result code, including cancellation,
            // reports false.
            this.respondToGooglePlayServicesConfirmation(resultCode == Activity.RESULT_OK);
        }
    }

    private void requestGooglePlayServicesConfirmation() {
        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        final int status = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (status == ConnectionResult.SUCCESS) {
            this.respondToGooglePlayServicesConfirmation(true);
        } else if (googleApiAvailability.isUserResolvableError(status)) {
            // If the user cancels the dialog, the listener reports false. A completed resolution
            // instead comes back through onActivityResult with the request code.
            googleApiAvailability.showErrorDialogFragment(this, status, ConfirmGooglePlayServicesActivity.GOOGLE_PLAY_SERVICES_REQUEST_CODE, dialog -> this.respondToGooglePlayServicesConfirmation(false));
        } else {
            this.respondToGooglePlayServicesConfirmation(false);
        }
    }

    private void respondToGooglePlayServicesConfirmation(final boolean hasConfirmedGooglePlayServices) {
        // Clears the weak reference before finishing, so the poll below waits for an activity to
        // attach anew rather than reporting to the one that was attached before.
        GooglePlayServicesHelper.attachActivity(null);
        this.finish();
        // The handler uses the main looper rather than this activity, so the polling keeps running
        // after finish().
        this.waitForAttachedActivity(hasConfirmedGooglePlayServices);
    }

    // Polls until an activity is attached again, then reports the result to it.
    private void waitForAttachedActivity(final boolean hasConfirmedGooglePlayServices) {
        // There is no limit on attempts. Each miss schedules another check 100 ms later, and the
        // lambda keeps this finished instance reachable until an activity attaches.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (GooglePlayServicesHelper.hasActivityAttached()) {
                GooglePlayServicesHelper.respondedToGooglePlayServicesConfirmation(hasConfirmedGooglePlayServices);
            } else {
                this.waitForAttachedActivity(hasConfirmedGooglePlayServices);
            }
        }, 100);
    }

}
