/*
 * Loads the products of one past bill and hands them to an ApiResponseListener. It posts the
 * user's credentials and the history bill id, then parses the Success array into BillItem objects.
 * The result is typed Object because it is either a list, an error string or null. onPostExecute
 * routes only a List to onSuccess and everything else to onError.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask;

import android.content.Context;
import android.net.Uri;

import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.LocalAsyncTask;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.BillItem;

public class GetHistoryBillProductsAsyncTask extends LocalAsyncTask<Context, Void, Object> {

    /**
     * Sent as historyBillId.
     */
    private final int mBillId;
    private final ApiResponseListener mListener;

    public GetHistoryBillProductsAsyncTask(int billId, ApiResponseListener listener) {
        mBillId = billId;
        mListener = listener;
    }

    @Override
    protected Object doInBackground(Context... contexts) {
        User user = User.getSharedUser();

        StringBuilder builder = new StringBuilder();

        builder.append("clientEmailOrPhone=").append(Uri.encode(user.getAuthenticationIdentifier()));
        builder.append("&clientPassword=").append(Uri.encode(user.getUserPassword()));
        builder.append("&historyBillId=").append(mBillId);

        String url = Constants.Api.GET_HISTORY_BILL_PRODUCTS;
        DebugLog.print("pay_bill", "REQUEST URL " + url);
        // The password is masked so it never reaches the log
        DebugLog.print("pay_bill", "REQUEST PARAMETERS "
                + builder.toString().replaceAll("clientPassword=[^&]*", "clientPassword=***"));

        String body = null;
        try {
            body = HttpRequest.post(url).send(builder.toString()).body();
        } catch (Exception e) {
            e.printStackTrace();
            // body is still null here, so a network failure returns null.
            return body;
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
                // The server's error text is passed on as a String, which onPostExecute sends to
                // onError.
                return responseObject.getString("Error");
            }

            if (!responseObject.has("Success")) {
                return null;
            }

            JSONArray itemsArray = responseObject.getJSONArray("Success");

            // An empty array gives a localized "bill empty" message from the first context
            // argument, or null when that argument is null. Either way it reaches onError.
            if (itemsArray.length() == 0) {
                if (contexts[0] == null) {
                    return null;
                }

                return contexts[0].getString(R.string.error_your_bill_empty);
            }

            List<BillItem> billItems = new ArrayList<>();

            for (int i = 0; i < itemsArray.length(); i++) {
                // If any element fails to parse, the JSONException discards the whole list and the
                // task returns null.
                BillItem item = new BillItem(itemsArray.getJSONObject(i));

                billItems.add(item);
            }

            return billItems;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object aVoid) {
        super.onPostExecute(aVoid);

        // A List goes to onSuccess, even though it can never be empty here.
        if (aVoid instanceof List) {
            mListener.onSuccess(aVoid);
        } else {
            mListener.onError(aVoid);
        }
    }
}
