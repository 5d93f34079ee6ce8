/*
 * Finds a device location for the attached activity and reports it through caller-supplied
 * callbacks. A cached fix is handed back at once if it is still accurate and recent; otherwise a
 * dialog with a FindLocationView opens while permission, Google Play services and location
 * settings are checked in turn. Each check outcome that reaches its callback sets the view's state
 * and then starts fused location updates, whose callback updates the view, restarts the session
 * when location becomes unavailable, or delivers the best fix after a two-second pause. A non-null
 * locationFound marks a session as running, and dismiss ends it by stopping updates, closing the
 * dialog and clearing that callback.
 */
package ro.ixsalia.buzzey.helpers.location_helper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Granularity;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;
import ro.ixsalia.buzzey.components.interfaces.runnables.TwoParametersRunnable;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.builders.MessageDialogBuilder;
import ro.ixsalia.buzzey.helpers.google_play_services_helper.GooglePlayServicesHelper;
import ro.ixsalia.buzzey.helpers.location_helper.location_settings_helper.LocationSettingsHelper;
import ro.ixsalia.buzzey.helpers.permissions_helper.PermissionsHelper;
import ro.ixsalia.buzzey.views.FindLocationView;

/**
 * Runs one location session at a time through static state. The activity and view are held weakly,
 * the client strongly while updates run, and callbacks that need the activity return without effect
 * once it is collected.
 */
public abstract class LocationHelper {
    private static WeakReference attachedActivityReference = new WeakReference(null);
    private static WeakReference findLocationViewWeakReference = new WeakReference(null);
    private static FusedLocationProviderClient activeFusedLocationProviderClient;

    /**
     * Whether location settings were confirmed; only then does a loss of availability restart the
     * session.
     */
    private static boolean locationSettingsConfirmed;

    private static AppCompatDialog locationPendingDialog;

    /**
     * Set when a session starts and cleared by dismiss; its presence is what marks a session as
     * running.
     */
    private static TwoParametersRunnable locationFound;
    /**
     * Not cleared by dismiss, so it still holds the last session's callback afterwards.
     */
    private static OneParameterRunnable sessionClosed;

    private static LocationRequest locationRequest;
    private static LocationCallback locationCallback;

    /**
     * Last fix delivered by the updates; reused by later calls while isLocationAcceptable still
     * holds for it.
     */
    private static Location currentLocation;

    /**
     * Must be called before obtainCurrentLocation, which does nothing while no activity is
     * attached; the same activity is passed to the permission, Play services and settings helpers.
     */
    public static void attachActivity(AppCompatActivity activity) {
        LocationHelper.attachedActivityReference = new WeakReference(activity);

        PermissionsHelper.attachActivity(activity);
        GooglePlayServicesHelper.attachActivity(activity);
        LocationSettingsHelper.attachActivity(activity);
    }

