/*
 * Asks the server to reset the session's bill-paid flag by posting the user's credentials.
 * doInBackground returns the integer under "Success", or -1 for any failure. onPostExecute does
 * not inspect that value: it always sets the shared bill state to NOT_SENT, vibrates if permitted
 * and calls onSuccess with an empty string.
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
import ro.ixsalia.buzzey.helpers.RequestUpdatesVibrationHelper;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.BillStatus;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.BillStatusState;

public class ResetSessionBillPaidAsyncTask extends LocalAsyncTask<Context, Void, Integer> {

    private final ApiResponseListener mListener;

    public ResetSessionBillPaidAsyncTask(final ApiResponseListener listener) {
        mListener = listener;
    }

    @Override
    protected Integer doInBackground(Context... context) {
        User user = User.getSharedUser();

        StringBuilder data = new StringBuilder();
        data.append("clientEmailOrPhone=");
        data.append(Uri.encode(user.getAuthenticationIdentifier()));
        data.append("&clientPassword=");
        data.append(Uri.encode(user.getUserPassword()));

        String requestURL = Constants.Api.RESET_SESSION_BILL_PAID;
        String parameters = data.toString();

        DebugLog.print("pay_bill", "REQUEST URL " + requestURL);

        String responseString;
        try {
            HttpRequest request = HttpRequest.post(requestURL).send(parameters);
            responseString = request.body();
        } catch (Exception e) {
            e.printStackTrace();
            // -1 is the single failure marker for a network error, an empty body, an "Error" key,
            // a missing "Success" key and a parse failure.
            return -1;
        }
        if(responseString != null && !responseString.isEmpty()) {
            DebugLog.print("pay_bill", "RESPONSE BODY " + responseString);
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(responseString);
                if (jsonObject.has("Error"))
                    return -1;
                else if (!jsonObject.has("Success"))
                    return -1;
                else
                    return jsonObject.getInt("Success");
            } catch (JSONException e) {
                return -1;
            }
        } else {
            DebugLog.error("Response is null");
            return -1;
        }
    }

    @Override
    protected void onPostExecute(Integer response) {
        super.onPostExecute(response);

        // The local bill state is reset on every outcome, including -1, so the screen returns to
        // its initial state even when the server call failed.
        BillStatus.getInstance().setCurrentState(BillStatusState.NOT_SENT);

        RequestUpdatesVibrationHelper.vibrateIfPermitted();

        mListener.onSuccess("");
    }
}
