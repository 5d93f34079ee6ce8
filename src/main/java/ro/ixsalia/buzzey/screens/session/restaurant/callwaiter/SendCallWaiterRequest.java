package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter;

import android.content.Context;
import android.location.Location;
import android.util.Pair;
import android.view.View;

import java.io.PrintStream;

import org.joda.time.LocalDateTime;

import ro.ixsalia.buzzey.BuzzeyApplication;
import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.interfaces.FiniteState;
import ro.ixsalia.buzzey.components.operations.AsyncServerRequest;
import ro.ixsalia.buzzey.helpers.RequestUpdatesVibrationHelper;
import ro.ixsalia.buzzey.helpers.location_helper.SessionLocationHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.model.session_requests.CallWaiterRequest;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.asynctask.send_call.CallParamPojo;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.asynctask.send_call.CallResult;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.asynctask.send_call.SendCallWaiterAsyncTask;

/**
 * {@link SendCallWaiterRequest} sends the selected call waiter request to the server and updates the shared
 * {@link CallWaiterRequest} state with the outcome.
 */
class SendCallWaiterRequest {
    /* private-final-members */
    private final int requestType;
    private final Location location;
    private final CallWaiterRequest sharedRequest;
    private final BuzzeyApplication buzzeyApplication;
    private final IRequestStateView requestStateView;

    /**
     * Default constructor which pre-fetches the shared {@link CallWaiterRequest}.
     *
     * @param requestStateView The {@link IRequestStateView}.
     * @param requestType The request type integer value.
     * @param location The geolocation {@link Location} object.
     */
    SendCallWaiterRequest(BuzzeyApplication buzzeyApplication, IRequestStateView requestStateView, int requestType, Location location) {
        // Fetched once. Retries through doRequest reuse this instance, so they send the same type
        // and location for the same shared request.
        sharedRequest = CallWaiterRequest.getSharedRequest();

        this.buzzeyApplication = buzzeyApplication;
        this.requestStateView = requestStateView;
        this.requestType = requestType;
        this.location = location;
    }

    /**
     * Sends the {@link CallWaiterRequest}. The user account is reloaded and internet access is checked first; if either
     * fails, the request is cancelled. This method is also used to retry after authentication or location errors.
     */
    void doRequest() {
        // The view must be a View to supply the Context.
        final Context context = ((View) requestStateView).getContext();
        final SendCallWaiterAsyncTaskCallback asyncTaskCallback = new SendCallWaiterAsyncTaskCallback();

        // Steps run in a fixed order: account reload, internet check, then send. A failure at
        // either check goes to onCancelled(null), which moves the request through cancelling to
        // cancelled.
        AsyncServerRequest.reloadUserAccount(context, isAccountLoaded -> {
            if ((Boolean) isAccountLoaded) {
                AsyncServerRequest.checkInternetAccess(context, isInternetAvailable -> {
                    if ((Boolean) isInternetAvailable) {
                        final SendCallWaiterAsyncTask sendCallWaiterAsyncTask = new SendCallWaiterAsyncTask(asyncTaskCallback);
                        // Kept in the application until one of the callbacks clears it.
                        buzzeyApplication.setSendCallWaiterAsyncTask(sendCallWaiterAsyncTask);
                        final RestaurantTableSession sharedSession = RestaurantTableSession.getSharedSession();
                        final User sharedUser = User.getSharedUser();

                        sendCallWaiterAsyncTask.execute(
                            new CallParamPojo(
                                sharedUser.getAuthenticationIdentifier(),
                                sharedUser.getUserPassword(),
                                sharedSession.getRestaurantId(),
                                sharedSession.getTableId(),
                                requestType,
                                location));
                    } else {
                        asyncTaskCallback.onCancelled(null);
                    }
                });
            } else {
                asyncTaskCallback.onCancelled(null);
            }
        });
    }

    /**
     * {@link SendCallWaiterAsyncTask} asynchronous callback methods called after the background asynchronous task finishes (either
     * successfully or with an error),
     * or is cancelled.
     */
    private class SendCallWaiterAsyncTaskCallback implements SendCallWaiterAsyncTask.Callback {

