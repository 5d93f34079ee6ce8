/*
 * Removes one product row from the signed-in user's partial bill with a single POST of
 * credentials, restaurant, table, user and product-row ids. doInBackground reduces the reply to
 * the sentinel "Success", the server's error text, or null. onPostExecute treats only the sentinel
 * as success.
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
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.model.user.User;

public class RemoveProductFromPartialBillAsyncTask extends LocalAsyncTask<Context, Void, String> {

    private final int mProductRowId;
    private final ApiResponseListener mListener;

    public RemoveProductFromPartialBillAsyncTask(
            final int productRowId,
            final ApiResponseListener listener
    ) {
        mListener = listener;
        mProductRowId = productRowId;
    }

    @Override
    protected String doInBackground(Context... context) {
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
        data.append("&userId=");
        // The user id comes from the shared signed-in user, not from a constructor argument.
        data.append(user.getUserId());
        data.append("&productRowId=");
        data.append(mProductRowId);

        String requestURL = Constants.Api.REMOVE_PRODUCT_FROM_PARTIAL_BILL;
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
        if(responseString != null && !responseString.isEmpty()) {
            DebugLog.print("pay_bill", "RESPONSE BODY " + responseString);

            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(responseString);

                if(jsonObject.has("Error")) {
                    return jsonObject.getString("Error");
                }

                // The content of "Success" is ignored and replaced by a fixed sentinel string,
                // which onPostExecute compares against.
                if(!jsonObject.has("Success")) {
                    return null;
                } else
                    return "Success";

            } catch (JSONException e) {
                return null;
            }
        } else {
            DebugLog.error("Response is null");
        }
        return null;
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);

        // onError may receive null, for a network, empty-body or parse failure, or the server's
        // error text.
        if(response == null || !response.equals("Success")) {
            mListener.onError(response);
        } else {
            mListener.onSuccess(response);
        }
    }
}
