package ro.ixsalia.buzzey.helpers.server_operation_helpers;

import android.content.Context;

import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;
import ro.ixsalia.buzzey.components.operations.AsyncServerRequest;
import ro.ixsalia.buzzey.model.user.User;

/**
 * Static helpers for partial bills. Both calls report failures under the products-allocation
 * response type, so their error messages name the same operation.
 */
public abstract class ClientTableBillsAPIHelper {

    /**
     * Performs an API call to allocate a given fraction to a given user in the client's
     * partial bill.
     *
     * @param context                 The context.
     * @param restaurantId            The id of the restaurant.
     * @param tableId                 The id of the table.
     * @param receiverUserId          The id of the receiving user.
     * @param allocationFraction      The allocation fraction.
     * @param onServerResponseCommand The command to run when the server responded
     *                                (or an error occurred).
     * @return The newly created async server request.
     */
    public static AsyncServerRequest allocateFractionToPartialBill(Context context,
                                                                   int restaurantId,
                                                                   int tableId,
                                                                   int receiverUserId,
                                                                   int allocationFraction,
                                                                   final OneParameterRunnable<String> onServerResponseCommand) {
        User clientUser = User.getSharedUser();
        // The receiving user is sent as userId, while the credentials are always those of the
        // shared client user.
        return new AsyncServerRequest(context,
                R.string.server_response_type_products_allocation,
                Constants.Api.ALLOCATE_FRACTION_TO_PARTIAL_BILL)
                .addParameter("clientEmailOrPhone", clientUser.getAuthenticationIdentifier())
                .addParameter("clientPassword", clientUser.getUserPassword())
                .addParameter("restaurantId", restaurantId)
                .addParameter("tableId", tableId)
                .addParameter("userId", receiverUserId)
                .addParameter("allocationFraction", allocationFraction)
                .post((result, error) -> {
                    // The echoed id is checked against the requesting client, not against
                    // receiverUserId. Success therefore requires the caller's own id even when the
                    // fraction goes to another user.
                    Integer jsonPayload = (Integer) result;
                    if (error != null) {
                        // it seems that there was a problem
                        onServerResponseCommand.run(error.first);
                    } else if (jsonPayload == null) {
                        // most probably, the server returned no response
                        onServerResponseCommand.run(null);
                    } else if (jsonPayload != clientUser.getUserId()) {
                        // the returned user id does not match the current user, which is
                        // treated as an invalid server response
                        onServerResponseCommand.run(AsyncServerRequest.invalidServerResponseErrorResponse(context,
                                R.string.server_response_type_products_allocation).second);
                    } else {
                        // user id found
                        onServerResponseCommand.run(null);
                    }
                });
    }

    /**
     * Performs an API call to clear the partial bill of a given user at a certain table.
     *
     * @param context                 The context.
     * @param restaurantId            The id of the restaurant.
     * @param tableId                 The id of the table.
     * @param receiverUserId          The id of the receiving user.
     * @param onServerResponseCommand The command to run when the server responded
     *                                (or an error occurred).
     * @return The newly created async server request.
     */
    public static AsyncServerRequest clearPartialBill(Context context,
                                                      int restaurantId,
                                                      int tableId,
                                                      int receiverUserId,
                                                      final OneParameterRunnable<String> onServerResponseCommand) {
        User clientUser = User.getSharedUser();
        // As with allocation, the receiver is sent as userId and the credentials belong to the
        // shared client user.
        return new AsyncServerRequest(context,
                R.string.server_response_type_products_allocation,
                Constants.Api.CLEAR_PARTIAL_BILL)
                .addParameter("clientEmailOrPhone", clientUser.getAuthenticationIdentifier())
                .addParameter("clientPassword", clientUser.getUserPassword())
                .addParameter("restaurantId", restaurantId)
                .addParameter("tableId", tableId)
                .addParameter("userId", receiverUserId)
                .post((result, error) -> {
                    // The echoed id must match the requesting client, not receiverUserId, for the
                    // clear to count as successful.
                    Integer jsonPayload = (Integer) result;
                    if (error != null) {
                        // it seems that there was a problem
                        onServerResponseCommand.run(error.first);
                    } else if (jsonPayload == null) {
                        // most probably, the server returned no response
                        onServerResponseCommand.run(null);
                    } else if (jsonPayload != clientUser.getUserId()) {
                        // the returned user id does not match the current user, which is
                        // treated as an invalid server response
                        onServerResponseCommand.run(AsyncServerRequest.invalidServerResponseErrorResponse(context,
                                R.string.server_response_type_products_allocation).second);
                    } else {
                        // user id found
                        onServerResponseCommand.run(null);
                    }
                });
    }
}
