/*
 * Fetches the payment details of the current session bill and passes a SessionBillDetails object,
 * or null, to an ApiResponseListener. Only the user's credentials are posted. The object is built
 * from the Success object of the reply. A network error, an empty body, invalid JSON, an Error key
 * or a missing Success key all collapse to null. onPostExecute turns that null into onError(null).
 */
package ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask;

import android.content.Context;
import android.net.Uri;

import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.LocalAsyncTask;
import ro.ixsalia.buzzey.model.session_bill.SessionBillDetails;
import ro.ixsalia.buzzey.model.user.User;

public class GetSessionBillDetailsAsyncTask extends LocalAsyncTask<Context, Void, SessionBillDetails> {

    private final ApiResponseListener mListener;

    public GetSessionBillDetailsAsyncTask(ApiResponseListener listener) {
        mListener = listener;
    }

    @Override
    protected SessionBillDetails doInBackground(Context... contexts) {
        User user = User.getSharedUser();

        StringBuilder builder = new StringBuilder();

        builder.append("clientEmailOrPhone=").append(Uri.encode(user.getAuthenticationIdentifier()));
        // No session or table id is sent; the request carries only the user's credentials.
        builder.append("&clientPassword=").append(Uri.encode(user.getUserPassword()));

        String url = Constants.Api.GET_SESSION_BILL_PAYMENT_DETAILS;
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
                // The server's error text is discarded here, unlike in
                // AddProductToPartialBillAsyncTask.
                return null;
            }

            if (!responseObject.has("Success")) {
                return null;
            }

            // A Success value that is not a JSON object throws JSONException and ends in null.
            return new SessionBillDetails(responseObject.getJSONObject("Success"));
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(SessionBillDetails details) {
        super.onPostExecute(details);

        // The listener receives no message on failure, only null.
        if (details == null) {
            mListener.onError(null);
        } else {
            mListener.onSuccess(details);
        }
    }
}
