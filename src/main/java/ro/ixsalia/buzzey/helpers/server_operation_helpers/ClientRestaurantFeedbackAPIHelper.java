/*
 * Posts a food and service rating with a comment for a restaurant table. Device coordinates are
 * added only when a location is known. It hands the listener the integer the server returns or the
 * full error pair. The request also calls reloadUserAccount before posting.
 */
package ro.ixsalia.buzzey.helpers.server_operation_helpers;

import android.content.Context;
import android.location.Location;
import android.util.Pair;

import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.runnables.TwoParametersRunnable;
import ro.ixsalia.buzzey.components.operations.AsyncServerRequest;
import ro.ixsalia.buzzey.helpers.FormattingHelper;
import ro.ixsalia.buzzey.model.user.User;

public abstract class ClientRestaurantFeedbackAPIHelper {

    public static AsyncServerRequest sendRestaurantFeedback(Context context, int restaurantId, int tableId, int foodRating, int serviceRating, String feedbackText, Location clientLocation, TwoParametersRunnable<Integer, Pair<String, String>> onRequestCompletedListener) {
        User sharedUser = User.getSharedUser();
        AsyncServerRequest sendRestaurantFeedbackRequest = new AsyncServerRequest(context, R.string.server_response_type_restaurant_feedback, Constants.Api.SEND_RESTAURANT_FEEDBACK)
                .addParameter("clientEmailOrPhone", sharedUser.getAuthenticationIdentifier())
                .addParameter("clientPassword", sharedUser.getUserPassword())
                .addParameter("restaurantId", restaurantId)
                .addParameter("tableId", tableId)
                .addParameter("foodRating", foodRating)
                .addParameter("serviceRating", serviceRating)
                .addParameter("feedbackComment", feedbackText);
        // With a null location the coordinates parameter is left out entirely, rather than sent
        // empty.
        if (clientLocation != null) {
            // Coordinates use the same format as the validation helper: formatted latitude, a
            // comma, formatted longitude, each formatted with argument 10.
            String clientCoordinates = FormattingHelper.getFormattedString(clientLocation.getLatitude(), 10) + "," +
                    FormattingHelper.getFormattedString(clientLocation.getLongitude(), 10);
            sendRestaurantFeedbackRequest.addParameter("clientCoordinates", clientCoordinates);
        }
        // Internet checking is turned on only after all parameters, including the optional
        // coordinates, have been added.
        return sendRestaurantFeedbackRequest
                .checkForInternetAccess()
                .reloadUserAccount()
                .post((response, error) -> {
                    Integer res = (Integer) response;
                    if (error != null) {
                        onRequestCompletedListener.run(null, error);
                        return;
                    }
                    // There is no separate null check here, so a missing response reaches the
                    // listener as (null, null), the same as the other helpers' empty case.
                    onRequestCompletedListener.run(res, null);
                });
    }

}