    public static void obtainCurrentLocation(TwoParametersRunnable locationFound,
                                             OneParameterRunnable sessionClosed) {
        // A second request while a session runs is ignored, and its callbacks are not stored.
        if (isObtainingCurrentLocation())
            return;

        AppCompatActivity activity = (AppCompatActivity) attachedActivityReference.get();

        if (activity == null)
            return;

        locationSettingsConfirmed = false;

        LocationHelper.locationFound = locationFound;
        LocationHelper.sessionClosed = sessionClosed;

        // The callback runs before dismiss, so locationFound is still set during it and a nested
        // obtainCurrentLocation from there returns at once.
        if (isLocationAcceptable(currentLocation)) {
            locationFound.run(activity, currentLocation);

            dismiss();

            return;
        }

        showLocationPendingDialog(activity);

        // Failed checks do not end the session here: the view shows the reason and updates start
        // anyway, so the dialog stays open.
        checkLocationPermission(activity, (activityObject, permissionGrantedObject) -> {
            AppCompatActivity permissionActivity = (AppCompatActivity) activityObject;
            Boolean permissionGranted = (Boolean) permissionGrantedObject;

            if (permissionGranted)
                GooglePlayServicesHelper.confirmGooglePlayServices((googlePlayServicesActivity, googlePlayServicesAvailable) -> {
                    if (googlePlayServicesAvailable) {
                        locationRequest = createLocationRequest();

                        LocationSettingsHelper.confirmLocationSettings(locationRequest, (activityObject2, locationSettingsConfirmedObject) -> {
                            AppCompatActivity locationSettingsActivity = (AppCompatActivity) activityObject2;

                            locationSettingsConfirmed = (Boolean) locationSettingsConfirmedObject;

                            showLocationInterface(locationSettingsConfirmed ?
                                    LocationInterface.FINDING_LOCATION :
                                    LocationInterface.LOCATION_SERVICES_NOT_AVAILABLE);

                            startUpdatingLocation(locationSettingsActivity);
                        });
                    } else {
                        showLocationInterface(LocationInterface.GOOGLE_PLAY_SERVICES_NOT_AVAILABLE);

                        startUpdatingLocation(googlePlayServicesActivity);
                    }
                });
            else {
                showLocationInterface(LocationInterface.PERMISSION_DENIED);

                startUpdatingLocation(permissionActivity);
            }
        });
    }

    /**
     * Updates count as running while the client is set; stopUpdatingLocation clears it.
     */
    public static void dismissIfActivityDestroyedOrIfLocationIsUpdating() {
        AppCompatActivity activity = (AppCompatActivity) attachedActivityReference.get();

        // Does not call sessionClosed; when the activity reference has been collected only the
        // running-updates test applies.
        if ((activity != null && activity.isDestroyed()) ||
                activeFusedLocationProviderClient != null)
            dismiss();
    }

    /**
     * Accepts a fix whose reported accuracy is above 0 and at most 100 meters and whose timestamp
     * is less than 180 seconds from now in either direction; e.g. 35 m taken 90 s ago passes,
     * while 0 m or 200 s does not.
     */
    private static boolean isLocationAcceptable(Location location) {
        if (location != null) {
            float accuracy = location.getAccuracy();

            if (accuracy > 0 && accuracy <= 100) {
                LocalDateTime dateTime = new LocalDateTime();
                LocalDateTime locationDateTime = new LocalDateTime(location.getTime());

                int seconds = Math.abs(Seconds.secondsBetween(dateTime, locationDateTime).getSeconds());

                if (seconds < 180)
                    return true;
            }
        }

        return false;
    }

