/*
 * Loads the three data sets a bill-splitting screen needs and hands them to one listener as a
 * single array. doInBackground runs three blocking POST requests one after another: the table's
 * session users, one user's partial bill, then the table's still-unallocated products. Each helper
 * returns a typed List on success, the server's "Error" text as a String, or null on network,
 * empty-body or JSON failure. onPostExecute then sends the whole array to onSuccess or onError,
 * depending on whether every slot holds a List.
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
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.LocalAsyncTask;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.BillItem;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.PartialBillItem;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.TableUser;

public class GetSplitBillDataAsyncTask extends LocalAsyncTask<Context, Void, Object[]> {

    private final ApiResponseListener mListener;
    /**
     * Id sent as userId to the partial-bill endpoint, so the caller picks whose partial bill is
     * requested.
     */
    private final int mUserId;

    public GetSplitBillDataAsyncTask(
            final int userId,
            final ApiResponseListener listener
    ) {

        mUserId = userId;
        mListener = listener;
    }

    @Override
    protected Object[] doInBackground(Context... context) {
        // The slot order is fixed and onPostExecute reads it by index: 0 holds session users, 1
        // the partial bill, 2 the unallocated products. The requests run in sequence on the
        // background thread, so the total wait is the sum of all three.
        return new Object[] {getSessionUsers(), getPartialBill(), getUnallocatedBill()};
    }

    @Override
    protected void onPostExecute(Object[] response) {
        super.onPostExecute(response);

        // Success needs a List in every slot and a non-empty user list, but the bill lists may be
        // empty. For example, users=[u1], partial=[] and unallocated=[b1] goes to onSuccess; if
        // the partial-bill call answered {"Error":"x"}, slot 1 holds the String "x" and onError
        // receives the whole array, not just that message.
        if(response[0] == null ||
                !(response[0] instanceof List) ||
                ((List<?>) response[0]).size() == 0 ||
                response[1] == null ||
                !(response[1] instanceof List) ||
                response[2] == null ||
                !(response[2] instanceof List)) {
            mListener.onError(response);
        } else {
            mListener.onSuccess(response);
        }
    }

    /**
     * Asks for the table's products that are not yet on any user's partial bill. It identifies the
     * table through the shared session's restaurant and table ids and returns List<BillItem>, an
     * error String or null.
     */
    private Object getUnallocatedBill() {
        User user = User.getSharedUser();
        RestaurantTableSession session = RestaurantTableSession.getSharedSession();

        StringBuilder data = new StringBuilder();
        data.append("clientEmailOrPhone=");
        // The identifier and password are percent-encoded because an '&' or '=' inside them would
        // split this form body wrongly. The numeric ids further on are appended as they are.
        data.append(Uri.encode(user.getAuthenticationIdentifier()));
        data.append("&clientPassword=");
        data.append(Uri.encode(user.getUserPassword()));
        data.append("&restaurantId=");
        data.append(session.getRestaurantId());
        data.append("&tableId=");
        data.append(session.getTableId());

        String requestURL = Constants.Api.GET_UNALLOCATED_TABLE_PRODUCTS;
        String parameters = data.toString();

        DebugLog.print("pay_bill", "REQUEST URL " + requestURL);

        String responseString;
        try {
            // Any exception from sending or reading the request ends the call with null, which
            // onPostExecute treats as an error.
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

                // An "Error" key wins even when "Success" is also present, and its text becomes
                // this slot's value.
                if(jsonObject.has("Error")) {
                    return jsonObject.getString("Error");
                }

                // A body that parses but holds neither key yields null.
                if(!jsonObject.has("Success")) {
                    return null;
                }

                JSONArray jsonArray = jsonObject.getJSONArray("Success");
                List<BillItem> billItemList = new ArrayList<>();

                // A JSONException on any element, including one thrown inside a model constructor,
                // drops the whole list and returns null from the catch below.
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

    /**
     * Same request pattern as getUnallocatedBill, plus a userId taken from mUserId. It returns
     * List<PartialBillItem>, an error String or null.
     */
    private Object getPartialBill() {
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
        data.append(mUserId);

        String requestURL = Constants.Api.GET_PARTIAL_BILL;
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

                if(!jsonObject.has("Success")) {
                    return null;
                }

                JSONArray jsonArray = jsonObject.getJSONArray("Success");
                List<PartialBillItem> partialBillItems = new ArrayList<>();

                for(int i = 0; i < jsonArray.length(); i++) {
                    partialBillItems.add(new PartialBillItem(jsonArray.getJSONObject(i)));
                }

                return partialBillItems;
            } catch (JSONException e) {
                return null;
            }
        } else {
            DebugLog.error("Response is null");
        }
        return null;
    }

    /**
     * Sends only the credentials, with no restaurant or table id, and returns List<TableUser>, an
     * error String or null. An empty list from this call still makes onPostExecute report an
     * error.
     */
    private Object getSessionUsers() {
        User user = User.getSharedUser();

        StringBuilder data = new StringBuilder();
        data.append("clientEmailOrPhone=");
        data.append(Uri.encode(user.getAuthenticationIdentifier()));
        data.append("&clientPassword=");
        data.append(Uri.encode(user.getUserPassword()));

        String requestURL = Constants.Api.GET_SESSION_USERS;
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

                if(!jsonObject.has("Success")) {
                    return null;
                }

                JSONArray jsonArray = jsonObject.getJSONArray("Success");
                List<TableUser> tableUsers = new ArrayList<>();

                for(int i = 0; i < jsonArray.length(); i++) {
                    tableUsers.add(new TableUser(jsonArray.getJSONObject(i)));
                }

                return tableUsers;
            } catch (JSONException e) {
                return null;
            }
        } else {
            DebugLog.error("Response is null");
        }
        return null;
    }
}
