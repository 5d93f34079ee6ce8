package ro.ixsalia.buzzey.components.operations;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.LocalAsyncTask;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;
import ro.ixsalia.buzzey.helpers.FirebaseHelper;
import ro.ixsalia.buzzey.helpers.NavigationHelper;
import ro.ixsalia.buzzey.helpers.TextHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;

/**
 * This class is used to asynchronously perform a server request.
 */
public class AsyncServerRequest {

    // Request parameters dictionary.
    private final Map requestParameters = new HashMap();

    /**
     * Also used to show dialogs. The account-reload and sign-out paths cast it to
     * AppCompatActivity, so it must be an activity when those run.
     */
    private final Context context;

    /**
     * The error type, used to specify what server action failed in case of invalid response.
     */
    private final String responseTypeName;

    private final String serverURLString;

    /**
     * Replaced on every attempt, including authentication retries, so cancel() always reaches the
     * latest task.
     */
    private PerformRequestAsyncTask requestAsyncTask;

    private boolean shouldCheckForInternetAccess;

    /**
     * Set by cancel() and checked after each asynchronous check step, so a cancelled request never
     * starts its task.
     */
    private boolean isCancelled;

    private boolean shouldReloadUserAccount;

    /**
     * The three dialogs are static, so at most one of each kind exists across all requests. Any
     * instance's cancel() closes the shared no-internet and authentication dialogs.
     */
    private static AppCompatDialog noInternetDialog;

    private static AppCompatDialog userAuthenticationFailedDialog;

    private static AppCompatDialog userAccountReloadFailedDialog;

    /**
     * Simple callback interface that is used to notify when an operation has completed or not.
     */
    public interface RequestCompletionRunnable {
        /**
         * responseObject is the raw "Success" value on success and null on failure. errorTuple is
         * null on success, otherwise (display message, server error string).
         */
        void run(Object responseObject, Pair<String, String> errorTuple) throws JSONException;
    }

    /**
     * Creates a new request with the specified server URL string and error type.
     *
     * @param context          The context on which this request is performed.
     * @param responseTypeName A string that stores the name of the response (used for generating error messages).
     * @param serverURLString  The request's URL string.
     */
    public AsyncServerRequest(Context context, String responseTypeName, String serverURLString) {
        this.context = context;
        this.responseTypeName = responseTypeName;
        this.serverURLString = serverURLString;
    }

    public Pair<String, String> invalidServerResponseErrorResponse() {
        return invalidServerResponseErrorResponse(context, responseTypeName);
    }

    /**
     * Returns a special error message used when the server response is invalid.
     *
     * @param context          The context used to create this response.
     * @param responseTypeName The name of the response type that was expected.
     * @return The error message tuple.
     */
    public static Pair<String, String> invalidServerResponseErrorResponse(Context context, String responseTypeName) {
        // Both elements hold the same text, because this case has no separate server error string.
        String errorString = String.format(context.getString(R.string.server_error_invalid_response), responseTypeName);
        return new Pair(errorString, errorString);
    }

    public static Pair<String, String> invalidServerResponseErrorResponse(Context context, int responseTypeNameResourceId) {
        return invalidServerResponseErrorResponse(context, context.getString(responseTypeNameResourceId));
    }

    /**
     * Runs the completion. If it throws JSONException or ClassCastException, runs it again with
     * null and the invalid-response error. A JSONException from that second run is dropped, and
     * any other exception propagates.
     */
    private static void invokeCompletion(Context context, String responseTypeName, RequestCompletionRunnable operationCompletion, Object responseObject, Pair errorResponse) {
        try {
            operationCompletion.run(responseObject, errorResponse);
        } catch (ClassCastException e) {
            // The completion may expect a Double or a Long where the response holds an Integer -
            // retry with the converted value.
            // A JVM appends " (... in module java.base ...)" to the message: dropped first.
            String exceptionMessage = e.getMessage() == null ? null : e.getMessage().replaceFirst(" \\(.*\\)$", "");
            // Depends on the exception message ending with the expected class name, and only
            // Integer responses are converted. The retried value is a Double or Long, so recursion
            // stops after one level. A ClassCastException thrown anywhere inside the completion
            // also lands here, not only one from the argument cast.
            if (exceptionMessage != null && responseObject instanceof Integer) {
                if (exceptionMessage.endsWith(Double.class.getName())) {
                    invokeCompletion(context, responseTypeName, operationCompletion, ((Number) responseObject).doubleValue(), errorResponse);
                    return;
                }
                if (exceptionMessage.endsWith(Long.class.getName())) {
                    invokeCompletion(context, responseTypeName, operationCompletion, ((Number) responseObject).longValue(), errorResponse);
                    return;
                }
            }
            DebugLog.error("Server Request - response object has wrong type: " + e);
            try {
                operationCompletion.run(null, invalidServerResponseErrorResponse(context, responseTypeName));
            } catch (JSONException ignored) {
            }
        } catch (JSONException e) {
            DebugLog.error("Server Request - could not parse response object: " + e);
            try {
                operationCompletion.run(null, invalidServerResponseErrorResponse(context, responseTypeName));
            } catch (JSONException ignored) {
            }
        }
    }

