/*
 * Starts or cancels the shared call-waiter request from an activity. Each method builds a callback
 * that acts only when the session tab shows a plain view implementing IRequestStateView rather
 * than a fragment. The callback moves the request to SENDING or CANCELLING, vibrates, redraws the
 * view and then sends the server request. It runs after a location lookup when the restaurant
 * requires location confirmations, otherwise at once with a null location. An invalid state
 * transition is logged and nothing is sent.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter;

import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import ro.ixsalia.buzzey.BuzzeyApplication;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.interfaces.FiniteState;
import ro.ixsalia.buzzey.components.interfaces.runnables.TwoParametersRunnable;
import ro.ixsalia.buzzey.helpers.FragmentHelper;
import ro.ixsalia.buzzey.helpers.RequestUpdatesVibrationHelper;
import ro.ixsalia.buzzey.helpers.location_helper.SessionLocationHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.model.session_requests.CallWaiterRequest;
import ro.ixsalia.buzzey.screens.session.activity.SessionBaseActivity;

public abstract class CallWaiterRequestOperations {
    public static void startCallWaiterRequest(AppCompatActivity activity, int requestType) {
        // The callback casts its first argument to SessionBaseActivity, so the activity passed in
        // must be one.
        TwoParametersRunnable locationRunnable = (activityRef, locationRef) -> {
            SessionBaseActivity sessionBaseActivity = (SessionBaseActivity) activityRef;
            Location location = (Location) locationRef;

            ViewGroup tabContent = (ViewGroup) sessionBaseActivity.findViewById(R.id.tabContent);

            // No fragment in tabContent and a request view as its first child are both required;
            // otherwise the callback does nothing.
            if (FragmentHelper.getCurrentFragment(sessionBaseActivity, R.id.tabContent) == null) {
                View viewToCheck = tabContent.getChildAt(0);
                if (viewToCheck instanceof IRequestStateView) {
                    try {
                        CallWaiterRequest callWaiterRequest = CallWaiterRequest.getSharedRequest();
                        // Throws if the current state cannot move to SENDING, before any
                        // vibration, redraw or network call.
                        callWaiterRequest.requestSending();

                        RequestUpdatesVibrationHelper.vibrateIfPermitted();

                        IRequestStateView requestStateView = (IRequestStateView) viewToCheck;
                        // Redrawing before the network call shows SENDING immediately.
                        requestStateView.displayCurrentRequestState();

                        BuzzeyApplication application = (BuzzeyApplication) sessionBaseActivity.getApplication();
                        // Clears the stored send task on the application before a new
                        // SendCallWaiterRequest starts.
                        application.setSendCallWaiterAsyncTask(null);

                        new SendCallWaiterRequest(application, requestStateView, requestType, location).doRequest();
                    } catch (FiniteState.InvalidStateTransitionException invalidStateEx) {
                        DebugLog.error(invalidStateEx.getMessage());
                    }
                }
            }
        };

        if (RestaurantTableSession.getSharedSession().isRestaurantFeatureActive(RestaurantTableSession.RestaurantFeature.USER_LOCATION_CONFIRMATIONS)) {
            // On this path the helper supplies both activity and location, and the activity
            // argument is not used.
            SessionLocationHelper.obtainCurrentLocation(locationRunnable);
        }
        else if (activity != null) {
            // With location confirmations off and a null activity, nothing runs at all.
            locationRunnable.run(activity, null);
        }
    }

    public static void cancelCallWaiterRequest(AppCompatActivity activity) {
        TwoParametersRunnable runnable = (activityRef, locationRef) -> {
            SessionBaseActivity sessionBaseActivity = (SessionBaseActivity) activityRef;
            Location location = (Location) locationRef;

            ViewGroup tabContent = (ViewGroup) sessionBaseActivity.findViewById(R.id.tabContent);
            if (FragmentHelper.getCurrentFragment(sessionBaseActivity, R.id.tabContent) == null) {
                View viewToCheck = tabContent.getChildAt(0);
                if (viewToCheck instanceof IRequestStateView) {

                    try {
                        CallWaiterRequest callWaiterRequest = CallWaiterRequest.getSharedRequest();
                        // Throws if the request cannot move to CANCELLING, so nothing is redrawn
                        // or sent in that case.
                        callWaiterRequest.requestCancelling();

                        RequestUpdatesVibrationHelper.vibrateIfPermitted();

                        IRequestStateView requestStateView = (IRequestStateView) viewToCheck;
                        requestStateView.displayCurrentRequestState();

                        // The location is null unless location confirmations are enabled.
                        new CancelCallWaiterRequest(requestStateView, location).doRequest();
                    } catch (FiniteState.InvalidStateTransitionException invalidStateEx) {
                        DebugLog.error(invalidStateEx.getMessage());
                    }
                }
            }
        };

        if (RestaurantTableSession.getSharedSession().isRestaurantFeatureActive(RestaurantTableSession.RestaurantFeature.USER_LOCATION_CONFIRMATIONS)) {
            SessionLocationHelper.obtainCurrentLocation(runnable);
        }
        else if (activity != null) {
            runnable.run(activity, null);
        }
    }
}
