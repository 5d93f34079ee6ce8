package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.asynctask.cancel;

import java.io.IOException;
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

/**
 * This AsyncTask performs the actual call to the webservice call of the CANCEL call method,
 * sending the POST data to the server.
 * <p>
 * Since this is an AsyncTask, it isn't possible to reuse it. It must be instantiated previous
 * to usage. This is the normal behaviour of an AsyncTask from Android.
 */

public class CancelWaiterAsyncTask extends LocalAsyncTask<CallParamPojo, Void, CallResult> {

    // Generic Callback for CallWaiter call
    private final Callback callback;

    public CancelWaiterAsyncTask(Callback callback) {
        this.callback = callback;
    }

    private Response response = null;
    private String maybeJSON = null;
    private CallResult callResult;

    @Override
    protected CallResult doInBackground(CallParamPojo... inputParams) {
        // Only the first parameter is used and any others are ignored. Calling with no parameters
        // throws.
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
            // entry[0] is the field name and entry[1] its value, as built by getNamesAndValues.
            formBodyBuilder.add(entry[0], entry[1]);
        }
        FormBody requestBody = formBodyBuilder.build();

        // Setup request
        Request request = new Request.Builder()
                .url(Constants.Api.CANCEL_REQUEST)
                .post(requestBody)
                .build();

        // Get a synchronous response or an exception
        Call call = client.newCall(request);
        try {
            // A network failure is only logged. response stays null and is handled below.
            response = call.execute();
        } catch (IOException e) {
            DebugLog.error("Exception while calling webservice " + e);
        }
        // If the task was cancelled while the call ran, it returns null without reading the body,
        // so onCancelled gets null instead of a result.
        if (isCancelled()) {
            if (response != null) {
                response.close();
            }
            return null;
        }

        // A null response means the call threw. onPostExecute then reports a failure with a null
        // result.
        if (response == null) {
            DebugLog.error("Response is null");
            return null;
        }

        if (response.isSuccessful()) {
            DebugLog.print("call_waiter", "CANCEL Response is success");

            // the "body" is the actual HTTP response body; it can be successfully parsed as the raw
            // JSON or it may be an error message from the server
            ResponseBody body = response.body();
            if (body != null) {
                try {
                    // string() reads the whole body into memory, and a body can be read only once.
                    maybeJSON = body.string();
                    body.close();
                } catch (IOException e) {
                    DebugLog.error("Can't convert response body to String, probably a character set mismatching.");
                }
            }
            // An empty or unreadable body leaves callResult null, which onPostExecute treats as a
            // failure.
            if (maybeJSON != null) {
                try {
                    // A body that is not a JSON object is logged and also leaves callResult null.
                    callResult = CallResult.fromJSON(new JSONObject(maybeJSON));
                } catch (JSONException e) {
                    DebugLog.error("Can't parse response string to JSON: " + maybeJSON + " " + e);
                }
            }
        } else {
            // Unsuccessful HTTP response, the result stays null
            DebugLog.error("Response code: " + response.code() + ", message: " + response.message());
        }

        // Runs for both successful and unsuccessful HTTP codes, so the connection is released
        // either way.
        response.close();
        return callResult;
    }

    @Override
    protected void onPostExecute(CallResult callResult) {
        super.onPostExecute(callResult);
        if (callback != null) {
            // Anything other than a parsed result with isSuccess true goes to onPostExecuteFail,
            // so callers must handle a null result there.
            if (callResult != null && callResult.isSuccess()) {
                callback.onPostExecuteSuccess(callResult);
            } else {
                callback.onPostExecuteFail(callResult);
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
