package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.asynctask.cancel;

import org.json.JSONException;
import org.json.JSONObject;

import ro.ixsalia.buzzey.components.DebugLog;

/**
 * Helper container class to hold the result from the CancelWaiterAsyncTask task
 */

public class CallResult {

    private boolean isSuccess;
    // Success result, just the current requestId from the server/webservice
    private String requestId;
    // Error result, just the error message string, local made or from server
    private String errorMessage;
    // Error result, the JSON object converted returned by the server (if that's the case)
    private JSONObject serverErrorJSON;


    // Builds the result from the server's JSON response
    static CallResult fromJSON(JSONObject jsonObject) {
        // A new result starts as a failure with every field null. Only a readable "Success" value
        // makes isSuccess true.
        CallResult result = new CallResult();
        // "Success" is checked before "Error", so a response carrying both keys is read as a
        // success.
        if (jsonObject.has("Success")) {
            result.isSuccess = true;
            // requestId
            try {
                result.requestId = jsonObject.getString("Success");
            } catch (JSONException e) {
                // required
                result.isSuccess = false;
                result.errorMessage = "API Error. Can't get the success content!";
                DebugLog.error(result.errorMessage + " " + e);
            }
        } else if (jsonObject.has("Error")) {
            /* Note: this is the case of a server side error, not a client or server time out one.
            Use the errorMessage member
             */
            result.serverErrorJSON = jsonObject;
            // The whole error object is kept even if the message below can't be read. isSuccess
            // stays false on every Error path.
            try {
                result.errorMessage = jsonObject.getString("Error");
            } catch (JSONException e) {
                result.errorMessage = "API Error. Can't get the error message!";
                DebugLog.error(result.errorMessage + " " + e);
            }
        } else {
            // not suppose to reach this
            result.errorMessage = "API Error. The JSON doesn't have the required response key!";
            // With neither key present the result is a failure with only this local message, and
            // serverErrorJSON stays null.
            DebugLog.error(result.errorMessage);
        }
        return result;
    }


    public boolean isSuccess() {return isSuccess;}

    public JSONObject getServerErrorJSON() {
        return serverErrorJSON;
    }
}
