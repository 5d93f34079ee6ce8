package ro.ixsalia.buzzey.helpers.server_operation_helpers;

import android.content.Context;

import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.runnables.TwoParametersRunnable;
import ro.ixsalia.buzzey.components.operations.AsyncServerRequest;
import ro.ixsalia.buzzey.model.user.User;

/**
 * Static helper for support requests. The parameter names differ from the client-only endpoints.
 */
public abstract class UserSupportAPIHelper {

    /**
     * Performs an API call to customer support.
     *
     * @param context                 The context.
     * @param category                The category of the request.
     * @param message                 The message.
     * @param onServerResponseCommand The callback to call when a server response
     *                                is obtained. The callback receives two parameters: the
     *                                id of the newly created support request, and
     *                                an error message or null if no error occurred.
     * @return The resulting async server request.
     */
    public static AsyncServerRequest sendSupportRequest(Context context,
                                                        String category,
                                                        String message,
                                                        final TwoParametersRunnable onServerResponseCommand) {
        User user = User.getSharedUser();
        // This endpoint names its credentials userEmailOrPhone and userPassword. isClient is set
        // to 1 to mark the sender as a client user.
        return new AsyncServerRequest(context,
                R.string.server_response_type_support_request_id,
                Constants.Api.SEND_SUPPORT_REQUEST)
                .addParameter("userEmailOrPhone", user.getAuthenticationIdentifier())
                .addParameter("userPassword", user.getUserPassword())
                .addParameter("isClient", 1)
                .addParameter("category", category)
                .addParameter("message", message)
                .checkForInternetAccess()
                .post((result, error) -> {
                    Integer jsonPayload = (Integer) result;

                    // The callback gets (null, message) on error and (null, null) when no id came
                    // back. On success it gets (id, null).
                    if (error != null) {
                        // it seems that there was a problem
                        onServerResponseCommand.run(null, error.first);
                    } else if (jsonPayload == null) {
                        // most probably, the server returned no response
                        onServerResponseCommand.run(null, null);
                    } else {
                        onServerResponseCommand.run(jsonPayload, null);
                    }
                });
    }
}
