package ro.ixsalia.buzzey.helpers.server_operation_helpers;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.runnables.EightParametersRunnable;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;
import ro.ixsalia.buzzey.components.operations.AsyncServerRequest;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.model.user.User;

/**
 * Holds only static helpers. Every request sends the shared user's identifier and password as its
 * own parameters, so each call authenticates on its own.
 */
public abstract class ClientSessionsAPIHelper {

    /**
     * Performs an API call to start a session with a given client and a given table.
     *
     * @param context                 The context.
     * @param restaurantId            The id of the restaurant.
     * @param tableId                 The id of the table.
     * @param onServerResponseCommand The command to run when the server responded
     *                                (or an error occurred).
     * @return The newly created async server request.
     */
    public static AsyncServerRequest startClientSession(Context context, int restaurantId, int tableId,
                                                        final EightParametersRunnable<String, Integer, String, List<String>, String, RestaurantTableSession.TableType, String, String> onServerResponseCommand) {
        User user = User.getSharedUser();
        return new AsyncServerRequest(context,
                R.string.server_response_type_session_details,
                Constants.Api.START_SESSION)
                .addParameter("clientEmailOrPhone", user.getAuthenticationIdentifier())
                .addParameter("clientPassword", user.getUserPassword())
                .addParameter("restaurantId", restaurantId)
                .addParameter("tableId", tableId)
                .post((result, error) -> {
                    // A null result casts without failing, so the error and empty-response
                    // branches below still run.
                    JSONArray jsonResponse = (JSONArray) result;
                    // On failure the first seven callback arguments are null and the message comes
                    // last. A null message is replaced by the generic invalid-response text for
                    // session details.
                    OneParameterRunnable onError = errorMessage -> onServerResponseCommand.run(null, null, null, null,
                            null, null, null, errorMessage == null
                                    ? AsyncServerRequest.invalidServerResponseErrorResponse(context,
                                    R.string.server_response_type_session_details).second : (String) errorMessage);

                    if (error != null) {
                        // it seems that there was a problem
                        onError.run(error.first);
                    } else if (jsonResponse == null) {
                        // most probably, the server returned no response
                        onError.run(null);
                    } else {
                        // Any JSONException is reported as an invalid response. This covers a
                        // missing index, a non-JSON string at that index and a missing key.
                        try {
                            // the session details are found at index 10 of the response
                            JSONObject sessionDetails = new JSONObject(jsonResponse.getString(10));
                            // The features keep the order in which the server listed them. An
                            // empty array gives an empty list.
                            JSONArray jsonFeatures = sessionDetails.getJSONArray("restaurantFeatures");
                            List<String> restaurantFeatures = new ArrayList<>(jsonFeatures.length());
                            for (int i = 0; i < jsonFeatures.length(); i += 1) {
                                restaurantFeatures.add(jsonFeatures.getString(i));
                            }

                            // On success the eighth argument, the error message, is null. The
                            // table type code is used as an ordinal of TableType, so code 1 means
                            // the second constant. Reordering those constants changes which type
                            // each code maps to.
                            onServerResponseCommand.run(sessionDetails.getString("restaurantName"),
                                    sessionDetails.getInt("restaurantLoyaltyPointsPercentage"),
                                    sessionDetails.getString("restaurantCurrencyCode"),
                                    restaurantFeatures,
                                    sessionDetails.getString("tableName"),
                                    RestaurantTableSession.TableType.values()[sessionDetails.getInt("tableType")],
                                    sessionDetails.getString("min_Android_app_version"),
                                    null);
                        } catch (JSONException e) {
                            // this should never happen, but if it does, then it most
                            // likely means that there was an invalid response from the server
                            onError.run(null);
                        }
                    }
                });
    }

    /**
     * Performs an API call to close the session of the client.
     *
     * @param context                 The context.
     * @param onServerResponseCommand The command to run when the server responded
     *                                (or an error occurred).
     * @return The newly created async server request.
     */
    public static AsyncServerRequest closeClientSession(Context context,
                                                        final OneParameterRunnable onServerResponseCommand) {
        User user = User.getSharedUser();
        return new AsyncServerRequest(context,
                R.string.server_response_type_session_details,
                Constants.Api.CLOSE_SESSION)
                .addParameter("clientEmailOrPhone", user.getAuthenticationIdentifier())
                .addParameter("clientPassword", user.getUserPassword())
                .post((result, error) -> {
                    // The server confirms the close by echoing the user id. Any other id is
                    // treated as an invalid response for session details.
                    Integer jsonPayload = (Integer) result;
                    if (error != null) {
                        // it seems that there was a problem
                        onServerResponseCommand.run(error.first);
                    } else if (jsonPayload == null) {
                        // most probably, the server returned no response
                        onServerResponseCommand.run(AsyncServerRequest.invalidServerResponseErrorResponse(context,
                                R.string.server_response_type_session_details).second);
                    } else if (jsonPayload != user.getUserId()) {
                        // the returned user id does not match the current user, which is
                        // treated as an invalid server response
                        onServerResponseCommand.run(AsyncServerRequest.invalidServerResponseErrorResponse(context,
                                R.string.server_response_type_session_details).second);
                    } else {
                        // user id found
                        onServerResponseCommand.run(null);
                    }
                });
    }
}
