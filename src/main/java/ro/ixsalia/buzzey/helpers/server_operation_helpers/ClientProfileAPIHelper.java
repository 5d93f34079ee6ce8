/*
 * Holds account operations against the server: three ways to sign in, then reading and changing
 * profile details, email, phone, and deleting the account. The sign-in calls fill the shared User
 * from the JSON the server returns. The later calls sign in with the credentials that the sign-in
 * stored on the shared User, so a sign-in has to have succeeded first. Each listener gets a null
 * string on success or on an empty response, or an error string.
 */
package ro.ixsalia.buzzey.helpers.server_operation_helpers;

import android.content.Context;
import android.graphics.Bitmap;

import org.joda.time.LocalDate;
import org.json.JSONObject;

import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;
import ro.ixsalia.buzzey.components.operations.AsyncServerRequest;
import ro.ixsalia.buzzey.helpers.FormattingHelper;
import ro.ixsalia.buzzey.model.user.User;

public abstract class ClientProfileAPIHelper {

    /**
     * Signs in with a Firebase user id and token plus a device uuid. The phone number stored
     * locally is the one passed in, not one read from the response. The server's password_token
     * becomes the user's password for every later authenticated call.
     */
    public static AsyncServerRequest authenticateUser(Context context, String firebaseUserId, String phoneNumber, String uuid, String firebaseUserIdToken, OneParameterRunnable<String> onRequestCompletedListener) {
        return new AsyncServerRequest(context, R.string.server_response_type_account, Constants.Api.AUTHENTICATE_WITH_FIREBASE_TOKEN)
                .addParameter("firebaseUserId", firebaseUserId)
                .addParameter("clientPhoneNumber", phoneNumber)
                .addParameter("uuid", uuid)
                .addParameter("firebaseUserIdToken", firebaseUserIdToken)
                .checkForInternetAccess()
                .post((response, error) -> {
                    JSONObject res = (JSONObject) response;
                    if (error != null) {
                        onRequestCompletedListener.run(error.first);
                        return;
                    }
                    if (res == null) {
                        onRequestCompletedListener.run(null);
                        return;
                    }
                    // The shared user is looked up inside the callback, when the response arrives,
                    // rather than when the request is built.
                    User user = User.getSharedUser();
                    // Gender is read as an ordinal into User.Gender.values(). A number outside the
                    // enum's range throws ArrayIndexOutOfBoundsException, and a missing key makes
                    // the JSONObject getter throw.
                    user.userDetailsEdited(res.getString("uuid"), res.getInt("id"), res.getString("email"), phoneNumber, res.getString("password_token"), res.getString("name"), User.Gender.values()[res.getInt("gender")]);

                    onRequestCompletedListener.run(null);
                });
    }

    /**
     * Signs in with only the device uuid. Unlike the Firebase path, the phone is taken from the
     * response's phone field, so the response must carry every key read below.
     */
    public static AsyncServerRequest authenticateAnonymousUser(Context context, String uuid, OneParameterRunnable<String> onRequestCompletedListener) {
        return new AsyncServerRequest(context, R.string.server_response_type_account, Constants.Api.AUTHENTICATE_WITH_UUID)
                .addParameter("uuid", uuid)
                .checkForInternetAccess()
                .post((response, error) -> {
                    JSONObject res = (JSONObject) response;
                    if (error != null) {
                        onRequestCompletedListener.run(error.first);
                        return;
                    }
                    if (res == null) {
                        onRequestCompletedListener.run(null);
                        return;
                    }
                    User user = User.getSharedUser();
                    user.userDetailsEdited(res.getString("uuid"), res.getInt("id"), res.getString("email"), res.getString("phone"), res.getString("password_token"), res.getString("name"), User.Gender.values()[res.getInt("gender")]);

                    onRequestCompletedListener.run(null);
                });
    }

