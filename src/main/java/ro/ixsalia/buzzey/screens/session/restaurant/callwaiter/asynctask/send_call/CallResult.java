/*
 * Turns the server's JSON reply to a call-waiter request into a result object that the sending
 * task hands to its callback. fromJSON decides by which top-level key is present and never throws:
 * any read failure is logged and recorded as an error message instead.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.asynctask.send_call;

import org.json.JSONException;
import org.json.JSONObject;

import ro.ixsalia.buzzey.components.DebugLog;

public class CallResult {

    private JSONObject serverErrorJSON;
    private int requestId;
    private boolean isSuccess;
    private String errorMessage;

    static CallResult fromJSON(JSONObject jsonObject){
        CallResult callResult = new CallResult();

        // "Success" is checked before "Error", so a reply holding both keys counts as success. Its
        // value must read as an int, which becomes the request id. If it doesn't, the result flips
        // back to failure and requestId stays 0.
        if(jsonObject.has("Success")){

            callResult.isSuccess = true;
            try {
                callResult.requestId = jsonObject.getInt("Success");
            } catch (JSONException e) {
                callResult.isSuccess = false;
                callResult.errorMessage = "API Error. Can't get the success content!";
                DebugLog.error(callResult.errorMessage + " " + e);
            }

        } else if(jsonObject.has("Error")){
            // The whole reply is kept, not only the message, so callers can read other keys
            // through getServerErrorJSON. isSuccess stays false on this path.
            callResult.serverErrorJSON = jsonObject;
            try {
                callResult.errorMessage = jsonObject.getString("Error");
            } catch (JSONException e) {
                callResult.errorMessage = "API Error. Can't get the error message!";
                DebugLog.error(callResult.errorMessage + " " + e);
            }

        } else {
            // e.g. an empty object {} lands here: not successful, no server JSON, requestId 0.
            callResult.errorMessage = "API Error. The JSON doesn't have the required response key!";
            DebugLog.error("API Error. The JSON doesn't have the required response key!");
        }

        return callResult;
    }

    public int getRequestId() {
        return requestId;
    }

    /**
     * @return the error JSON that we got from the server, or NULL if the response had no "Error" key.
     */
    public JSONObject getServerErrorJSON() {
        return serverErrorJSON;
    }

    /**
     *
     * @return true if the call succeeded.
     */
    public boolean isSuccess() {
        return isSuccess;
    }
}