    private static void showLocationPendingDialog(AppCompatActivity activity) {
        // Closes any previous dialog first so only one is tracked at a time.
        dismissLocationPendingDialog();

        FindLocationView findLocationView = new FindLocationView(activity);

        findLocationView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DisplayHelper.dpToPx(activity, 240)));

        // Held weakly so only the dialog keeps the view alive; showLocationInterface becomes a
        // no-op after it is gone.
        findLocationViewWeakReference = new WeakReference(findLocationView);

        // Built with setDialogCancellable(false); its close button ends the session and then
        // reports it through sessionClosed.
        locationPendingDialog = DialogHelper.showMessageDialog(activity, (MessageDialogBuilder builder) ->
                builder
                        .setTitle(null)
                        .setMessage(null)
                        .setDialogCustomSubview(findLocationView)
                        .setDialogCancellable(false)
                        .setDialogButtonOptions(new DialogHelper.DialogButtonOptionBuilder()
                                .setTitle(R.string.close_session_dialog_button)
                                .setButtonAction(() -> {
                                    AppCompatActivity attachedActivity = (AppCompatActivity) attachedActivityReference.get();

                                    if (attachedActivity == null)
                                        return;

                                    dismiss();

                                    if (sessionClosed != null)
                                        sessionClosed.run(attachedActivity);
                                })
                                .build()));
    }

    private static void checkLocationPermission(Context context,
                                                TwoParametersRunnable permissionResponse) {
        PermissionsHelper.requestPermissions(List.of(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                context.getString(R.string.location_permission),
                context.getString(R.string.location_permission_reason),
                (activity, responseMap, response) -> {
                    // A null result map or a permission that must be enabled from system settings
                    // ends the session without invoking permissionResponse or sessionClosed.
                    if (responseMap == null ||
                            response == PermissionsHelper.PermissionResponse.TO_ENABLE_IN_SETTINGS) {
                        dismiss();

                        return;
                    }

                    // Coarse-only grants and denials of fine location ask again with the same
                    // callback; only a fine-location answer other than DENIED reaches
                    // permissionResponse, with true only for an overall GRANTED response.
                    if (!responseMap.containsKey(Manifest.permission.ACCESS_FINE_LOCATION) ||
                            responseMap.get(Manifest.permission.ACCESS_FINE_LOCATION) == PermissionsHelper.PermissionResponse.DENIED)
                        checkLocationPermission(context, permissionResponse);
                    else
                        permissionResponse.run(activity, response == PermissionsHelper.PermissionResponse.GRANTED);
                });
    }

    private static LocationRequest createLocationRequest() {
        // High-accuracy updates every 1000 ms at fine granularity, with no wait for an accurate
        // first fix.
        return new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 1000)
                .setWaitForAccurateLocation(false)
                .setGranularity(Granularity.GRANULARITY_FINE)
                .build();
    }

    /**
     * Called after each check outcome, denied permission included, so the lint check is suppressed
     * and a SecurityException is turned into the permission-denied view.
     */
    @SuppressLint("MissingPermission")
    private static void startUpdatingLocation(Context context) {
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);

        // Stored before requesting so stopUpdatingLocation and
        // dismissIfActivityDestroyedOrIfLocationIsUpdating can see running updates.
        activeFusedLocationProviderClient = fusedLocationProviderClient;

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationAvailability(@NonNull LocationAvailability locationAvailability) {
                if (locationAvailability.isLocationAvailable()) {
                    showLocationInterface(LocationInterface.FINDING_LOCATION);
                } else if (locationSettingsConfirmed) {
                    showLocationInterface(LocationInterface.LOCATION_UNKNOWN);

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        // Callbacks are captured before dismiss clears locationFound; if the
                        // session was already dismissed during the delay, locationFound is null
                        // and no restart happens.
                        TwoParametersRunnable finalLocationFound = locationFound;
                        OneParameterRunnable finalSessionClosed = sessionClosed;

                        dismiss();

                        if (finalLocationFound != null && finalSessionClosed != null)
                            obtainCurrentLocation(finalLocationFound, finalSessionClosed);
                    }, 2000);
                }
            }

            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                // Picks the most accurate acceptable fix in the batch, breaking accuracy ties by
                // the newer timestamp.
                Location acceptableLocation = null;

                for (Location location : locationResult.getLocations()) {
                    float acceptableAccuracy = acceptableLocation != null ?
                            acceptableLocation.getAccuracy() : 100;
                    float accuracy = location.getAccuracy();

                    if (isLocationAcceptable(location)
                            && accuracy <= acceptableAccuracy) {
                        if (accuracy < acceptableAccuracy)
                            acceptableLocation = location;
                        else {
                            LocalDateTime dateTime = new LocalDateTime();
                            // The 180-second default lets a first candidate of exactly 100 m be
                            // taken, since any acceptable fix is under 180 s old. E.g. fixes of 40
                            // m at 10 s, then 40 m at 5 s, then 60 m: the first is picked, the
                            // second replaces it on the tie, the third is skipped.
                            int acceptableSeconds = (acceptableLocation != null) ?
                                    Math.abs(Seconds.secondsBetween(dateTime, new LocalDateTime(acceptableLocation.getTime())).getSeconds()) :
                                    180;
                            int seconds = Math.abs(Seconds.secondsBetween(dateTime, new LocalDateTime(location.getTime())).getSeconds());

                            if (seconds < acceptableSeconds)
                                acceptableLocation = location;
                        }
                    }
                }

                if (acceptableLocation != null) {
                    showLocationInterface(LocationInterface.LOCATION_FOUND);

                    // Updates stop at once so no further batch reaches this callback during the
                    // delay.
                    stopUpdatingLocation();

                    // Disables the close button at index 0 so the session cannot be closed during
                    // the two-second confirmation.
                    if (locationPendingDialog != null)
                        DialogHelper.toggleButton(locationPendingDialog, 0, false);

                    final Location finalLocation = acceptableLocation;

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        AppCompatActivity activity = (AppCompatActivity) attachedActivityReference.get();

                        if (activity == null)
                            return;

                        // Captured because dismiss sets locationFound to null.
                        TwoParametersRunnable finalLocationFound = locationFound;

                        dismiss();

                        // Cached so a later obtainCurrentLocation within its freshness window
                        // returns it without starting updates.
                        currentLocation = finalLocation;

                        if (finalLocationFound != null)
                            finalLocationFound.run(activity, finalLocation);
                    }, 2000);
                }
            }
        };

        try {
            fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        } catch (SecurityException exception) {
            showLocationInterface(LocationInterface.PERMISSION_DENIED);
        }
    }

    private static void showLocationInterface(LocationInterface locationInterface) {
        FindLocationView findLocationView = (FindLocationView) findLocationViewWeakReference.get();

        if (findLocationView == null)
            return;

        switch (locationInterface) {
            case FINDING_LOCATION:
                findLocationView.showFindingLocationInterface();
                break;
            case PERMISSION_DENIED:
                findLocationView.showPermissionDeniedInterface();
                break;
            case GOOGLE_PLAY_SERVICES_NOT_AVAILABLE:
                findLocationView.showGooglePlayServicesNotAvailableInterface();
                break;
            case LOCATION_SERVICES_NOT_AVAILABLE:
                findLocationView.showLocationServicesNotAvailableInterface();
                break;
            case LOCATION_UNKNOWN:
                findLocationView.showLocationUnknownInterface();
                break;
            case LOCATION_FOUND:
                findLocationView.showLocationFoundInterface();
                break;
        }
    }

    private static void dismissLocationPendingDialog() {
        // Resets the view to the unknown state before the dialog goes, if the view is still alive.
        showLocationInterface(LocationInterface.LOCATION_UNKNOWN);

        if (locationPendingDialog != null) {
            locationPendingDialog.dismiss();

            locationPendingDialog = null;
        }
    }

    private static void stopUpdatingLocation() {
        FusedLocationProviderClient fusedLocationProviderClient = activeFusedLocationProviderClient;

        if (fusedLocationProviderClient == null || locationCallback == null)
            return;

        fusedLocationProviderClient.removeLocationUpdates(locationCallback);

        // Both references are cleared so a repeated call does nothing and running updates read as
        // stopped.
        locationCallback = null;

        activeFusedLocationProviderClient = null;
    }

    /**
     * Updates stop before the dialog closes, and clearing locationFound last ends the session for
     * isObtainingCurrentLocation.
     */
    private static void dismiss() {
        stopUpdatingLocation();
        dismissLocationPendingDialog();

        locationFound = null;
    }

    public static boolean isObtainingCurrentLocation() {
        return locationFound != null;
    }

    /**
     * Each value maps to one FindLocationView method in showLocationInterface.
     */
    private enum LocationInterface {
        FINDING_LOCATION, PERMISSION_DENIED, GOOGLE_PLAY_SERVICES_NOT_AVAILABLE, LOCATION_SERVICES_NOT_AVAILABLE, LOCATION_UNKNOWN, LOCATION_FOUND
    }
}