    private void invokeCompletion(RequestCompletionRunnable operationCompletion, Object responseObject, String errorResponse) {
        // Errors raised locally use the same text as both message and error string.
        invokeCompletion(context, responseTypeName, operationCompletion, responseObject, new Pair(errorResponse, errorResponse));
    }

    /**
     * Convenience constructor.
     * Creates a new request whose response type name is given as a string resource.
     *
     * @param context          The context on which this request is performed.
     * @param responseTypeName A string resource that stores the name of the response (used for generating error messages).
     * @param serverURLString  The request's URL string.
     */
    public AsyncServerRequest(Context context, int responseTypeName, String serverURLString) {
        this(context, context.getString(responseTypeName), serverURLString);
    }

    /**
     * Adds the specified parameter with the specified key into the request.
     *
     * @param key            Parameter's key.
     * @param parameterValue Parameter value: a byte array, a File, a Bitmap or any other value sent as text.
     * @return The operation itself for command chaining.
     */
    public AsyncServerRequest addParameter(String key, Object parameterValue) {
        // A repeated key replaces the earlier value, and HashMap sends parts in hash order, not
        // insertion order. The task gets this same map by reference, so parameters added after
        // post() may or may not be sent.
        requestParameters.put(key, parameterValue);
        return this;
    }

    /**
     * Posts a new request to the specified server URL.
     *
     * @param operationCompletion A runnable that is run when the operation ends.
     * @return The operation itself for command chaining.
     */
    public AsyncServerRequest post(RequestCompletionRunnable operationCompletion) {
        performRequest(operationCompletion, true);

        return this;
    }

    /**
     * Cancels the operation.
     */
    public void cancel() {
        // Set before the task is cancelled, so pending internet and account-check callbacks also
        // stop. The account-reload dialog is left open.
        isCancelled = true;

        if (requestAsyncTask != null) {
            requestAsyncTask.cancel(true);
        }

        dismissNoInternetDialog();
        dismissUserAuthenticationFailedDialog();
    }

    /**
     * Order is connectivity check, then optional account reload, then the HTTP task. A failing
     * step completes with its title string as both message and error string and skips the rest.
     * After an authentication failure, Retry restarts the whole chain, checks included.
     */
    private void performRequest(RequestCompletionRunnable operationCompletion, boolean shouldPostData) {
        // Check if we need to check for internet access.
        optionallyCheckInternetAccess(hasInternet -> {
            // No need to continue if the operation was cancelled
            if (isCancelled) {
                return;
            }

            if (!(Boolean) hasInternet) {
                // We don't have internet - no use to check for updated user account!
                invokeCompletion(operationCompletion, null, context.getString(R.string.server_error_no_internet_title));
                return;
            }

            // Check if we need to reload the user account.
            optionallyReloadUserAccount(reloadSuccess -> {
                // No need to continue if the operation was cancelled
                if (isCancelled) {
                    return;
                }

                if (!(Boolean) reloadSuccess) {
                    // The user account could not be reloaded - no use to try to perform the request!
                    invokeCompletion(operationCompletion, null, context.getString(R.string.profile_details_loading_account_details_error_title));
                    return;
                }

                // The user account has been successfully reloaded (or we don't need to) - we can now start the request!
                requestAsyncTask = new PerformRequestAsyncTask(context, responseTypeName, serverURLString, requestParameters, shouldPostData, (responseObject, errorTuple) -> {
                    // Let's also check if a new user authentication operation is necessary.
                    if (checkUserAuthentication(context, serverURLString, errorTuple != null ? errorTuple.second : null, () -> performRequest(operationCompletion, shouldPostData))) {
                        // User is properly authenticated - we can run the operation completion
                        operationCompletion.run(responseObject, errorTuple);
                    }
                });
                requestAsyncTask.execute(new Void[0]);
            });
        });
    }

