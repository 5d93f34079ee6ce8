/*
 * Sends one call-waiter request as a form POST and reports the parsed outcome through a Callback.
 * doInBackground builds the form from the CallParamPojo, runs the HTTP call synchronously on the
 * background thread, and turns a successful body into a CallResult. Every failure along the way is
 * logged and yields null. onPostExecute then routes to success or fail, while a cancelled task
 * reports through onCancelled instead.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.asynctask.send_call;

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
 * This is the task that POSTs the call-waiter request and parses the result.
 *
 */
public class SendCallWaiterAsyncTask extends LocalAsyncTask<CallParamPojo, Void, CallResult> {
    private final Callback callback;
    /**
     * Set only when a successful response parses as JSON; otherwise it stays null and null is
     * returned.
     */
    private CallResult callResult;

    public SendCallWaiterAsyncTask(Callback callback) {
        this.callback = callback;
    }

    private Response response = null;
    private String maybeJSON = null;

    @Override
    protected CallResult doInBackground(CallParamPojo... callParams) {

        // Only the first argument is used, and execute must be given at least one CallParamPojo or
        // this throws.
        CallParamPojo callParamPojo = callParams[0];

        // A fresh client is built for each task: 10 s to connect or write, 30 s to wait while
        // reading the reply.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        FormBody.Builder builder = new FormBody.Builder();

        // Pairs are added in the pojo's order; index 0 is the field name and index 1 its value.
        for (String[] nameAndValue : callParamPojo.getNamesAndValues()) {
            builder.add(nameAndValue[0], nameAndValue[1]);
        }
        FormBody formBody = builder.build();

        Request request = new Request.Builder()
                .url(Constants.Api.SEND_CALL_WAITER_REQUEST)
                .post(formBody)
                .build();

        Call call = client.newCall(request);

        try {

            DebugLog.print("call_waiter", "Executing...");
            // Blocks until the server answers or a timeout or network error occurs. On IOException
            // the response stays null.
            response = call.execute();

        } catch (IOException e) {

            DebugLog.error("Exception while call webservice " + e);
        }

        // Cancellation is checked only after the call returns, so the request may already have
        // reached the server. The response is closed to release the connection, and its result is
        // discarded.
        if (isCancelled()) {

            DebugLog.print("call_waiter", "Task is cancelled ignoring results.");
            if (response != null) {
                response.close();
            }
            return null;
        }

        if (response == null) {

            DebugLog.error("Response is null");
            return null;
        }

        // Only 2xx codes are read. Other codes are logged and fall through, so null is returned.
        if (response.isSuccessful()) {

            DebugLog.print("call_waiter", "SEND Response is success");

            ResponseBody responseBody = response.body();
            if (responseBody != null) {

                try {

                    maybeJSON = responseBody.string();
                    responseBody.close();

                } catch (IOException e) {

                    DebugLog.error("Can't convert response body to String, probably a character set mismatching.");
                }
            }

            // Still null when the body is missing or could not be read, and then no parsing is
            // attempted.
            if (maybeJSON != null) {

                try {
                    callResult = CallResult.fromJSON(new JSONObject(maybeJSON));
                } catch (JSONException e) {

                    DebugLog.error("Can't parse response string to JSON: " + maybeJSON + " " + e);
                }
            }

        } else {
            DebugLog.print("call_waiter", "Response is NOT success");
            DebugLog.print("call_waiter",
                    "Response code: " + response.code() + ", message: " + response.message());
        }

        // Every non-null path that has not already returned reaches this point, so the response is
        // closed once whether or not the body was read.
        response.close();

        return callResult;
    }

    @Override
    protected void onPostExecute(CallResult callResult) {
        super.onPostExecute(callResult);

        // Nothing is reported if the task was cancelled in the meantime. A null result (network,
        // HTTP or parse failure) goes to onPostExecuteFail, just like a server "Error" reply.
        if (!isCancelled() && callback != null) {
            if (callResult != null
                    && callResult.isSuccess()) {
                callback.onPostExecuteSuccess(callResult);
            } else {
                callback.onPostExecuteFail(callResult);
            }
        }

    }

    @Override
    protected void onCancelled(CallResult result) {
        super.onCancelled(result);

        if (callback != null) {
            // Receives the value doInBackground returned, which is null when it stopped on
            // cancellation.
            callback.onCancelled(result);
        }
    }

    /**
     * The callback interface used to pass the results to the concrete in-activity task.
     */
    public interface Callback {

        void onPostExecuteSuccess(CallResult result);

        /**
         * result may be null when no usable reply was obtained; otherwise it is a CallResult whose
         * isSuccess is false.
         */
        void onPostExecuteFail(CallResult result);

        void onCancelled(CallResult result);
    }
}
