package ro.ixsalia.buzzey.helpers.server_operation_helpers;

import android.content.Context;
import android.location.Location;

import org.json.JSONObject;

import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.interfaces.FiniteState;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;
import ro.ixsalia.buzzey.components.operations.AsyncServerRequest;
import ro.ixsalia.buzzey.helpers.FormattingHelper;
import ro.ixsalia.buzzey.helpers.TextHelper;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.LastRestaurantTableOrder;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.RestaurantTableOrder;

/**
 * Static helpers for the client's current table order. Each call reads or changes the shared
 * RestaurantTableOrder once the server answers.
 */
public abstract class ClientTableOrdersAPIHelper {

    /**
     * Performs an API call to upload a table order as a client.
     *
     * @param context                 The context.
     * @param clientLocation          The location of the user at the moment the command
     *                                was sent; can be null.
     * @param onServerResponseCommand The command to run when the server responded
     *                                (or an error occurred).
     * @return The newly created async server request.
     */
    public static AsyncServerRequest uploadRestaurantTableOrder(Context context,
                                                                Location clientLocation,
                                                                final OneParameterRunnable onServerResponseCommand) {
        User user = User.getSharedUser();
        // The order is captured here, so the returned id is set on this instance. This holds even
        // if the shared getter returns a different instance by the time the response arrives.
        RestaurantTableOrder order = RestaurantTableOrder.getSharedRestaurantTableOrder();
        AsyncServerRequest request = new AsyncServerRequest(context,
                R.string.server_response_type_table_order_id,
                Constants.Api.UPLOAD_ORDER)
                .addParameter("clientEmailOrPhone", user.getAuthenticationIdentifier())
                .addParameter("clientPassword", user.getUserPassword())
                .addParameter("json", TextHelper.toByteArray(order.createServerPayload()));
        // Coordinates are sent as "latitude,longitude" only when a location is known. Otherwise
        // the parameter is left out.
        if (clientLocation != null) {
            request.addParameter("clientCoordinates",
                    FormattingHelper.getFormattedString(clientLocation.getLatitude(), 10)
                            + "," +
                            FormattingHelper.getFormattedString(clientLocation.getLongitude(), 10));
        }

        return request.checkForInternetAccess()
                .post((result, error) -> {
                    Long jsonPayload = (Long) result;

                    // Unlike the other helpers, this callback receives the whole error pair rather
                    // than only its message. An invalid response is passed as the same kind of
                    // pair.
                    if (error != null) {
                        // it seems that there was a problem
                        onServerResponseCommand.run(error);
                    } else if (jsonPayload == null) {
                        // most probably, the server returned no response
                        onServerResponseCommand.run(null);
                    } else {
                        try {
                            // Setting the id is a state transition. If the order cannot accept it,
                            // the response is reported as invalid instead of as success.
                            order.setOrderId(jsonPayload);
                        } catch (FiniteState.InvalidStateTransitionException e) {
                            // this should never happen, but if it does, then it most
                            // likely means that there was an invalid response from the server
                            DebugLog.error(e.getMessage());
                            onServerResponseCommand.run(AsyncServerRequest.invalidServerResponseErrorResponse(context,
                                    R.string.server_response_type_table_order_id));
                            // Returning here makes the callback run only once.
                            return;
                        }
                        onServerResponseCommand.run(null);
                    }
                });
    }

