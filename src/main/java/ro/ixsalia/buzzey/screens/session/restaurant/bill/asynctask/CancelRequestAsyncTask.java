/*
 * Cancels the current bill request on the server and moves the shared BillStatus through
 * CANCELLING to CANCELLED or ERROR_CANCELLING. The request id comes from BillStatus, and the
 * optional location adds client coordinates to the form body. After the reply, an authentication
 * check and a coordinates check run first, and each can restart the same task with the same
 * location. Only when neither applies does the Error or Success key decide the final state. The
 * device vibrates both before and after the request.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.util.Pair;

import androidx.appcompat.app.AppCompatActivity;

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

public class CancelRequestAsyncTask extends LocalAsyncTask<Void, Void, JSONObject> {

    private final Location location;
    /**
     * Held weakly so that a finished screen can be collected while the request is in flight; a
     * cleared reference skips all reply handling.
     */
    private final WeakReference<Context> contextReference;

    public CancelRequestAsyncTask(Context context, Location location) {
        super();
        this.contextReference = new WeakReference<>(context);
        this.location = location;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // State is set before the request is sent, so polling in GetRequestResponseAsyncTask stops
        // changing the state while the cancel is pending.
        BillStatus.getInstance().setCurrentState(BillStatusState.CANCELLING);
        RequestUpdatesVibrationHelper.vibrateIfPermitted();
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        User user = User.getSharedUser();

        StringBuilder builder = new StringBuilder();

        builder.append("clientEmailOrPhone=").append(Uri.encode(user.getAuthenticationIdentifier()));
        builder.append("&clientPassword=").append(Uri.encode(user.getUserPassword()));
        // Cancels whichever request id BillStatus holds at the moment the background step runs.
        builder.append("&requestId=").append(BillStatus.getInstance().getRequestId());

        // Coordinates are sent only when a location was given, as "clientCoordinates=lat,lng",
        // with each value formatted by FormattingHelper using the argument 10.
        if (location != null) {
            String clientLatitude = FormattingHelper.getFormattedString(
                    this.location.getLatitude(), 10);
            String clientLongitude = FormattingHelper.getFormattedString(
                    this.location.getLongitude(), 10);
            builder.append("&clientCoordinates=").append(clientLatitude).append(",")
                    .append(clientLongitude);
        }

        String url = Constants.Api.CANCEL_REQUEST;
        DebugLog.print("pay_bill", "REQUEST URL " + url);
        // The password is masked so it never reaches the log
        DebugLog.print("pay_bill", "REQUEST PARAMETERS "
                + builder.toString().replaceAll("clientPassword=[^&]*", "clientPassword=***"));

        String body = null;
        try {
            body = HttpRequest.post(url).send(builder.toString()).body();
        } catch (Exception e) {
            e.printStackTrace();
            // Network failure yields null, which onPostExecute turns into ERROR_CANCELLING.
            return null;
        }

        if (body != null && !body.isEmpty()) {
            DebugLog.print("pay_bill", "RESPONSE BODY " + body);
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                // A body that is not a JSON object is treated like a missing reply.
                return null;
            }
        }

        DebugLog.error("Response is null" );
        return null;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        if (jsonObject == null) {
            BillStatus.getInstance().setCurrentState(BillStatusState.ERROR_CANCELLING);
        } else {
            Context context = contextReference.get();
            // If the context is gone, the state stays CANCELLING, and only the final vibration
            // runs.
            if (context != null) {
                Pair<String, String> errorPair = AsyncServerRequest.parseJSONErrorResponse(
                        context, context.getString(R.string.server_response_type_coordinates_validation), jsonObject);

                // Further handling happens only when checkUserAuthentication returns true. The
                // lambda it receives restarts this task with the same context and location.
                if (AsyncServerRequest.checkUserAuthentication(context, Constants.Api.CANCEL_REQUEST,
                        errorPair.second,
                        () -> new CancelRequestAsyncTask(context, location)
                                .execute())) {

                    // When handleCoordinatesError reports that it dealt with the error, the state
                    // is left alone and the retry lambda can re-run the cancel from the given
                    // activity.
                    if (!SessionLocationHelper.handleCoordinatesError(errorPair.first, errorPair.second,
                            (activity) -> {
                                new CancelRequestAsyncTask((AppCompatActivity) activity, location).execute();
                            })) {

                        if (jsonObject.has("Error")) {
                            BillStatus.getInstance().setCurrentState(BillStatusState.ERROR_CANCELLING);
                        } else if (jsonObject.has("Success")) {
                            // Setting -1 marks that no request is active, and
                            // GetRequestResponseAsyncTask checks for that value before polling.
                            BillStatus.getInstance().setRequestId(-1);
                            BillStatus.getInstance().setCurrentState(BillStatusState.CANCELLED);
                            // A successful cancel counts as a session interaction.
                            RestaurantTableSession.getSharedSession().setLastInteractionDateTime(LocalDateTime.now());
                        } else {
                            // A reply with neither key is treated as a failed cancel.
                            BillStatus.getInstance().setCurrentState(BillStatusState.ERROR_CANCELLING);
                        }
                    }
                }
            }
        }

        // Runs on every path, including errors and a lost context.
        RequestUpdatesVibrationHelper.vibrateIfPermitted();
    }
}
