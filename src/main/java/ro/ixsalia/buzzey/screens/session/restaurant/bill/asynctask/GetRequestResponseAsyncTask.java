/*
 * Polls the server for the answer to the current bill request and maps the reply onto the shared
 * BillStatus state. The task is cancelled before the network step when no request is active. The
 * background step returns a RequestResponse only for a Success array of exactly two entries, and
 * null otherwise. onPostExecute changes the state only when no cancel is under way and the session
 * is started or pending confirmation. It then calls the listener with an empty string in every
 * case.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask;

import android.content.Context;
import android.net.Uri;

import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.ixsalia.buzzey.BuzzeyApplication;
import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.LocalAsyncTask;
import ro.ixsalia.buzzey.helpers.AudioHelper;
import ro.ixsalia.buzzey.helpers.RequestUpdatesVibrationHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.BillStatus;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.BillStatusState;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.RequestResponse;
import ro.ixsalia.buzzey.screens.side_menu.settings.model.Setting;

public class GetRequestResponseAsyncTask extends LocalAsyncTask<Context, Void, RequestResponse> {

    private final ApiResponseListener apiResponseListener;

    public GetRequestResponseAsyncTask(ApiResponseListener apiResponseListener) {
        super();
        this.apiResponseListener = apiResponseListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // A request id of -1 means no request is active; it is set after a successful cancel and
        // after the terminal answers below.
        if (BillStatus.getInstance().getRequestId() == -1) {
            DebugLog.print("pay_bill", "Bill is not created, canceling request.");
            cancel(true);
        }
    }

    @Override
    protected RequestResponse doInBackground(Context... contexts) {
        User user = User.getSharedUser();

        StringBuilder builder = new StringBuilder();

        builder.append("clientEmailOrPhone=").append(Uri.encode(user.getAuthenticationIdentifier()));
        builder.append("&clientPassword=").append(Uri.encode(user.getUserPassword()));
        builder.append("&requestId=").append(BillStatus.getInstance().getRequestId());

        String url = Constants.Api.GET_REQUEST_RESPONSE;
        DebugLog.print("pay_bill", "REQUEST URL " + url);
        // The password is masked so it never reaches the log
        DebugLog.print("pay_bill", "REQUEST PARAMETERS "
                + builder.toString().replaceAll("clientPassword=[^&]*", "clientPassword=***"));

        String body = null;
        try {
            body = HttpRequest.post(url).send(builder.toString()).body();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        if (body == null || body.isEmpty()) {
            DebugLog.error("Response is null");
            return null;
        }

        DebugLog.print("pay_bill", "RESPONSE BODY " + body);

        JSONObject responseObject = null;
        try {
            responseObject = new JSONObject(body);

            if (responseObject.has("Error")) {
                // Error details are dropped, so the caller cannot tell a server error from a
                // network failure.
                return null;
            }

            if (!responseObject.has("Success")) {
                return null;
            }

            JSONArray responseArray = responseObject.getJSONArray("Success");

            // RequestResponse is built only from a two-entry array; any other length counts as a
            // failed check.
            if (responseArray.length() != 2) {
                return null;
            }

            return new RequestResponse(responseArray);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(RequestResponse response) {
        super.onPostExecute(response);

        RestaurantTableSession.State sessionState = RestaurantTableSession.getSharedSession().getState();

        BillStatusState currentState = BillStatus.getInstance().getCurrentState();

        // Read once per poll, so a settings change takes effect on the next answer.
        boolean useRequestAnswerSounds = Setting.isSettingActive(BuzzeyApplication.getAppContext(), Setting.PersistenceKeys.USE_REQUEST_ANSWER_SOUNDS);

        // A reply that arrives while a cancel is pending or done, or after the session has left
        // STARTED or PENDING_CONFIRMATION, does not touch the state.
        if (currentState != BillStatusState.CANCELLING && currentState != BillStatusState.CANCELLED &&
                (sessionState == RestaurantTableSession.State.STARTED || sessionState == RestaurantTableSession.State.PENDING_CONFIRMATION)) {
            // Each branch compares the new state with the current one, so repeated polls with the
            // same answer vibrate and play sound only once. For example, two failed polls in a row
            // give a single ERROR_CHECKING vibration.
            if (response == null) {
                BillStatusState newState = BillStatusState.ERROR_CHECKING;
                if (currentState != newState) {
                    BillStatus.getInstance().setCurrentState(newState);
                    RequestUpdatesVibrationHelper.vibrateIfPermitted();
                }
            } else {
                // Codes map as follows: 1 to APPROVED, 2 to PROCESSING, 3 to COMPLETED, 4 to SEEN,
                // -1 to REJECTED, -2 to FINAL_ERROR_PROCESSING, and any other code to SENT.
                if (response.getCode() == 1) {
                    BillStatusState newState = BillStatusState.APPROVED;
                    if (currentState != newState) {
                        BillStatus.getInstance().setCurrentState(newState);
                        RequestUpdatesVibrationHelper.vibrateIfPermitted();
                        if (useRequestAnswerSounds) {
                            AudioHelper.playSuccessSound();
                        }
                    }
                } else if (response.getCode() == 2) {
                    BillStatusState newState = BillStatusState.PROCESSING;
                    if (currentState != newState) {
                        BillStatus.getInstance().setCurrentState(newState);
                        RequestUpdatesVibrationHelper.vibrateIfPermitted();
                    }
                } else if (response.getCode() == 3) {
                    BillStatusState newState = BillStatusState.COMPLETED;
                    if (currentState != newState) {
                        // Clearing the request id makes the next poll's onPreExecute cancel
                        // itself, so polling ends after this answer.
                        BillStatus.getInstance().setRequestId(-1);
                        BillStatus.getInstance().setCurrentState(newState);
                        RequestUpdatesVibrationHelper.vibrateIfPermitted();
                        if (useRequestAnswerSounds) {
                            AudioHelper.playSuccessSound();
                        }

                        ((BuzzeyApplication) BuzzeyApplication.getAppContext()).setShouldShowPayBillTabBadge(true);
                    }
                } else if (response.getCode() == 4) {
                    BillStatusState newState = BillStatusState.SEEN;
                    if (currentState != newState) {
                        BillStatus.getInstance().setRequestId(-1);
                        BillStatus.getInstance().setCurrentState(newState);
                        RequestUpdatesVibrationHelper.vibrateIfPermitted();
                        if (useRequestAnswerSounds) {
                            AudioHelper.playSuccessSound();
                        }

                        ((BuzzeyApplication) BuzzeyApplication.getAppContext()).setShouldShowPayBillTabBadge(true);
                    }
                } else if (response.getCode() == -1) {
                    BillStatusState newState = BillStatusState.REJECTED;
                    if (currentState != newState) {
                        BillStatus.getInstance().setRequestId(-1);
                        BillStatus.getInstance().setCurrentState(newState);
                        RequestUpdatesVibrationHelper.vibrateIfPermitted();
                        if (useRequestAnswerSounds) {
                            AudioHelper.playFailureSound();
                        }
                    }
                } else if (response.getCode() == -2) {
                    BillStatusState newState = BillStatusState.FINAL_ERROR_PROCESSING;
                    if (currentState != newState) {
                        BillStatus.getInstance().setRequestId(-1);
                        // The error text is stored before the state changes, so it is already in
                        // place when the state switches to FINAL_ERROR_PROCESSING.
                        BillStatus.getInstance().setProcessingErrorText(response.getText());
                        BillStatus.getInstance().setCurrentState(newState);
                        RequestUpdatesVibrationHelper.vibrateIfPermitted();
                        if (useRequestAnswerSounds) {
                            AudioHelper.playFailureSound();
                        }
                    }
                } else {
                    // The fallback neither vibrates nor plays a sound, and it keeps the request id
                    // so polling continues.
                    BillStatusState newState = BillStatusState.SENT;
                    if (currentState != newState) {
                        BillStatus.getInstance().setCurrentState(newState);
                    }
                }
            }
        }

        // Called on every path, including null responses and skipped updates, so the caller is
        // notified after every poll.
        apiResponseListener.onSuccess("");
    }
}
