/*
 * Sends one pay-bill request, for the whole bill or the user's part of it, and records the outcome
 * in the shared BillStatus singleton. initialize builds a new task and stores it in a static slot
 * so other code can reach it through getInstance and check wasExecuted. execute(Context) keeps a
 * weak reference to the context, which onPostExecute uses for authentication and coordinate error
 * handling. The state goes to SENDING before the request and ends as SENT or ERROR_SENDING; both
 * of those outcomes clear the static slot.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.util.Pair;

import com.github.kevinsawicki.http.HttpRequest;

import java.lang.ref.WeakReference;

import org.joda.time.LocalDateTime;
import org.json.JSONException;
import org.json.JSONObject;

import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.LocalAsyncTask;
import ro.ixsalia.buzzey.components.operations.AsyncServerRequest;
import ro.ixsalia.buzzey.helpers.FormattingHelper;
import ro.ixsalia.buzzey.helpers.RequestUpdatesVibrationHelper;
import ro.ixsalia.buzzey.helpers.location_helper.SessionLocationHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.BillStatus;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.BillStatusState;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.RestaurantFeedbackProcess;

public class PayBillAsyncTask extends LocalAsyncTask<Void, Void, JSONObject> {

    private final boolean mIsWholeBill;
    private final boolean mShouldPayCash;
    private final double mPoints;
    private final double mTipValue;
    private final Location location;

    private WeakReference contextReference;

    /**
     * Most recently initialized task. initialize overwrites it; applyResponse on success,
     * setErrorState and clearInstance set it back to null.
     */
    private static PayBillAsyncTask sharedPayBillAsyncTask = null;

    /**
     * The constructor is private, so this is the only way to create the task, and each call
     * replaces the shared instance even while an earlier one is still pending or running.
     */
    public static PayBillAsyncTask initialize(
            final boolean isWholeBill,
            final boolean shouldPayCash,
            final double points,
            final double tip,
            final Location location
    ) {
        sharedPayBillAsyncTask = new PayBillAsyncTask(
            isWholeBill,
            shouldPayCash,
            points,
            tip,
            location
        );
        return sharedPayBillAsyncTask;
    }

    /**
     * True once execution has started or finished, i.e. the status has left PENDING.
     */
    public boolean wasExecuted() {
        return !getStatus().equals(Status.PENDING);
    }

    /**
     * The context is stored before super.execute() because onPostExecute reads contextReference.
     * Calling the inherited execute() directly would leave it null and make onPostExecute fail on
     * contextReference.get().
     */
    public void execute(Context context) {
        contextReference = new WeakReference(context);
        super.execute();
    }

    private PayBillAsyncTask(
            final boolean isWholeBill,
            final boolean shouldPayCash,
            final double points,
            final double tip,
            final Location location
    ) {
        mIsWholeBill = isWholeBill;
        mShouldPayCash = shouldPayCash;
        mPoints = points;
        mTipValue = tip;
        this.location = location;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the calling thread before the request starts. It resets the feedback process and
        // publishes SENDING so observers of BillStatus can show the request in progress.
        RestaurantFeedbackProcess.resetSharedProcess();
        BillStatus.getInstance().setCurrentState(BillStatusState.SENDING);

        RequestUpdatesVibrationHelper.vibrateIfPermitted();
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        User user = User.getSharedUser();
        RestaurantTableSession session = RestaurantTableSession.getSharedSession();

        StringBuilder data = new StringBuilder();
        data.append("clientEmailOrPhone=");
        data.append(Uri.encode(user.getAuthenticationIdentifier()));
        data.append("&clientPassword=");
        data.append(Uri.encode(user.getUserPassword()));
        data.append("&restaurantId=");
        data.append(session.getRestaurantId());
        data.append("&tableId=");
        data.append(session.getTableId());
        data.append("&requestType=");
        // requestType is 2 for the whole bill and 3 for a partial one; paymentType is 1 for cash
        // and 2 otherwise. Points and tip are appended as Java double text, for example 0.0.
        data.append(mIsWholeBill ? 2 : 3);
        data.append("&paymentType=");
        data.append(mShouldPayCash ? 1 : 2);
        data.append("&paymentPoints=");
        data.append(mPoints);
        data.append("&paymentTip=");
        data.append(mTipValue);
        // Coordinates are sent only when a Location was given, as
        // "&clientCoordinates=<lat>,<lng>". Without it, the parameter is left out entirely.
        if(this.location != null) {
            String latitude = FormattingHelper.getFormattedString(this.location.getLatitude(), 10);
            String longitude = FormattingHelper.getFormattedString(this.location.getLongitude(), 10);
            data.append("&clientCoordinates=");
            data.append(latitude);
            data.append(",");
            data.append(longitude);
        }

        // The endpoint follows mIsWholeBill, and onPostExecute picks the same one again for the
        // authentication check.
        String requestURL = mIsWholeBill ? Constants.Api.SEND_PAY_WHOLE_BILL_REQUEST : Constants.Api.SEND_PAY_PARTIAL_BILL_REQUEST;
        String parameters = data.toString();

        DebugLog.print("pay_bill", "REQUEST URL " + requestURL);

        String responseString;
        try {
            HttpRequest request = HttpRequest.post(requestURL).send(parameters);
            responseString = request.body();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Returns the parsed body as it is; reading "Error" and "Success" is left to applyResponse
        // on the main thread.
        if(responseString != null && !responseString.isEmpty()){
            DebugLog.print("pay_bill", "RESPONSE BODY " + responseString);
            try {
                return new JSONObject(responseString);
            } catch (JSONException e) {
                return null;
            }
        } else
            DebugLog.error("Response is null");

        return null;
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        super.onPostExecute(response);

        // No response at all, from a network failure, an empty body or bad JSON, goes straight to
        // ERROR_SENDING.
        if (response == null) {
            setErrorState();
        } else {
            // If the context has been collected, the authentication and coordinate checks are
            // skipped and the response is applied directly.
            Context context = (Context) contextReference.get();
            if(context != null) {
                try {
                    Pair<String, String> coordinatesErrorResult = AsyncServerRequest.parseJSONErrorResponse(
                        context,
                        context.getString(R.string.server_response_type_coordinates_validation),
                        response
                    );

                    // applyResponse runs only when checkUserAuthentication returns true and
                    // handleCoordinatesError returns false. Each helper is given a callback that
                    // re-initializes the shared task with the same arguments and executes it with
                    // the same context, so a retry replaces this instance.
                    if (
                        AsyncServerRequest.checkUserAuthentication(
                            context,
                            mIsWholeBill ? Constants.Api.SEND_PAY_WHOLE_BILL_REQUEST : Constants.Api.SEND_PAY_PARTIAL_BILL_REQUEST,
                            coordinatesErrorResult.second,
                            () -> initialize(mIsWholeBill, mShouldPayCash, mPoints, mTipValue, location).execute(context)
                        ) && !SessionLocationHelper.handleCoordinatesError(
                            coordinatesErrorResult.first,
                            coordinatesErrorResult.second,
                            (activity) -> initialize(mIsWholeBill, mShouldPayCash, mPoints, mTipValue, location).execute(context)
                        )
                    ) {
                        applyResponse(response);
                    }

                } catch (JSONException e) {
                    setErrorState();
                }
            } else {
                try {
                    applyResponse(response);
                } catch (JSONException e) {
                    setErrorState();
                }
            }
        }

        // The vibration fires again after every outcome, matching the one in onPreExecute.
        RequestUpdatesVibrationHelper.vibrateIfPermitted();
    }

    /**
     * Success requires "Success" without "Error". Its integer becomes the bill request id, the
     * state becomes SENT and the session's last interaction time is updated. A non-integer
     * "Success" throws JSONException, which the callers turn into the error state.
     */
    private void applyResponse(JSONObject response) throws JSONException {
        if (!response.has("Error") && response.has("Success")) {
            BillStatus.getInstance().setRequestId(response.getInt("Success"));
            BillStatus.getInstance().setCurrentState(BillStatusState.SENT);
            RestaurantTableSession.getSharedSession().setLastInteractionDateTime(LocalDateTime.now());
            sharedPayBillAsyncTask = null;
        } else {
            setErrorState();
        }
    }

    /**
     * Marks the send as failed and drops the shared instance, so getInstance returns null until
     * the next initialize.
     */
    private void setErrorState() {
        BillStatus.getInstance().setCurrentState(BillStatusState.ERROR_SENDING);
        sharedPayBillAsyncTask = null;
    }

    public static void clearInstance() {
        sharedPayBillAsyncTask = null;
    }

    public static PayBillAsyncTask getInstance() {
        return sharedPayBillAsyncTask;
    }
}