    /**
     * Returns (null, null) when there is no "Error" key, which parseResponse treats as no error.
     * Otherwise returns (display message, raw "Error" value). A missing "ErrorMessage" or an
     * unreadable parameters array gives the invalid-response error instead.
     */
    public static Pair parseJSONErrorResponse(Context context, String requestResponseName, JSONObject jsonResponse) {
        if (!jsonResponse.has("Error")) {
            return new Pair(null, null);
        }

        String errorString = null;
        try {
            errorString = jsonResponse.getString("Error");
        } catch (JSONException e) {
            DebugLog.error("Server Request - could not obtain error response: " + e);
            return invalidServerResponseErrorResponse(context, requestResponseName);
        }
        String error = null;

        try {
            error = jsonResponse.getString("ErrorMessage");
        } catch (JSONException e) {
            DebugLog.error("Server Request - could not obtain error message: " + e);
            return invalidServerResponseErrorResponse(context, requestResponseName);
        }

        // "*" means the error string itself is used as the message.
        if (error.equals("*")) {
            error = errorString;
        }
        if (jsonResponse.has("ErrorMessageParameters")) {
            // Format the error message.
            Object[] errorMessageParameters = null;

            try {
                JSONArray errorMessageParametersArray = jsonResponse.getJSONArray("ErrorMessageParameters");
                final int parametersLength = errorMessageParametersArray.length();
                errorMessageParameters = new Object[parametersLength];
                for (int i = 0; i < parametersLength; i++) {
                    errorMessageParameters[i] = errorMessageParametersArray.get(i);
                }
            } catch (JSONException e) {
                DebugLog.error("Server Request - could not obtain error parameters: " + e);
                return invalidServerResponseErrorResponse(context, requestResponseName);
            }

            // The resource lookup runs before formatting, and every "@" becomes "s" so "%@"
            // placeholders work with String.format. Example: "Limit %@ reached" with [5] gives
            // "Limit 5 reached". An "@" anywhere else in the text is changed too.
            error = getStringResourceFromString(context, error).replace("@", "s");
            try {
                error = String.format(error, errorMessageParameters);
            } catch (IllegalFormatException e) {
                // The message is shown unformatted, and the raw "Error" value is still returned.
                DebugLog.error("Server Request - could not format error message: " + e);
            }
        } else {
            // Error message might be a string resource identifier. Let's check that.
            error = getStringResourceFromString(context, error);
        }

        DebugLog.error("Server Request - error: " + errorString + " - " + error);

        return new Pair(error, errorString);
    }

    private static String getStringResourceFromString(Context context, String string) {
        int stringResourceId = TextHelper.findStringResourceWithValue(string, "server_error_", context);
        // A result of 0 means no resource matched, and the input string is returned unchanged.
        if (stringResourceId != 0) {
            // We found the string - update the error!
            string = context.getString(stringResourceId);
        }
        return string;
    }

    /**
     * When online, calls the completion with true right away. Otherwise shows the no-internet
     * dialog: Retry checks again on the main looper and may show the dialog again, while cancel
     * reports false.
     */
    public static void checkInternetAccess(Context context, OneParameterRunnable operationCompletion) {
        if (!hasInternetAccess(context)) {
            // Closes any earlier dialog first, so only one is on screen.
            dismissNoInternetDialog();

            // Notify error.
            noInternetDialog = DialogHelper.showRetryableErrorMessageDialog(context, builder ->
                    builder.setTitle(R.string.server_error_no_internet_title)
                            .setMessage(R.string.server_error_no_internet_message)
                            .setOnRetry(() ->
                                    new Handler(Looper.getMainLooper()).post(() ->
                                            checkInternetAccess(context, operationCompletion)
                                    )
                            ).setOnCancel(() ->
                                    operationCompletion.run(false)
                            )
            );
        } else {
            // We have internet access - continue!
            operationCompletion.run(true);
        }
    }

    public static void cancelNoInternetDialog() {
        if (noInternetDialog != null && noInternetDialog.isShowing()) {
            // Presses the button at index 1 instead of only closing the dialog.
            // dismissNoInternetDialog closes it without pressing anything.
            DialogHelper.tapButton(noInternetDialog, 1);
        }
        noInternetDialog = null;
    }

