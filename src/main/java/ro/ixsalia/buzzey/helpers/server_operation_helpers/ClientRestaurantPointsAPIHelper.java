/*
 * Reads loyalty points with the shared user's credentials, either as a single total for one
 * restaurant or as a page of per-restaurant entries. Both calls use the same response type
 * resource. Each listener gets a value and a null message, a null value and the error's first
 * element, or two nulls when nothing came back.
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
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.side_menu.loyalty_points.model.RestaurantPoints;

public abstract class ClientRestaurantPointsAPIHelper {

    /**
     * Returns the user's point total at one restaurant as a Double.
     */
    public static AsyncServerRequest getRestaurantPoints(Context context, int restaurantId, TwoParametersRunnable<Double, String> onRequestCompletedListener) {
        User sharedUser = User.getSharedUser();
        return new AsyncServerRequest(context, R.string.server_response_type_points_at_restaurant, Constants.Api.GET_RESTAURANT_POINTS)
                .addParameter("clientEmailOrPhone", sharedUser.getAuthenticationIdentifier())
                .addParameter("clientPassword", sharedUser.getUserPassword())
                .addParameter("restaurantId", restaurantId)
                .checkForInternetAccess()
                .post((response, error) -> {
                    // The cast expects the parsed response to be a Double, or null.
                    Double res = (Double) response;
                    if (error != null) {
                        onRequestCompletedListener.run(null, error.first);
                        return;
                    }
                    // A missing total is passed on as null, not as zero, so callers can tell "no
                    // answer" from "no points".
                    if (res == null) {
                        onRequestCompletedListener.run(null, null);
                        return;
                    }
                    onRequestCompletedListener.run(res, null);
                });
    }

    /**
     * Fetches a page of per-restaurant point balances. The fromRestaurantId argument is sent
     * unchanged for the server to choose the page.
     */
    public static AsyncServerRequest getClientRestaurantsPointsPage(Context context, int fromRestaurantId, TwoParametersRunnable<List<RestaurantPoints>, String> onRequestCompletedListener) {
        User sharedUser = User.getSharedUser();
        return new AsyncServerRequest(context, R.string.server_response_type_points_at_restaurant, Constants.Api.GET_RESTAURANTS_POINTS_PAGE)
                .addParameter("clientEmailOrPhone", sharedUser.getAuthenticationIdentifier())
                .addParameter("clientPassword", sharedUser.getUserPassword())
                .addParameter("fromRestaurantId", fromRestaurantId)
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

                    // Each element is read field by field instead of through a JSON constructor.
                    // Example: {"restaurant_id":7,"restaurant_name":"X","amount":12.5} gives
                    // RestaurantPoints(7, "X", 12.5). A missing key makes the getter throw.
                    int restaurantsPointsCount = res.length();
                    List<RestaurantPoints> restaurantsPoints = new ArrayList<>(restaurantsPointsCount);
                    for (int i = 0; i < restaurantsPointsCount; i++) {
                        JSONObject restaurantPoints = res.getJSONObject(i);

                        // This local restaurantId belongs to each array element and is separate
                        // from the page parameter.
                        int restaurantId = restaurantPoints.getInt("restaurant_id");
                        String restaurantName = restaurantPoints.getString("restaurant_name");
                        // The amount is read with getDouble, so an integer value in the JSON also
                        // parses, for example 3 becomes 3.0.
                        double points = restaurantPoints.getDouble("amount");
                        restaurantsPoints.add(new RestaurantPoints(restaurantId, restaurantName, points));
                    }
                    // Entries keep the server's order, and an empty array gives an empty list
                    // rather than null.
                    onRequestCompletedListener.run(restaurantsPoints, null);
                });
    }

}
