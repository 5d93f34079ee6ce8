/*
 * Wraps two bill-history server calls. Each builds an authenticated POST from the shared user's
 * identifier and password and hands back a request object. Its callback turns the JSON array
 * response into model objects. The callback gets either a list and a null message, a null list and
 * the error's first element, or two nulls when the server sent neither data nor an error.
 */
package ro.ixsalia.buzzey.helpers.server_operation_helpers;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.runnables.TwoParametersRunnable;
import ro.ixsalia.buzzey.components.operations.AsyncServerRequest;
import ro.ixsalia.buzzey.model.session_bill.SessionBillDetails;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.BillItem;

public abstract class ClientBillsHistoryAPIHelper {

    /**
     * Fetches one page of history bills. The caller's fromHistoryBillId is sent unchanged, so
     * asking for the next page means calling again with a new id. The returned request is the same
     * object whose post was already started, so a caller can keep it, for example to track or
     * cancel it.
     */
    public static AsyncServerRequest getHistoryBillsPage(Context context, int fromHistoryBillId, TwoParametersRunnable<List<SessionBillDetails>, String> onRequestCompletedListener) {
        User sharedUser = User.getSharedUser();
        return new AsyncServerRequest(context, R.string.server_response_type_history_bills, Constants.Api.GET_HISTORY_BILLS_PAGE)
                .addParameter("clientEmailOrPhone", sharedUser.getAuthenticationIdentifier())
                .addParameter("clientPassword", sharedUser.getUserPassword())
                .addParameter("fromHistoryBillId", fromHistoryBillId)
                .checkForInternetAccess()
                .post((response, error) -> {
                    // The cast comes before the error check, so the request's response type must
                    // yield a JSONArray or null even when an error is reported.
                    JSONArray res = (JSONArray) response;
                    // Errors are checked first, so a failed request never reaches the parsing
                    // below, even if a response object is also present.
                    if (error != null) {
                        onRequestCompletedListener.run(null, error.first);
                        return;
                    }
                    // Neither data nor error: the listener gets two nulls and has to tell this
                    // case apart from an empty page.
                    if (res == null) {
                        onRequestCompletedListener.run(null, null);
                        return;
                    }

                    // Items are parsed in server order, and the list is presized to the array
                    // length. Example: an array of 3 objects gives a list of 3 SessionBillDetails,
                    // index 0 first; an empty array gives an empty list, not null.
                    int billsCount = res.length();
                    List<SessionBillDetails> bills = new ArrayList<>(billsCount);
                    for (int i = 0; i < billsCount; i++) {
                        JSONObject bill = res.getJSONObject(i);
                        bills.add(new SessionBillDetails(bill));
                    }
                    onRequestCompletedListener.run(bills, null);
                });
    }

    /**
     * Same flow as the page call, but the id goes out as historyBillId and each array element
     * becomes a BillItem. It shares the bills response type string resource with the page call.
     */
    public static AsyncServerRequest getHistoryBillProducts(Context context, int billId, TwoParametersRunnable<List<BillItem>, String> onRequestCompletedListener) {
        User sharedUser = User.getSharedUser();
        return new AsyncServerRequest(context, R.string.server_response_type_history_bills, Constants.Api.GET_HISTORY_BILL_PRODUCTS)
                .addParameter("clientEmailOrPhone", sharedUser.getAuthenticationIdentifier())
                .addParameter("clientPassword", sharedUser.getUserPassword())
                .addParameter("historyBillId", billId)
                .checkForInternetAccess()
                .post((response, error) -> {
                    JSONArray res = (JSONArray) response;
                    if (error != null) {
                        onRequestCompletedListener.run(null, error.first);
                        return;
                    }
                    if (res == null) {
                        onRequestCompletedListener.run(null, null);
                        return;
                    }

                    int billItemsCount = res.length();
                    List<BillItem> billItems = new ArrayList<>(billItemsCount);
                    for (int i = 0; i < billItemsCount; i++) {
                        JSONObject billItem = res.getJSONObject(i);
                        billItems.add(new BillItem(billItem));
                    }
                    onRequestCompletedListener.run(billItems, null);
                });
    }

}