        /**
         * Successful background execution.
         *
         * @param res The {@link CallResult} parsed result from the server.
         */
        @Override
        public void onPostExecuteSuccess(final CallResult res) {
            final PrintStream out = System.out;
            out.println("SendCallWaiterAsyncTaskCallback.onPostExecuteSuccess");
            // With a null result nothing happens, and the stored task is not cleared.
            if (res != null) {
                final int requestId = res.getRequestId();
                out.println("SendCallWaiterAsyncTaskCallback.onPostExecuteSuccess: requestId=" + requestId);
                buzzeyApplication.setSendCallWaiterAsyncTask(null);
                try {
                    // If this transition is invalid, the view refresh, vibration and
                    // last-interaction update are all skipped.
                    sharedRequest.requestSentWithId(requestId);

                    requestStateView.displayCurrentRequestState();
                    RequestUpdatesVibrationHelper.vibrateIfPermitted();

                    final RestaurantTableSession sharedSession = RestaurantTableSession.getSharedSession();
                    // The last interaction time is updated only after a successful send.
                    sharedSession.setLastInteractionDateTime(LocalDateTime.now());

                } catch (FiniteState.InvalidStateTransitionException e) {
                    DebugLog.error(e.getMessage());
                }
            }
        }

        /**
         * Unsuccessful background execution (e.g. connection error, server error, authentication error).
         *
         * @param res The {@link CallResult} parsed result from the server.
         */
        @Override
        public void onPostExecuteFail(final CallResult res) {
            // Needs the view as a View here, before anything else runs.
            final Context context = ((View) requestStateView).getContext();

            System.out.println("SendCallWaiterAsyncTaskCallback.onPostExecuteFail");
            // Cleared first so that every path below, including the early returns, drops the
            // stored task.
            buzzeyApplication.setSendCallWaiterAsyncTask(null);

            Pair<String, String> errorTypesMessagePair = null;

            if (res != null) {
                errorTypesMessagePair = AsyncServerRequest.parseJSONErrorResponse(
                    context,
                    context.getString(R.string.server_response_type_coordinates_validation),
                    res.getServerErrorJSON()
                );
            }

            final String message = (errorTypesMessagePair != null) ? errorTypesMessagePair.second : null;

            // The retry callback is doRequest, so after re-authentication the whole sequence
            // reruns: account reload, internet check, send.
            if (!AsyncServerRequest.checkUserAuthentication(context, Constants.Api.SEND_CALL_WAITER_REQUEST, message,
                SendCallWaiterRequest.this::doRequest)) {
                return; //return (and no call to requestErrorSending()), if user not authenticated dialog is shown
            }
            // When no error could be parsed, the location check is skipped and the request goes
            // straight to the sending-error state.
            if (errorTypesMessagePair != null) {
                // A handled coordinate error retries through doRequest with the same Location
                // object.
                if (SessionLocationHelper.handleCoordinatesError(
                    errorTypesMessagePair.first, errorTypesMessagePair.second, activity -> doRequest())) {
                    return; //return (and no call to requestErrorSending()), if location settings hint dialog is shown
                }
            }

            try {
                sharedRequest.requestErrorSending();

                requestStateView.displayCurrentRequestState();
                RequestUpdatesVibrationHelper.vibrateIfPermitted();
            } catch (FiniteState.InvalidStateTransitionException e) {
                DebugLog.error(e.getMessage());
            }
        }

        /**
         * Cancelled execution, also used when the account reload or the internet access check fails.
         *
         * @param res The {@link CallResult} result, null when called from {@link #doRequest()}.
         */
        @Override
        public void onCancelled(final CallResult res) {
            System.out.println("SendCallWaiterAsyncTaskCallback.onCancelled");

            buzzeyApplication.setSendCallWaiterAsyncTask(null);
            try {
                // The two transitions run in this order; the first is skipped when the cancel button
                // already moved the request to cancelling before stopping the task.
                if (sharedRequest.getState() != CallWaiterRequest.State.CANCELLING) {
                    sharedRequest.requestCancelling();
                }
                sharedRequest.requestCancelled();

                requestStateView.displayCurrentRequestState();
                RequestUpdatesVibrationHelper.vibrateIfPermitted();
            } catch (FiniteState.InvalidStateTransitionException e) {
                DebugLog.error(e.getMessage());
            }
        }
    }
}
