package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.asynctask.get_response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.ixsalia.buzzey.components.DebugLog;

/**
 * Helper container class to hold the result from the GetResponseWaiterAsyncTask task
 */

public class CallResult {

    private boolean isSuccess;

    // SUCCESS
    private Integer responseCode;
    private String responseMessage;

    // Error result, just the error message string, local made or from server
    private String errorMessage;
    // Error result, the JSON object converted returned by the server (if that's the case)
    private JSONObject serverErrorJSON;


    // Builds the result from the server's JSON response
    static CallResult fromJSON(JSONObject jsonObject) {
        // Starts as a failure with all fields null. isSuccess is set true only on the Success path
        // and is reset on any read error.
        CallResult result = new CallResult();
        if (jsonObject.has("Success")) {
            result.isSuccess = true;
            // responseCode and Message
            JSONArray successArrayJSON = null;
            try {
                // Here Success must be a JSON array, unlike the cancel result where it is read as
                // a string. Any other type clears isSuccess.
                successArrayJSON = jsonObject.getJSONArray("Success");
            } catch (JSONException e) {
                // required
                result.isSuccess = false;
                result.errorMessage = "API Error. Can't get the success content!";
                DebugLog.error(result.errorMessage + " " + e);
            }

            if (successArrayJSON != null) {
                try {
                    // the Success array holds the response code followed by the response message
                    Object responseCode = successArrayJSON.get(0);
                    Object responseMessage = successArrayJSON.get(1);
                    // These casts hold only when the code is a JSON integer and the message a
                    // string.
                    result.responseCode = (Integer) responseCode;
                    result.responseMessage = (String) responseMessage;
                } catch (JSONException e) {
                    // required
                    result.isSuccess = false;
                    result.errorMessage = "API Error. Can't get the values from Success content!";
                    DebugLog.error(result.errorMessage + " " + e);
                }
            }

        } else if (jsonObject.has("Error")) {
            /* Note: this is the case of a server side error, not a client or server time out one.
            Use the errorMessage member
             */
            result.serverErrorJSON = jsonObject;
            // The error object is kept whole even when the message can't be read. isSuccess stays
            // false.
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

    public Integer getResponseCode() {
        return responseCode;
    }

    public JSONObject getServerErrorJSON() {
        return serverErrorJSON;
    }
}
