/*
 * Gates a session screen on the device's location. It gets a fix through LocationHelper, shows a
 * waiting dialog while the server checks the coordinates, and on a coordinates error shows a
 * dialog offering retry or closing the session. All state is static and shared across callers: a
 * weak reference to the attached activity, the two dialogs, the pending request and the time of
 * the last passed validation. attachActivity must be called first, because the callbacks and
 * dialogs look the activity up from that reference and do nothing when it is gone.
 */
package ro.ixsalia.buzzey.helpers.location_helper;

import android.location.Location;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import java.lang.ref.WeakReference;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;
import ro.ixsalia.buzzey.components.interfaces.runnables.TwoParametersRunnable;
import ro.ixsalia.buzzey.components.operations.AsyncServerRequest;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.builders.abstract_builders.ShowableDialogBuilder;
import ro.ixsalia.buzzey.helpers.server_operation_helpers.ClientCoordinatesValidationAPIHelper;
import ro.ixsalia.buzzey.screens.session.activity.SessionBaseActivity;

public abstract class SessionLocationHelper {
    /**
     * Weak so a finished activity is not kept alive; every reader checks the result for null.
     */
    private static WeakReference attachedActivityReference = new WeakReference(null);
    private static AppCompatDialog locationValidationDialog = null;
    private static AppCompatDialog coordinatesErrorDialog = null;
    private static WeakReference validateCoordinatesRequestReference;

    /**
     * Null until the first passed validation, then set each time the server reports no error.
     */
    private static LocalDateTime lastLocationValidationDateTime = null;

    /**
     * Also attaches the activity to LocationHelper, so both helpers work with the same screen.
     */
    public static void attachActivity(AppCompatActivity activity) {
        attachedActivityReference = new WeakReference(activity);
        LocationHelper.attachActivity(activity);
    }

    public static void obtainCurrentLocation(TwoParametersRunnable completion) {
        // While the coordinates error dialog is open, new lookups are dropped until its retry or
        // close button clears the field.
        if (coordinatesErrorDialog != null) {
            return;
        }

        // The second callback closes the session, so the activity handed to it must be a
        // SessionBaseActivity.
        LocationHelper.obtainCurrentLocation(completion, (anyAct) -> {
            SessionLocationHelper.closeSession((AppCompatActivity) anyAct);
        });
    }

    public static void validateCurrentLocation(final OneParameterRunnable completion) {
        // A successful validation is reused for 300 seconds
        if (lastLocationValidationDateTime != null && Seconds.secondsBetween(lastLocationValidationDateTime, LocalDateTime.now()).getSeconds() < 300) {

            // For example, a validation that passed 299 seconds ago is reused and the completion
            // runs at once, while at 300 seconds a new location is fetched and sent again.
            AppCompatActivity activity = (AppCompatActivity) attachedActivityReference.get();
            if (activity == null) {
                return;
            }
            if (completion != null) {
                completion.run(activity);
            }
            return;
        }

        obtainCurrentLocation((anyAct, anyLoc) -> {
            AppCompatActivity activity = (AppCompatActivity) anyAct;
            // Checked again because the error dialog may have opened while the location was being
            // obtained.
            if (coordinatesErrorDialog != null) {
                return;
            }
            Location location = (Location) anyLoc;

            // Drops any earlier waiting dialog so that only one is tracked in the field.
            dismissLocationValidationDialog();

            locationValidationDialog = DialogHelper.showWaitingDialog(activity, R.string.location_validating);

            AsyncServerRequest req = ClientCoordinatesValidationAPIHelper.validateCoordinates(activity,
                    location.getLatitude(), location.getLongitude(), (errorResponse) -> {
                        dismissLocationValidationDialog();

                        // With no error response, or once the request is no longer referenced, the
                        // check counts as passed and its time is stored for the 300 second reuse;
                        // otherwise the error goes to the error dialog.
                        if ((AsyncServerRequest) validateCoordinatesRequestReference.get() == null || errorResponse == null) {
                            lastLocationValidationDateTime = LocalDateTime.now();

                            if (completion != null) {
                                completion.run(activity);
                            }
                        } else {
                            // Retry restarts the whole validation with the same completion, which
                            // fetches a new location.
                            handleCoordinatesError(errorResponse.first, errorResponse.second, (error) -> {
                                validateCurrentLocation(completion);
                            });
                        }
                    });

            // Stored after the request is created; the callback above reads it to tell whether the
            // request is still referenced.
            validateCoordinatesRequestReference = new WeakReference(req);
        });
    }

    /**
     * Returns true only when the error code mentions coordinates or range and an activity is
     * attached; any other error is left for the caller to handle.
     */
    public static boolean handleCoordinatesError(String errorMessage, String errorCode, OneParameterRunnable onRetry) {
        if (errorCode != null && (errorCode.contains("coordinates") || errorCode.contains("not in range"))) {
            AppCompatActivity activity = (AppCompatActivity) attachedActivityReference.get();

            if (activity == null) {
                return false;
            }

            coordinatesErrorDialog = DialogHelper.showRetryableErrorMessageDialog(activity, (retryableErrorMessageDialogBuilder) -> {
                return retryableErrorMessageDialogBuilder.setTitle(R.string.location_error_title)
                        .setMessage(errorMessage)
                        .setCancelButtonTitle(R.string.close_session_dialog_title)
                        .setOnRetry(() -> {
                                    AppCompatActivity act = (AppCompatActivity) attachedActivityReference.get();
                                    if (act == null)
                                        return;

                                    // Dismissed before onRetry runs, because the retry goes
                                    // through obtainCurrentLocation, which returns early while
                                    // this field is set.
                                    dismissCoordinatesErrorDialog();

                                    if (onRetry != null) {
                                        onRetry.run(act);
                                    }
                                }
                        )
                        .setOnCancel(() -> {
                            AppCompatActivity act = (AppCompatActivity) attachedActivityReference.get();
                            if (act == null)
                                return;
                            // Cleared first so the field does not point at a dismissed dialog once
                            // the session is closed.
                            dismissCoordinatesErrorDialog();

                            SessionLocationHelper.closeSession(act);
                        });
            });

            return true;
        }

        return false;
    }

    /**
     * Dismisses the waiting dialog and routes the error dialog through one of its buttons instead
     * of dropping it.
     */
    public static void dismissDialogs() {

        LocationHelper.dismissIfActivityDestroyedOrIfLocationIsUpdating();
        dismissLocationValidationDialog();
        cancelCoordinatesErrorDialog();

    }

    private static void dismissLocationValidationDialog() {
        if (locationValidationDialog != null) {
            locationValidationDialog.dismiss();
            locationValidationDialog = null;
        }
    }

    private static void dismissCoordinatesErrorDialog() {
        if (coordinatesErrorDialog != null) {
            coordinatesErrorDialog.dismiss();
            coordinatesErrorDialog = null;
        }
    }

    private static void cancelCoordinatesErrorDialog() {
        if (coordinatesErrorDialog != null && coordinatesErrorDialog.isShowing()) {
            // Presses a button on the showing dialog instead of dismissing it directly, so that
            // button's own handler runs.
            DialogHelper.tapButton(coordinatesErrorDialog, 1);
        }
    }

    /**
     * Throws ClassCastException if the activity is not a SessionBaseActivity.
     */
    private static void closeSession(AppCompatActivity activity) {
        ((SessionBaseActivity) activity).closeSession();
    }
}
