/*
 * Reads a response code and text from a two-element JSON array.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.bill.model;

import org.json.JSONArray;
import org.json.JSONException;

public class RequestResponse {

    private int code;
    private String text;


    public RequestResponse(JSONArray response) throws JSONException {
        // The code and the text may come in either order
        code = response.get(0) instanceof Integer ? response.getInt(0) : response.getInt(1);
        text = response.get(1) instanceof String ? response.getString(1) : response.getString(0);
    }


    public int getCode() {
        return code;
    }

    public String getText() {
        return text;
    }
}