    /**
     * Kiosk sign-in sends the restaurant phone and passcode as the usual email-or-phone and
     * password parameters.
     */
    public static AsyncServerRequest authenticateKioskUser(Context context, String restaurantPhoneNumber, String passcode, OneParameterRunnable<String> onRequestCompletedListener) {
        return new AsyncServerRequest(context, R.string.server_response_type_account, Constants.Api.AUTHENTICATE_KIOSK_WITH_PASSCODE)
                .addParameter("clientEmailOrPhone", restaurantPhoneNumber)
                .addParameter("clientPassword", passcode)
                .checkForInternetAccess()
                .post((response, error) -> {
                    JSONObject res = (JSONObject) response;
                    if (error != null) {
                        onRequestCompletedListener.run(error.first);
                        return;
                    }
                    if (res == null) {
                        onRequestCompletedListener.run(null);
                        return;
                    }
                    User user = User.getSharedUser();
                    // The passcode itself is stored as the password, and gender is fixed to MALE
                    // instead of being read from the response.
                    user.userDetailsEdited(res.getString("uuid"), res.getInt("id"), res.getString("email"), restaurantPhoneNumber, passcode, res.getString("name"), User.Gender.MALE);

                    onRequestCompletedListener.run(null);
                });
    }

    /**
     * Reloads the profile. uuid, id, phone and password are kept from the shared user, while
     * email, name, about, birth date and gender come from the response, through the longer
     * userDetailsEdited overload. This constructor takes the resolved string, not the resource id.
     */
    public static AsyncServerRequest getDetails(Context context, OneParameterRunnable<String> onRequestCompletedListener) {
        User sharedUser = User.getSharedUser();
        return new AsyncServerRequest(context, context.getString(R.string.server_response_type_account), Constants.Api.GET_DETAILS)
                .addParameter("clientEmailOrPhone", sharedUser.getAuthenticationIdentifier())
                .addParameter("clientPassword", sharedUser.getUserPassword())
                .checkForInternetAccess()
                .reloadUserAccount()
                .post((response, error) -> {
                    JSONObject res = (JSONObject) response;
                    if (error != null) {
                        onRequestCompletedListener.run(error.first);
                        return;
                    }
                    if (res == null) {
                        onRequestCompletedListener.run(null);
                        return;
                    }
                    // The date_of_birth text is parsed by FormattingHelper.getDateFromString
                    // before being stored.
                    LocalDate accountDateOfBirth = FormattingHelper.getDateFromString(res.getString("date_of_birth"));

                    sharedUser.userDetailsEdited(sharedUser.getUUID(), sharedUser.getUserId(), res.getString("email"), sharedUser.getPhoneNumber(), sharedUser.getUserPassword(), res.getString("name"), res.getString("about"), accountDateOfBirth, User.Gender.values()[res.getInt("gender")]);

                    onRequestCompletedListener.run(null);
                });
    }

    /**
     * Sends profile edits. When the server answers with the user's own id, the local user is
     * updated from the arguments, not from the response. The icon parameter is added only when a
     * bitmap is given, and clearing is a separate flag, so a caller can also send neither.
     */
    public static AsyncServerRequest updateDetails(Context context, Bitmap accountIcon, boolean shouldClearIcon, String name, String about, LocalDate dateOfBirth, User.Gender gender, OneParameterRunnable<String> onRequestCompletedListener) {
        User sharedUser = User.getSharedUser();
        // The chain stops before post because the callback refers to this variable. It has to be
        // assigned, and stay effectively final, before the lambda is created.
        AsyncServerRequest updateDetailsRequest = new AsyncServerRequest(context, context.getString(R.string.server_response_type_account_id), Constants.Api.UPDATE_DETAILS)
                .addParameter("clientEmailOrPhone", sharedUser.getAuthenticationIdentifier())
                .addParameter("clientPassword", sharedUser.getUserPassword())
                .addParameter("clientShouldClearIcon", shouldClearIcon ? "1" : "")
                .addParameter("clientName", name)
                .addParameter("clientAbout", about)
                .addParameter("clientGender", gender.ordinal())
                .checkForInternetAccess();
        if (accountIcon != null) {
            updateDetailsRequest.addParameter("clientIcon", accountIcon);
        }
        // A null birth date is sent as an empty string rather than being left out, so the
        // parameter is always present.
        updateDetailsRequest.addParameter("clientDateOfBirth", dateOfBirth != null ? FormattingHelper.getFormattedDateString(dateOfBirth) : "");

        updateDetailsRequest.post((response, error) -> {
            Integer res = (Integer) response;
            if (error != null) {
                onRequestCompletedListener.run(error.first);
                return;
            }
            if (res == null) {
                onRequestCompletedListener.run(null);
                return;
            }
            // An id other than the user's own is reported through the instance's invalid-response
            // helper, passing that pair's second element. Other errors pass the first element.
            if (res != sharedUser.getUserId()) {
                onRequestCompletedListener.run(updateDetailsRequest.invalidServerResponseErrorResponse().second);
                return;
            }

            // Identity fields are copied from the shared user, so only name, about, birth date and
            // gender change locally.
            sharedUser.userDetailsEdited(sharedUser.getUUID(), sharedUser.getUserId(), sharedUser.getEmailAddress(), sharedUser.getPhoneNumber(), sharedUser.getUserPassword(), name, about, dateOfBirth, gender);

            onRequestCompletedListener.run(null);
        });

        return updateDetailsRequest;
    }

