/*
 * Fetches the current table's full bill with a single POST of the user's credentials plus the
 * shared session's restaurant and table ids. doInBackground returns a List<BillItem> on success,
 * or a String or null otherwise. onPostExecute routes the result to the listener by whether it is
 * a List.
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
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.BillItem;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.BillStatus;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.BillStatusState;

public class GetTableBillAsyncTask extends LocalAsyncTask<Context, Void, Object> {

    private final ApiResponseListener mListener;

    public GetTableBillAsyncTask(final ApiResponseListener listener) {
        mListener = listener;
    }

    @Override
    protected Object doInBackground(Context... context) {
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

        String requestURL = Constants.Api.GET_RESTAURANT_TABLE_BILL;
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

                // The server's error text is returned as the result, so the listener's onError
                // receives a readable message.
                if(jsonObject.has("Error")) {
                    return jsonObject.getString("Error");
                }

                if(!jsonObject.has("Success")) {
                    return null;
                }

                JSONArray jsonArray = jsonObject.getJSONArray("Success");
                // An empty bill counts as a failure. It becomes a localized message when a Context
                // was passed to execute, and null otherwise. In both cases onPostExecute calls
                // onError, because neither value is a List.
                if(jsonArray.length() == 0) {
                    return context[0] != null ? context[0].getString(
                        R.string.error_table_bill_empty
                    ) : null;
                }

                List<BillItem> billItemList = new ArrayList<>();

                for(int i = 0; i < jsonArray.length(); i++) {
                    billItemList.add(new BillItem(jsonArray.getJSONObject(i)));
                }

                return billItemList;
            } catch (JSONException e) {
                return null;
            }
        } else {
            DebugLog.error("Response is null");
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object response) {
        super.onPostExecute(response);

        if(!(BillStatus.getInstance().getCurrentState() == BillStatusState.NOT_SENT ||
                BillStatus.getInstance().getCurrentState() == BillStatusState.SENT ||
                BillStatus.getInstance().getCurrentState() == BillStatusState.CANCELLED ||
                BillStatus.getInstance().getCurrentState() == BillStatusState.COMPLETED ||
                BillStatus.getInstance().getCurrentState() == BillStatusState.SEEN)){
            BillStatus.getInstance().setCurrentState(BillStatus.getInstance().getCurrentState());
        }

        // Only a List counts as success. An error String, the empty-bill message or null all go to
        // onError unchanged.
        if(response instanceof List) {
            mListener.onSuccess(response);
        } else {
            mListener.onError(response);
        }
    }
}
