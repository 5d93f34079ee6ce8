/*
 * Holds the client credentials, request id and optional device location for a cancel request and
 * turns them into name/value pairs, which the cancel task adds to its POST form one by one.
 * Coordinates are sent only when a location was given, and toString builds the same fields as
 * text.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.asynctask.cancel;

import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;

import ro.ixsalia.buzzey.helpers.FormattingHelper;

/**
 * Helper light POJO (plain old Java object) needed to easily send the required POST params to the
 * call the webservice
 */

public class CallParamPojo {

    private final String clientEmailOrPhone;
    private final String clientPassword;
    private final int requestId;
    private final Location location;

    public CallParamPojo(String clientEmailOrPhone,
                         String clientPassword,
                         int requestId,
                         Location location) {
        this.clientEmailOrPhone = clientEmailOrPhone;
        this.clientPassword = clientPassword;
        this.requestId = requestId;
        this.location = location;
    }


    String[][] getNamesAndValues() {
        // The pairs are copied into an ArrayList because the list from Arrays.asList has a fixed
        // size and the add below would throw. requestId becomes decimal text, so 42 is sent as
        // "42".
        ArrayList<String[]> namesAndValues = new ArrayList<String[]>(Arrays.asList(
                new String[][]{
                        new String[]{"clientEmailOrPhone", clientEmailOrPhone},
                        new String[]{"clientPassword", clientPassword},
                        new String[]{"requestId", requestId + ""}
                })
        );
        // With a null location the result keeps just the three fixed pairs. Otherwise a fourth
        // pair holds the latitude and longitude joined by a comma.
        if (location != null) {
            namesAndValues.add(new String[]{
                    "clientCoordinates",
                    FormattingHelper.getFormattedString(location.getLatitude(), 10) + "," +
                            FormattingHelper.getFormattedString(location.getLongitude(), 10)
            });
        }
        // Each inner array is a {name, value} pair, which the task reads as entry[0] and entry[1].
        return namesAndValues.toArray(new String[0][0]);
    }


    @Override
    public String toString() {
        String output = "clientEmailOrPhone='" + clientEmailOrPhone + '\'' +
                ", clientPassword='" + clientPassword + '\'' +
                ", requestId=" + requestId;
        if (location != null) {
            output += ", clientCoordinates=" +
                    FormattingHelper.getFormattedString(location.getLatitude(), 10) + "," +
                    FormattingHelper.getFormattedString(location.getLongitude(), 10);
        }
        return "CallParamPojo{" + output + "}";

    }
}
