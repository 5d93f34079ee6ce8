/*
 * Adds one product row to the caller's partial bill on the server and reports the outcome to an
 * ApiResponseListener. The background step posts the shared user's credentials, the shared
 * session's restaurant and table ids, the user id and the product row id as a form body. It
 * reduces the reply to a single string, and onPostExecute chooses the callback from that string.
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

public class AddProductToPartialBillAsyncTask extends LocalAsyncTask<Context, Void, String> {

    private final ApiResponseListener mListener;
    /**
     * Row id sent as productRowId, appended as a plain number.
     */
    private final int mProductRowId;

    public AddProductToPartialBillAsyncTask(int productRowId, ApiResponseListener listener) {
        mListener = listener;
        mProductRowId = productRowId;
    }

    @Override
    protected String doInBackground(Context... contexts) {
        User user = User.getSharedUser();
        RestaurantTableSession session = RestaurantTableSession.getSharedSession();

        StringBuilder builder = new StringBuilder();
        // Credentials are URL-encoded because they are free text inside a form body, while the
        // numeric ids need no encoding.
        builder.append("clientEmailOrPhone=").append(Uri.encode(user.getAuthenticationIdentifier()));
        builder.append("&clientPassword=").append(Uri.encode(user.getUserPassword()));
        builder.append("&restaurantId=").append(session.getRestaurantId());
        builder.append("&tableId=").append(session.getTableId());
        builder.append("&userId=").append(user.getUserId());
        builder.append("&productRowId=").append(mProductRowId);

        String url = Constants.Api.ADD_PRODUCT_TO_PARTIAL_BILL;
        DebugLog.print("pay_bill", "REQUEST URL " + url);
        // The password is masked so it never reaches the log
        DebugLog.print("pay_bill", "REQUEST PARAMETERS "
                + builder.toString().replaceAll("clientPassword=[^&]*", "clientPassword=***"));

        String body = null;
        try {
            // On a network exception body is still null, so the task returns null and the listener
            // gets onError(null).
            body = HttpRequest.post(url).send(builder.toString()).body();
        } catch (Exception e) {
            e.printStackTrace();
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

            // The server's error text becomes the result, so onError receives a readable message
            // instead of null.
            if (responseObject.has("Error")) {
                return responseObject.getString("Error");
            }

            if (!responseObject.has("Success")) {
                return null;
            }

            // The literal "Success" is the only value that onPostExecute routes to onSuccess.
            return "Success";
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // Null and any server error text both go to onError.
        if (result != null && result.equals("Success")) {
            mListener.onSuccess(result);
        } else {
            mListener.onError(result);
        }
    }
}
