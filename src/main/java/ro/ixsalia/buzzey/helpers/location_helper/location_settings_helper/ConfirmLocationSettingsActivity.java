/*
 * Hosts the Play services location settings check for a LocationRequest passed in the intent, and
 * lets the user turn on the needed settings through the system resolution dialog. onCreate starts
 * the check once. Success, a declined resolution and an error that cannot be resolved all lead to
 * respondToLocationSettingsConfirmation. That method detaches the helper's activity and finishes
 * this screen. It then polls on the main thread until another activity attaches to
 * LocationSettingsHelper and hands it the result, so the completion runs with a live activity.
 */
package ro.ixsalia.buzzey.helpers.location_helper.location_settings_helper;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.helpers.NavigationHelper;

public class ConfirmLocationSettingsActivity extends AppCompatActivity {
    /**
     * Extra keys are built from the class name, so they do not clash with other extras in the
     * intent.
     */
    private static final String STARTED_REQUEST = ConfirmLocationSettingsActivity.class + ".STARTED_REQUEST";
    private static final String EXTRA_LOCATION_REQUEST = ConfirmLocationSettingsActivity.class + ".LOCATION_REQUEST";
    /**
     * Request code matched in onActivityResult to pick out the resolution dialog's result.
     */
    private static final int REQUEST_CHECK_SETTINGS = 9793;

    public static void show(AppCompatActivity activity, LocationRequest locationRequest) {
        NavigationHelper.navigateToActivity(activity,
                (intent) -> {
                    // LocationRequest is Parcelable, so it travels in the intent and is read back
                    // in requestLocationSettingsConfirmation.
                    intent.putExtra(EXTRA_LOCATION_REQUEST, locationRequest);

                    // If this screen is already in the task, the activities above it are cleared.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                },
                ConfirmLocationSettingsActivity.class, R.anim.empty);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts the check only on a fresh launch. After recreation the saved flag shows that a
        // check or resolution dialog is already under way, and starting again would ask the user a
        // second time.
        if (savedInstanceState == null || !savedInstanceState.getBoolean(STARTED_REQUEST, false)) {
            requestLocationSettingsConfirmation();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Marks the request as started, so a recreated instance waits for onActivityResult instead
        // of asking again.
        savedInstanceState.putBoolean(STARTED_REQUEST, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CHECK_SETTINGS) {
            // RESULT_OK means the user accepted the change; any other result code counts as
            // declined.
            respondToLocationSettingsConfirmation(resultCode == Activity.RESULT_OK);
        }
    }

    private void requestLocationSettingsConfirmation() {
        Intent activityIntent = this.getIntent();
        if (activityIntent == null) {
            DebugLog.error("Request Location Settings Confirmation Error - No activity intent");
            respondToLocationSettingsConfirmation(false);
            return;
        }

        LocationRequest locationRequest;

        // API 33 added the typed getParcelableExtra; older versions use the untyped overload.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            locationRequest = activityIntent.getParcelableExtra(EXTRA_LOCATION_REQUEST, LocationRequest.class);
        else
            locationRequest = activityIntent.getParcelableExtra(EXTRA_LOCATION_REQUEST);

        if (locationRequest == null) {
            DebugLog.error("Request Location Settings Confirmation Error - No location request");
            respondToLocationSettingsConfirmation(false);
            return;
        }

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this)
                .checkLocationSettings(builder.build());

        // Listeners are bound to this activity, so the Tasks API removes them when it stops.
        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                respondToLocationSettingsConfirmation(true);
            }
        });

        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                // Only a resolvable failure can be fixed by the user; the system dialog's outcome
                // comes back through onActivityResult with REQUEST_CHECK_SETTINGS.
                if (exception instanceof ResolvableApiException) {
                    try {
                        ResolvableApiException e = (ResolvableApiException) exception;
                        e.startResolutionForResult(ConfirmLocationSettingsActivity.this, REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException sendEx) {
                        respondToLocationSettingsConfirmation(false);
                    }
                } else {
                    respondToLocationSettingsConfirmation(false);
                }
            }
        });

    }

    private void respondToLocationSettingsConfirmation(boolean confirm) {
        // Detaching first makes the poll below wait for a newly attached activity instead of using
        // this finishing one.
        LocationSettingsHelper.attachActivity(null);
        this.finish();

        this.waitForAttachedActivity(confirm);
    }

    // Polls until an activity is attached again, then delivers the result
    private void waitForAttachedActivity(boolean confirm) {
        // Checks every 100 ms on the main thread and keeps posting for as long as no activity is
        // attached.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (LocationSettingsHelper.hasActivityAttached())
                LocationSettingsHelper.respondedToLocationSettingsConfirmation(confirm);
            else
                this.waitForAttachedActivity(confirm);
        }, 100);
    }
}