    private static void dismissNoInternetDialog() {
        if (noInternetDialog != null) {
            noInternetDialog.dismiss();
        }

        noInternetDialog = null;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("MissingPermission")
    private static boolean hasInternetAccess(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean hasInternet = false;
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                if (nc != null) {
                    hasInternet = nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                }
            } else {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    hasInternet = activeNetwork.isConnectedOrConnecting();
                }
            }
        }

        return hasInternet;
    }

    /**
     * Off by default; without it the request goes out with no connectivity check.
     */
    public AsyncServerRequest checkForInternetAccess() {
        shouldCheckForInternetAccess = true;
        return this;
    }

    private void optionallyCheckInternetAccess(OneParameterRunnable operationCompletion) {
        if (shouldCheckForInternetAccess) {
            checkInternetAccess(context, operationCompletion);
        } else {
            operationCompletion.run(true);
        }
    }

    /**
     * Returns true when the caller may go on. Returns false, after showing a dialog, only when the
     * error string is exactly "Authentication failed!" and the URL is not a close-session call.
     * Retry posts authenticationCompletion to the main looper. The cancel button signs out, which
     * needs context to be an AppCompatActivity.
     */
    public static boolean checkUserAuthentication(Context context, String serverURLString, String errorString, Runnable authenticationCompletion) {
        // We don't need to check user authentication if we are sending a close user session request!
        if (!serverURLString.contains(Constants.Api.CLOSE_SESSION) && errorString != null && errorString.equals("Authentication failed!")) {
            userAuthenticationFailedDialog = DialogHelper.showRetryableErrorMessageDialog(context, builder ->
                    builder.setTitle(R.string.error)
                            .setMessage(R.string.server_error_authentication_failed)
                            .setCancelButtonTitle(R.string.side_menu_sign_out)
                            .setOnRetry(() ->
                                    new Handler(Looper.getMainLooper()).post(authenticationCompletion)
                            ).setOnCancel(() ->
                                    NavigationHelper.signOut((AppCompatActivity) context)
                            )
            );
            return false;
        }

        return true;
    }

    public static void cancelUserAuthenticationFailedDialog() {
        if (userAuthenticationFailedDialog != null && userAuthenticationFailedDialog.isShowing()) {
            DialogHelper.tapButton(userAuthenticationFailedDialog, 1);
        }
        userAuthenticationFailedDialog = null;
    }

    private static void dismissUserAuthenticationFailedDialog() {
        if (userAuthenticationFailedDialog != null) {
            userAuthenticationFailedDialog.dismiss();
        }

        userAuthenticationFailedDialog = null;
    }

    public AsyncServerRequest reloadUserAccount() {
        this.shouldReloadUserAccount = true;
        return this;
    }

    public static void reloadUserAccount(Context context, OneParameterRunnable operationCompletion) {
        // Throws ClassCastException unless context is an AppCompatActivity.
        AppCompatActivity appCompatActivity = (AppCompatActivity) context;
        FirebaseHelper.reloadCurrentUser(appCompatActivity, (errorMessage, signOut) -> {
            if (errorMessage != null) {
                dismissUserAccountReloadFailedDialog();
                userAccountReloadFailedDialog = DialogHelper.showErrorMessageDialog(appCompatActivity, builder ->
                        builder.setTitle(R.string.profile_details_loading_account_details_error_title)
                                .setMessage(errorMessage)
                                .setDialogButtonTitle(signOut ? R.string.side_menu_sign_out : R.string.ok)
                                .setDialogButtonAction(() -> {
                                    // When sign-out is chosen the completion is never called, so
                                    // the request ends with the sign-out.
                                    if (signOut) {
                                        NavigationHelper.signOut(appCompatActivity);
                                    } else {
                                        operationCompletion.run(false);
                                    }
                                })
                );
            } else {
                // User account successfully reloaded!
                operationCompletion.run(true);
            }
        });
    }

    public static void cancelUserAccountReloadFailedDialog() {
        if (userAccountReloadFailedDialog != null && userAccountReloadFailedDialog.isShowing()) {
            // Uses button index 0, whereas the other two dialogs use index 1.
            DialogHelper.tapButton(userAccountReloadFailedDialog, 0);
        }
        userAccountReloadFailedDialog = null;
    }

    private static void dismissUserAccountReloadFailedDialog() {
        if (userAccountReloadFailedDialog != null) {
            userAccountReloadFailedDialog.dismiss();
        }

        userAccountReloadFailedDialog = null;
    }

    private void optionallyReloadUserAccount(OneParameterRunnable operationCompletion) {
        if (shouldReloadUserAccount) {
            reloadUserAccount(context, operationCompletion);
        } else {
            operationCompletion.run(true);
        }
    }

    /**
     * Static and holding only a weak reference to the context, so a running request does not keep
     * an activity alive. The result is (Success value, null) on success or (null, (message, error
     * string)) on failure. It is null when the context was collected.
     */
    private static class PerformRequestAsyncTask extends LocalAsyncTask {

        private final String serverURLString;
        private final String responseTypeName;
        private final RequestCompletionRunnable operationCompletion;
        private final WeakReference<Context> contextWeakReference;
        private final Map requestParameters;
        private final boolean shouldPostData;

        PerformRequestAsyncTask(Context context, String responseTypeName, String serverURLString, Map requestParameters, boolean shouldPostData, RequestCompletionRunnable operationCompletion) {
            this.contextWeakReference = new WeakReference<>(context);
            this.responseTypeName = responseTypeName;
            this.serverURLString = serverURLString;
            this.requestParameters = requestParameters;
            this.shouldPostData = shouldPostData;
            this.operationCompletion = operationCompletion;
        }

        /**
         * Bridges the raw LocalAsyncTask signatures to the typed methods below.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return doInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPostExecute((Pair) result);
        }

        protected Pair doInBackground(Void... voids) {
            // Perform the server request.
            String responseString = performRequest();

            if (responseString == null) {
                // Notify the main thread about the error.
                return invalidServerResponseError();
            }

            return parseResponse(responseString);
        }

        protected void onPostExecute(Pair response) {
            if (isCancelled()) {
                return;
            }

            // A cleared weak reference stays cleared. If doInBackground returned null for a lost
            // context, this also skips, and the completion never runs.
            Context context = contextWeakReference.get();
            if (context != null) {
                invokeCompletion(context, responseTypeName, operationCompletion, response.first, (Pair) response.second);
            }
        }

        private Request createRequest() {
            // Set up request URL.
            HttpUrl requestURLString = HttpUrl.parse(this.serverURLString);
            // An unparsable URL gives a null request, which is reported as an invalid response.
            if (requestURLString == null) {
                DebugLog.error("Could not create request URL!");
                return null;
            }
            Request.Builder requestBuilder = new Request.Builder();

            HttpUrl.Builder httpUrlBuilder = requestURLString.newBuilder();

            // Parameters are either sent as multipart HTTP POST data or added to the URL query.
            Set keys = this.requestParameters.keySet();
            if (this.shouldPostData) {
                // Create request and add values into multipart HTTP POST data fields.
                MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM);
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                for (Object key : keys) {
                    Object requestParameter = this.requestParameters.get(key);

                    // Keys must be Strings, or the casts below throw.
                    if (requestParameter instanceof byte[]) {
                        // Add new binary parameter to request.
                        multipartBodyBuilder.addFormDataPart((String) key, (String) key,
                                RequestBody.create(MediaType.parse("application/octet-stream"),
                                        (byte[]) requestParameter));
                    } else if (requestParameter instanceof File) {
                        // Add new file to request.
                        File file = (File) requestParameter;
                        String fileName = file.getName();
                        // Takes the text after the last dot, lowercased, so "Photo.JPG" gives
                        // "jpg". A name without a dot gives the whole name, because lastIndexOf
                        // returns -1 and adding 1 makes 0.
                        String extension = fileName.substring(fileName.lastIndexOf('.') + 1)
                                .toLowerCase(Locale.US);
                        String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
                        if (mimeType == null) {
                            mimeType = "application/octet-stream";
                        }
                        multipartBodyBuilder.addFormDataPart((String) key, fileName,
                                RequestBody.create(MediaType.parse(mimeType), file));
                    } else if (requestParameter instanceof Bitmap) {
                        // Add new Bitmap object into request.
                        Bitmap bitmap = (Bitmap) requestParameter;
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // Re-encodes as JPEG at quality 100 whatever the bitmap's source format,
                        // so transparency is lost.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                        String mimeType = mimeTypeMap.getMimeTypeFromExtension("jpg");
                        if (mimeType == null) {
                            mimeType = "application/octet-stream";
                        }
                        multipartBodyBuilder.addFormDataPart((String) key, (String) key,
                                RequestBody.create(MediaType.parse(mimeType),
                                        byteArrayOutputStream.toByteArray()));
                    } else {
                        // Any other value is sent as text, and a null value becomes "null".
                        multipartBodyBuilder.addFormDataPart((String) key, String.valueOf(requestParameter));
                    }
                }

                // Add request body.
                requestBuilder.post(multipartBodyBuilder.build());
            } else {
                // Without post data the request stays a GET, and each value goes into the query
                // via String.valueOf.
                for (Object key : keys) {
                    httpUrlBuilder.addQueryParameter((String) key, String.valueOf(requestParameters.get(key)));
                }
            }

            return requestBuilder.url(httpUrlBuilder.build())
                    .build();
        }

        private String performRequest() {
            // Create new request.
            Request request = createRequest();
            if (request == null) {
                DebugLog.error("Could not create request!");
                return null;
            }

            // Perform request.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            // A new client is built for each request, with 10 s connect and write timeouts and a
            // 30 s read timeout. execute() blocks this background thread.
            Call call = okHttpClient.newCall(request);
            Response response;
            try {
                response = call.execute();
            } catch (IOException e) {
                DebugLog.error("Server Request - error executing: " + e);
                return null;
            }

            // A non-2xx status returns null, so the caller sees the generic invalid-response error
            // rather than the server's message.
            if (!response.isSuccessful()) {
                response.close();
                // Failed request because of server error.
                DebugLog.error("Server Request - server error: " + response.code() + " " + response.message());
                return null;
            }

            // Obtain response body.
            String responseString;
            try {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    responseString = responseBody.string();
                    responseBody.close();
                } else {
                    // A missing body becomes "", which then fails JSON parsing and is reported as
                    // invalid.
                    responseString = "";
                }
            } catch (IOException e) {
                DebugLog.error("Server Request - server response error " + e);
                return null;
            } finally {
                response.close();
            }

            return responseString;
        }

        private Pair handleErrorResponse(JSONObject jsonResponse) {
            Context context = contextWeakReference.get();
            // With the context gone this returns null, which parseResponse treats as no error, so
            // it goes on to the success check.
            if (context == null) {
                return null;
            }
            return parseJSONErrorResponse(context, responseTypeName, jsonResponse);
        }

        /**
         * Requires a "Success" key. A JSON null value comes back as JSONObject.NULL, not Java
         * null, so it still counts as success.
         */
        private Object handleSuccessResponse(JSONObject jsonResponse) {
            // Check if we have a successful response.
            if (!jsonResponse.has("Success")) {
                // Invalid response.
                DebugLog.error("Server Request - invalid response!");
                return null;
            }

            // Save response into result.
            Object resultObject;
            try {
                resultObject = jsonResponse.get("Success");
            } catch (JSONException e) {
                DebugLog.error("Server Request - could not obtain response object: " + e);
                return null;
            }
            return resultObject;
        }

        private Pair parseResponse(String responseString) {
            // Check if we have a JSON response.
            JSONObject jsonResponse;
            try {
                jsonResponse = new JSONObject(responseString);
            } catch (JSONException e) {
                DebugLog.error("Server Request - response is not in JSON format: " + e);
                return invalidServerResponseError();
            }

            // Handle potential error response.
            Pair errorResponse = handleErrorResponse(jsonResponse);
            // An error takes precedence, so a response holding both "Error" and "Success" is
            // reported as an error.
            if (errorResponse != null && (errorResponse.first != null || errorResponse.second != null)) {
                return serverErrorWithResponse(errorResponse);
            }

            // Handle success response.
            Object successResponse = handleSuccessResponse(jsonResponse);
            if (successResponse == null) {
                return invalidServerResponseError();
            }

            return new Pair(successResponse, null);
        }

        private Pair serverErrorWithResponse(Pair responseString) {
            // Notify the main thread about the server error.
            return new Pair(null, responseString);
        }

        /**
         * Returns null when the context is gone, and onPostExecute then skips as well.
         */
        private Pair invalidServerResponseError() {
            // Notify the main thread about the error.
            Context context = contextWeakReference.get();
            if (context != null) {
                Pair responseString = invalidServerResponseErrorResponse(context, responseTypeName);
                return serverErrorWithResponse(responseString);
            }
            return null;
        }
    }
}