    /**
     * Changes the email address. Only after the server echoes the user's id is
     * userEmailAddressChangeCompleted called with the new address.
     */
    public static AsyncServerRequest updateEmailAddress(Context context, String newEmailAddress, OneParameterRunnable<String> onRequestCompletedListener) {
        User sharedUser = User.getSharedUser();
        AsyncServerRequest updateEmailAddressRequest = new AsyncServerRequest(context, context.getString(R.string.server_response_type_account_id), Constants.Api.UPDATE_EMAIL_ADDRESS)
                .addParameter("clientEmailOrPhone", sharedUser.getAuthenticationIdentifier())
                .addParameter("clientPassword", sharedUser.getUserPassword())
                .addParameter("newClientEmailAddress", newEmailAddress)
                .checkForInternetAccess();

        updateEmailAddressRequest.post((response, error) -> {
            Integer res = (Integer) response;
            if (error != null) {
                onRequestCompletedListener.run(error.first);
                return;
            }
            if (res == null) {
                onRequestCompletedListener.run(null);
                return;
            }
            if (res != sharedUser.getUserId()) {
                onRequestCompletedListener.run(updateEmailAddressRequest.invalidServerResponseErrorResponse().second);
                return;
            }

            sharedUser.userEmailAddressChangeCompleted(newEmailAddress);

            onRequestCompletedListener.run(null);
        });

        return updateEmailAddressRequest;
    }

    /**
     * Changes the phone number with the same echo-the-id check as the email change, then calls
     * userPhoneNumberChangeCompleted.
     */
    public static AsyncServerRequest updatePhoneNumber(Context context, String newPhoneNumber, OneParameterRunnable<String> onRequestCompletedListener) {
        User sharedUser = User.getSharedUser();
        AsyncServerRequest updatePhoneNumberRequest = new AsyncServerRequest(context, context.getString(R.string.server_response_type_account_id), Constants.Api.UPDATE_PHONE_NUMBER)
                .addParameter("clientEmailOrPhone", sharedUser.getAuthenticationIdentifier())
                .addParameter("clientPassword", sharedUser.getUserPassword())
                .addParameter("newClientPhoneNumber", newPhoneNumber)
                .checkForInternetAccess();

        updatePhoneNumberRequest.post((response, error) -> {
            Integer res = (Integer) response;
            if (error != null) {
                onRequestCompletedListener.run(error.first);
                return;
            }
            if (res == null) {
                onRequestCompletedListener.run(null);
                return;
            }
            if (res != sharedUser.getUserId()) {
                onRequestCompletedListener.run(updatePhoneNumberRequest.invalidServerResponseErrorResponse().second);
                return;
            }

            sharedUser.userPhoneNumberChangeCompleted(newPhoneNumber);

            onRequestCompletedListener.run(null);
        });

        return updatePhoneNumberRequest;
    }

    /**
     * Asks the server to delete the account. On a matching id the listener is told of success, and
     * this method itself leaves the shared user untouched.
     */
    public static AsyncServerRequest deleteAccount(Context context, OneParameterRunnable<String> onRequestCompletedListener) {
        User sharedUser = User.getSharedUser();
        AsyncServerRequest deleteAccountRequest = new AsyncServerRequest(context, context.getString(R.string.server_response_type_account_id), Constants.Api.DELETE_ACCOUNT)
                .addParameter("clientEmailOrPhone", sharedUser.getAuthenticationIdentifier())
                .addParameter("clientPassword", sharedUser.getUserPassword())
                .checkForInternetAccess();

        deleteAccountRequest.post((response, error) -> {
            Integer res = (Integer) response;
            if (error != null) {
                onRequestCompletedListener.run(error.first);
                return;
            }
            if (res == null) {
                onRequestCompletedListener.run(null);
                return;
            }
            if (res != sharedUser.getUserId()) {
                onRequestCompletedListener.run(deleteAccountRequest.invalidServerResponseErrorResponse().second);
                return;
            }

            onRequestCompletedListener.run(null);
        });

        return deleteAccountRequest;
    }

}