    /**
     * Performs an API call to get the current state of the order for the user
     * (which must be a client user).
     *
     * @param context                 The context.
     * @param checkRetrieveOrderState Whether to configure the last table order with the
     *                                retrieved state instead of changing the state of the
     *                                current order.
     * @param onServerResponseCommand The command to run when the server responded
     *                                (or an error occurred).
     * @return The newly created async server request.
     */
    public static AsyncServerRequest getRestaurantTableOrderState(Context context,
                                                                  boolean checkRetrieveOrderState,
                                                                  final OneParameterRunnable
                                                                          onServerResponseCommand) {
        User user = User.getSharedUser();
        return new AsyncServerRequest(context,
                R.string.server_response_type_table_order_state,
                Constants.Api.GET_ORDER_STATE)
                .addParameter("clientEmailOrPhone", user.getAuthenticationIdentifier())
                .addParameter("clientPassword", user.getUserPassword())
                .checkForInternetAccess()
                .post((result, error) -> {
                    JSONObject jsonPayload = (JSONObject) result;
                    if (error != null) {
                        // it seems that there was a problem
                        onServerResponseCommand.run(error.first);
                    } else if (jsonPayload == null) {
                        // most probably, the server returned no response
                        onServerResponseCommand.run(null);
                    } else {
                        try {
                            int state = jsonPayload.getInt("state");
                            String stateDetails = jsonPayload.getString("state_details");
                            // The short code is read as a long. It is passed both to the
                            // last-order record and to the state change below.
                            long shortCode = jsonPayload.getLong("short_code");

                            // In this mode the current order's state is left unchanged. The
                            // last-order record gets only the current order id, the short code and
                            // whether the state equals the PREPARED code, and stateDetails goes
                            // unused.
                            if (checkRetrieveOrderState) {
                                LastRestaurantTableOrder.getSharedLastRestaurantTableOrder()
                                        .configureWithOrderId(RestaurantTableOrder.getSharedRestaurantTableOrder().getOrderId(),
                                                shortCode, state == RestaurantTableOrder.State.PREPARED.getCode());
                            } else {
                                // change and persist the state of the current order
                                RestaurantTableOrder.getSharedRestaurantTableOrder()
                                        .changeAndPersistStateTo(state, stateDetails, shortCode);
                            }
                        } catch (FiniteState.InvalidStateTransitionException e) {
                            // this should never happen, but if it does, then it most
                            // likely means that there was an invalid response from the server
                            DebugLog.error(e.getMessage());
                            // A state the current order cannot move to is reported as an invalid
                            // state response. The return then keeps the success callback from also
                            // running.
                            onServerResponseCommand.run(AsyncServerRequest.invalidServerResponseErrorResponse(context,
                                    R.string.server_response_type_table_order_state).second);
                            return;
                        }

                        onServerResponseCommand.run(null);
                    }
                });
    }

    /**
     * Performs an API call to cancel the order for the user
     * (which must be a client user).
     *
     * @param context                 The context.
     * @param onServerResponseCommand The command to run when the server responded
     *                                (or an error occurred).
     * @return The newly created async server request.
     */
    public static AsyncServerRequest cancelRestaurantTableOrder(Context context,
                                                                final OneParameterRunnable
                                                                        onServerResponseCommand) {
        User user = User.getSharedUser();
        return new AsyncServerRequest(context,
                R.string.server_response_type_table_order_cancellation,
                Constants.Api.CANCEL_ORDER)
                .addParameter("clientEmailOrPhone", user.getAuthenticationIdentifier())
                .addParameter("clientPassword", user.getUserPassword())
                .checkForInternetAccess()
                .post((result, error) -> {
                    String jsonPayload = (String) result;
                    // Only the exact string "OK" counts as a cancellation. Any other payload,
                    // including another casing, takes this branch.
                    if (error != null) {
                        // it seems that there was a problem
                        onServerResponseCommand.run(error.first);
                    } else if (jsonPayload == null) {
                        // most probably, the server returned no response
                        onServerResponseCommand.run(null);
                    } else if (!"OK".equals(jsonPayload)) {
                        // the payload was invalid
                        onServerResponseCommand.run(AsyncServerRequest.invalidServerResponseErrorResponse(context,
                                R.string.server_response_type_table_order_cancellation).second);
                    } else {
                        try {
                            // The local order is marked cancelled only after the server confirmed
                            // it. A transition the order rejects is reported as an invalid
                            // cancellation response.
                            RestaurantTableOrder.getSharedRestaurantTableOrder().tableOrderCancelled();
                        } catch (FiniteState.InvalidStateTransitionException e) {
                            // this should never happen, but if it does, then it most
                            // likely means that there was an invalid response from the server
                            DebugLog.error(e.getMessage());
                            onServerResponseCommand.run(AsyncServerRequest.invalidServerResponseErrorResponse(context,
                                    R.string.server_response_type_table_order_cancellation).second);
                            return;
                        }
                        onServerResponseCommand.run(null);
                    }
                });
    }
}
