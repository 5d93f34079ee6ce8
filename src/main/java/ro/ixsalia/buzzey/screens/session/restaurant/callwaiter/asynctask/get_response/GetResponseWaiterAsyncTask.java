package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.asynctask.get_response;

import java.io.IOException;
import java.net.ConnectException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.LocalAsyncTask;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;

/**
 * This AsyncTask is intended to call the webservice that get responses from the waiter after the call was
 * performed and a requestId was obtained.
 * <p>
 * Since this is an AsyncTask, it isn't possible to reuse it. It must be instantiated previous
 * to usage. This is the normal behaviour of an AsyncTask from Android.
 */

public class GetResponseWaiterAsyncTask extends LocalAsyncTask<CallParamPojo, Void, CallResult> {

    // Generic Callback for CallWaiter call
    private final Callback callback;

    public GetResponseWaiterAsyncTask(Callback callback) {
        this.callback = callback;
    }


    private Response response = null;
    private String maybeJSON = null;
    private CallResult callResult;

    @Override
    protected CallResult doInBackground(CallParamPojo... inputParams) {
        // Only the first parameter is read. Calling with no parameters throws.
        CallParamPojo params = inputParams[0];
        // setup HTTP client
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .build();

        // POST request sending an HTML-encoded form data
        FormBody.Builder formBodyBuilder = new FormBody.Builder();

        // Add all information to the request
        for (String[] entry : params.getNamesAndValues()) {
            formBodyBuilder.add(entry[0], entry[1]);
        }
        FormBody requestBody = formBodyBuilder.build();

        // Setup request
        Request request = new Request.Builder()
                .url(Constants.Api.GET_REQUEST_RESPONSE)
                .post(requestBody)
                .build();

        // Get a synchronous response or an exception
        Call call = client.newCall(request);
        try {
            // A failed call is only logged, which leaves response null for the check below.
            response = call.execute();
        } catch (IOException e) {
            // Only a ConnectException with the exact message "Network is unreachable" logs a
            // connectivity hint. Any other ConnectException is not logged at all.
            if (e instanceof ConnectException) {
                if ("Network is unreachable".equals(((ConnectException) e).getMessage())) {
                    DebugLog.error("Please connect to Internet");
                }
            } else {
                DebugLog.error("Exception while call webservice " + e);
            }
        }
        // Cancellation is checked after the call returns. A cancelled task returns null, and
        // onCancelled runs instead of onPostExecute.
        if (isCancelled()) {
            if (response != null) {
                response.close();
            }
            return null;
        }

        // A null response means the call threw. onPostExecute then sees a null result.
        if (response == null) {
            DebugLog.error("Response is null");
            return null;
        }

        if (response.isSuccessful()) {
            DebugLog.print("call_waiter", "GET Response is success");

            // the "body" is the actual HTTP response body; it can be successfully parsed as the raw
            // JSON or it may be an error message from the server
            ResponseBody body = response.body();
            if (body != null) {
                try {
                    // A body can be read only once. An empty or unreadable body leaves callResult
                    // null.
                    maybeJSON = body.string();
                    body.close();
                } catch (IOException e) {
                    DebugLog.error("Can't convert response body to String, probably a character set mismatching.");
                }
            }
            if (maybeJSON != null) {
                try {
                    // A body that is not a JSON object is logged and leaves callResult null.
                    callResult = CallResult.fromJSON(new JSONObject(maybeJSON));
                } catch (JSONException e) {
                    DebugLog.error("Can't parse response string to JSON: " + maybeJSON + " " + e);
                }
            }
        } else {
            // Unsuccessful HTTP response, the result stays null
            DebugLog.error("Response code: " + response.code() + ", message: " + response.message());
        }

        // Runs on both the successful and unsuccessful HTTP paths, so the connection is released
        // either way.
        response.close();
        return callResult;
    }


    @Override
    protected void onPostExecute(CallResult callResult) {
        super.onPostExecute(callResult);
        if (callback != null) {
            // A result counts as a success only when it was parsed and isSuccess is true. A null
            // result counts as a failure.
            if (callResult != null && callResult.isSuccess()) {
                callback.onPostExecuteSuccess(callResult);
            } else {
                // Failures are reported only while the shared session is STARTED or
                // PENDING_CONFIRMATION. In any other state the failure is dropped and no callback
                // runs.
                RestaurantTableSession.State state =
                        RestaurantTableSession.getSharedSession().getState();
                if (state == RestaurantTableSession.State.STARTED ||
                        state == RestaurantTableSession.State.PENDING_CONFIRMATION) {
                    callback.onPostExecuteFail(callResult);
                }
            }
        }
    }

    @Override
    protected void onCancelled(CallResult callResult) {
        super.onCancelled(callResult);
        if (callback != null) {
            callback.onCancelled(callResult);
        }
    }


    /**
     * onPostExecuteSuccess always gets a non-null result. onPostExecuteFail and onCancelled may
     * get null.
     */
    public interface Callback {
        void onPostExecuteSuccess(CallResult callResult);

        void onPostExecuteFail(CallResult callResult);

        void onCancelled(CallResult callResult);
    }

}
