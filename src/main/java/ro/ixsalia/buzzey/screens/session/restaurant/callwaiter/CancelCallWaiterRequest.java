/*
 * Sends the cancellation of the shared call-waiter request to the server and records the outcome
 * on that request. Afterwards the request is CANCELLED or ERROR_CANCELLING, and the given view is
 * redrawn after each transition. doRequest first checks internet access; without it, the cancelled
 * path runs directly. On failure the callback can hand control to authentication or
 * coordinates-error handling, which may call doRequest again with the same location.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter;

import android.content.Context;
import android.location.Location;
import android.util.Pair;
import android.view.View;

import org.joda.time.LocalDateTime;

import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.LocalAsyncTask;
import ro.ixsalia.buzzey.components.interfaces.FiniteState;
import ro.ixsalia.buzzey.components.operations.AsyncServerRequest;
import ro.ixsalia.buzzey.helpers.RequestUpdatesVibrationHelper;
import ro.ixsalia.buzzey.helpers.location_helper.SessionLocationHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.model.session_requests.CallWaiterRequest;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.asynctask.cancel.CallParamPojo;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.asynctask.cancel.CallResult;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.asynctask.cancel.CancelWaiterAsyncTask;

class CancelCallWaiterRequest {

    /**
     * Captured when the object is built, so every callback, including retries, acts on that same
     * request object.
     */
    private final CallWaiterRequest sharedRequest = CallWaiterRequest.getSharedRequest();
    private final IRequestStateView requestStateView;
    private final Location location;

    CancelCallWaiterRequest(IRequestStateView requestStateView, Location location) {
        this.requestStateView = requestStateView;
        this.location = location;
    }

    void doRequest() {
        // requestStateView must also be a View, because its context is taken through this cast.
        Context context = ((View) this.requestStateView).getContext();
        CancelWaiterAsyncTaskCallback callback = new CancelWaiterAsyncTaskCallback();

        AsyncServerRequest.checkInternetAccess(context, hasInternetAccess -> {
            if ((Boolean) hasInternetAccess) {
                LocalAsyncTask cancelWaiterAsyncTask = new CancelWaiterAsyncTask(callback);
                User sharedUser = User.getSharedUser();
                // The task sends the user's credentials, the request id and the location, which
                // may be null.
                cancelWaiterAsyncTask.execute(new CallParamPojo[]{new CallParamPojo(
                        sharedUser.getAuthenticationIdentifier(),
                        sharedUser.getUserPassword(),
                        sharedRequest.getId(),
                        location
                )});
            } else {
                // No internet is treated like a cancelled task, so the request moves to
                // ERROR_CANCELLING.
                callback.onCancelled(null);
            }
        });
    }

    private class CancelWaiterAsyncTaskCallback implements CancelWaiterAsyncTask.Callback {
        @Override
        public void onPostExecuteSuccess(CallResult result) {
            System.out.println("CancelWaiterAsyncTaskCallback.onPostExecuteSuccess");
            try {
                // The transition comes before the redraw so the view reads CANCELLED. An invalid
                // transition skips the redraw, the vibration and the interaction time.
                sharedRequest.requestCancelled();
                requestStateView.displayCurrentRequestState();

                RequestUpdatesVibrationHelper.vibrateIfPermitted();

                // Records the successful cancel as the session's latest interaction.
                RestaurantTableSession.getSharedSession().setLastInteractionDateTime(LocalDateTime.now());
            } catch (FiniteState.InvalidStateTransitionException invalidStateEx) {
                DebugLog.error(invalidStateEx.getMessage());
            }
        }

        @Override
        public void onPostExecuteFail(CallResult result) {
            Context context = ((View) requestStateView).getContext();

            System.out.println("CancelWaiterAsyncTaskCallback.onPostExecuteFail");

            // A null result leaves parsedJSON null, so coordinates handling is skipped and only
            // the authentication check decides.
            Pair<String, String> parsedJSON = result != null ? AsyncServerRequest.parseJSONErrorResponse(
                    context,
                    context.getString(R.string.server_response_type_coordinates_validation),
                    result.getServerErrorJSON()
            ) : null;

            // When this returns false, the state stays CANCELLING here; the authentication path is
            // given doRequest as its retry.
            if (AsyncServerRequest.checkUserAuthentication(context, Constants.Api.CANCEL_REQUEST,
                    parsedJSON != null ? parsedJSON.second : null, () -> doRequest())) {

                // If a coordinates error is handled, the helper is given doRequest as a retry and
                // the state is left unchanged. Otherwise the request moves to ERROR_CANCELLING.
                if (parsedJSON == null || !SessionLocationHelper.handleCoordinatesError(parsedJSON.first, parsedJSON.second, (activity -> doRequest()))) {
                    try {
                        sharedRequest.requestErrorCancelling();
                        requestStateView.displayCurrentRequestState();
                        RequestUpdatesVibrationHelper.vibrateIfPermitted();
                    } catch (FiniteState.InvalidStateTransitionException invalidStateEx) {
                        DebugLog.error(invalidStateEx.getMessage());
                    }
                }
            }
        }

        @Override
        public void onCancelled(CallResult result) {
            System.out.println("CancelWaiterAsyncTaskCallback.onCancelled");
            try {
                sharedRequest.requestErrorCancelling();
                requestStateView.displayCurrentRequestState();
                RequestUpdatesVibrationHelper.vibrateIfPermitted();
            } catch (FiniteState.InvalidStateTransitionException invalidStateEx) {
                DebugLog.error(invalidStateEx.getMessage());
            }
        }
    }
}
