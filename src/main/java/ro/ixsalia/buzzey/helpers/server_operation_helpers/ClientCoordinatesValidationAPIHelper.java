/*
 * Sends the device's latitude and longitude to the server as one comma-joined parameter, along
 * with the shared user's credentials. The check passes only if the server answers with the shared
 * user's id. The listener receives a null pair on success or when there is no response, and an
 * error pair otherwise.
 */
package ro.ixsalia.buzzey.helpers.server_operation_helpers;

import android.content.Context;
import android.util.Pair;

import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;
import ro.ixsalia.buzzey.components.operations.AsyncServerRequest;
import ro.ixsalia.buzzey.helpers.FormattingHelper;
import ro.ixsalia.buzzey.model.user.User;

public abstract class ClientCoordinatesValidationAPIHelper {

    public static AsyncServerRequest validateCoordinates(Context context, double clientLatitude, double clientLongitude, OneParameterRunnable<Pair<String, String>> onRequestCompletedListener) {
        User sharedUser = User.getSharedUser();
        // Both coordinates are formatted with the same helper and argument, so the parameter is
        // always the latitude string, a comma, then the longitude string.
        String clientLatitudeString = FormattingHelper.getFormattedString(clientLatitude, 10);
        String clientLongitudeString = FormattingHelper.getFormattedString(clientLongitude, 10);

        return new AsyncServerRequest(context, R.string.server_response_type_coordinates_validation, Constants.Api.VALIDATE_COORDINATES)
                .addParameter("clientEmailOrPhone", sharedUser.getAuthenticationIdentifier())
                .addParameter("clientPassword", sharedUser.getUserPassword())
                .addParameter("clientCoordinates", clientLatitudeString + "," + clientLongitudeString)
                .checkForInternetAccess()
                .post((response, error) -> {
                    Integer res = (Integer) response;
                    if (error != null) {
                        // The whole error pair is passed on here, unlike most sibling helpers,
                        // which pass only its first element.
                        onRequestCompletedListener.run(error);
                        return;
                    }
                    if (res == null) {
                        onRequestCompletedListener.run(null);
                        return;
                    }
                    // The server's answer is taken as valid only when it equals the current user's
                    // id. Any other integer is turned into a synthetic invalid-response error
                    // built from the same response type resource.
                    if (res != sharedUser.getUserId()) {
                        onRequestCompletedListener.run(AsyncServerRequest.invalidServerResponseErrorResponse(
                                context, R.string.server_response_type_coordinates_validation));
                        return;
                    }
                    // Success and the no-response case both end in run(null), so the listener
                    // cannot tell them apart.
                    onRequestCompletedListener.run(null);
                });

    }

}
