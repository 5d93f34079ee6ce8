package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter;

import android.util.Pair;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import ro.ixsalia.buzzey.BuzzeyApplication;
import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.interfaces.FiniteState;
import ro.ixsalia.buzzey.components.operations.AsyncServerRequest;
import ro.ixsalia.buzzey.helpers.AudioHelper;
import ro.ixsalia.buzzey.helpers.RequestUpdatesVibrationHelper;
import ro.ixsalia.buzzey.model.session_requests.CallWaiterRequest;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.asynctask.get_response.CallParamPojo;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.asynctask.get_response.CallResult;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.asynctask.get_response.GetResponseWaiterAsyncTask;
import ro.ixsalia.buzzey.screens.side_menu.settings.model.Setting;

/**
 * {@link GetRequestResponse} asks the server once for the waiter's response to the shared {@link CallWaiterRequest}.
 * A non-zero response code marks the request as seen, with the code as the promised time in minutes, and the given
 * {@link IRequestStateView} (if any) is refreshed. {@link PeriodicalServerReader} runs this check repeatedly.
 */
public class GetRequestResponse {
    /* private-final-members */
    private final IRequestStateView requestStateView;
    private final CallWaiterRequest sharedRequest;

    /**
     * Default constructor which pre-fetches the shared {@link CallWaiterRequest}.
     *
     * @param requestStateView The {@link IRequestStateView}, may be null.
     */
    public GetRequestResponse(IRequestStateView requestStateView) {
        // The shared request is read once per instance. PeriodicalServerReader builds a new
        // instance every tick, so each check sees the current shared request.
        sharedRequest = CallWaiterRequest.getSharedRequest();

        this.requestStateView = requestStateView;
    }

    /**
     * Asks the server for the response to the shared request.
     * Asynchronous AsyncTask data request and callback in {@link GetResponseWaiterAsyncTaskCallback}.
     */
    public void doRequest() {
        final User sharedUser = User.getSharedUser();
        final GetResponseWaiterAsyncTask getResponseWaiterAsyncTask = new GetResponseWaiterAsyncTask(
            new GetResponseWaiterAsyncTaskCallback());
        getResponseWaiterAsyncTask.execute(
            new CallParamPojo(
                sharedUser.getAuthenticationIdentifier(),
                sharedUser.getUserPassword(),
                sharedRequest.getId()));
    }

    /**
     * {@link GetResponseWaiterAsyncTask} asynchronous callback methods called after the background asynchronous task finishes (either successfully or with
     * an error),
     * or is cancelled.
     */
    private class GetResponseWaiterAsyncTaskCallback implements GetResponseWaiterAsyncTask.Callback {

        /**
         * Successful background execution.
         *
         * @param res The {@link CallResult} parsed result from the server.
         */
        @Override
        public void onPostExecuteSuccess(final CallResult res) {
            if (res != null) {
                final Integer responseCode = res.getResponseCode();

                // Zero means the waiter has not responded yet. Nothing changes, and the reader
                // asks again on its next tick.
                if (responseCode != 0) {
                    System.out.println("GetResponseWaiterAsyncTaskCallback.onPostExecuteSuccess: responseCode="
                        + responseCode + " => SEEN");
                    try {
                        // Negative codes are clamped, so -5 becomes 0 promised minutes while the
                        // request still counts as seen.
                        final int promisedTime = Math.max(0, responseCode);

                        // If this transition throws InvalidStateTransitionException, the view
                        // refresh, vibration, sound and badge below are all skipped.
                        sharedRequest.requestSeenWithPromisedTime(promisedTime);

                        // The view may be null once the reader's weak reference is gone. The
                        // request state is still updated.
                        if (requestStateView != null) {
                            requestStateView.displayCurrentRequestState();
                        }
                        RequestUpdatesVibrationHelper.vibrateIfPermitted();

                        final BuzzeyApplication application = (BuzzeyApplication) BuzzeyApplication.getAppContext();
                        if (Setting.isSettingActive(BuzzeyApplication.getAppContext(),
                            Setting.PersistenceKeys.USE_REQUEST_ANSWER_SOUNDS)) {
                            AudioHelper.playSuccessSound();
                        }
                        application.setShouldShowCallWaiterTabBadge(true);

                    } catch (FiniteState.InvalidStateTransitionException e) {
                        DebugLog.error(e.getMessage());
                    }
                }
            }
        }

        /**
         * Nothing is done here. The reader issues a fresh request on its next tick.
         */
        @Override
        public void onCancelled(CallResult res) {

        }

        /**
         * Unsuccessful background execution (e.g. connection error, server error, authentication error).
         *
         * @param res The {@link CallResult} parsed result from the server.
         */
        @Override
        public void onPostExecuteFail(CallResult res) {
            System.out.println("GetResponseWaiterAsyncTaskCallback.onPostExecuteFail");
            // Without a view, a failed check has no effect at all and the reader keeps polling.
            if (requestStateView != null) {
                // The view must be a View whose Context is a FragmentActivity.
                final FragmentActivity context = (FragmentActivity) ((View) requestStateView).getContext();
                Pair<String, String> errorTypesMessagePair = null;

                if (res != null) {
                    errorTypesMessagePair = AsyncServerRequest.parseJSONErrorResponse(
                        context,
                        context.getString(R.string.server_response_type_coordinates_validation),
                        res.getServerErrorJSON());
                }

                final String message = errorTypesMessagePair != null ? errorTypesMessagePair.second : null;

                // pause reader receiver
                pausePeriodicalServerReader(context, true);
                // check user authentication
                if (AsyncServerRequest.checkUserAuthentication(context, Constants.Api.GET_REQUEST_RESPONSE, message,
                    () -> pausePeriodicalServerReader(context, false))) {
                    // restart reader receiver
                    pausePeriodicalServerReader(context, false);

                    // This runs only when checkUserAuthentication returns true. Otherwise the
                    // reader stays paused until the passed callback resumes it.
                    try {
                        sharedRequest.requestErrorChecking();

                        // Non-null here because of the enclosing check.
                        requestStateView.displayCurrentRequestState();
                        RequestUpdatesVibrationHelper.vibrateIfPermitted();
                    } catch (FiniteState.InvalidStateTransitionException e) {
                        DebugLog.error(e.getMessage());
                    }
                }
            }
        }

        /**
         * Helper method for either pausing or restarting the application's {@link PeriodicalServerReader}, if there is one.
         *
         * @param activity The FragmentActivity whose application holds the reader.
         * @param shouldPause Whether the periodical server reader should be paused.
         */
        private void pausePeriodicalServerReader(FragmentActivity activity, boolean shouldPause) {
            // The application must be a BuzzeyApplication. If no reader is registered, this does
            // nothing.
            final BuzzeyApplication buzzeyApplication = (BuzzeyApplication) (activity.getApplication());
            final PeriodicalServerReader periodicalServerReader = buzzeyApplication.getPeriodicalServerReader();
            if (periodicalServerReader != null) {
                periodicalServerReader.setIsPaused(shouldPause);
            }
        }
    }
}
