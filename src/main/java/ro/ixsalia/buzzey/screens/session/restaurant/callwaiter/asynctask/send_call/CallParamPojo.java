/*
 * Holds the inputs of one call-waiter request and turns them into named string pairs for a POST
 * form body, plus a matching text form for logging. All values are fixed at construction. The
 * payment pair is always zero, and coordinates are added only when a location was given.
 * getNamesAndValues is what the sending task reads, so the names and order of its pairs are
 * exactly what the server receives.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.asynctask.send_call;

import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ro.ixsalia.buzzey.helpers.FormattingHelper;

/**
 * Keeps the parameters of the service in a correct way.
 *
 */
public class CallParamPojo {

    private final String clientEmailOrPhone;
    private final String clientPassword;
    private final int restaurantId;
    private final int tableId;
    private final int requestType;

    /**
     * Constant zero, like paymentPoints below, so both are sent as "0" in every request and the
     * constructor has no way to change them.
     */
    private final int paymentType = 0;
    private final int paymentPoints = 0;

    /**
     * Represents the user location.
     */
    private final Location location;

    /**
     * Constructs a call with the specified parameters. The "payment" attributes are set to no payment.
     */
    public CallParamPojo(String clientEmailOrPhone,
                         String clientPassword,
                         int restaurantId,
                         int tableId,
                         int requestType,
                         Location location) {

        this.clientEmailOrPhone = clientEmailOrPhone;
        this.clientPassword = clientPassword;
        this.restaurantId = restaurantId;
        this.tableId = tableId;
        this.requestType = requestType;
        this.location = location;
    }

    /**
     * The goal is to have the POST params named.
     * @return the string array with the parameters from this pojo.
     */
    String[][] getNamesAndValues() {

        // Seven pairs are always present, in this order. The list is an ArrayList copy of
        // Arrays.asList so the optional coordinates pair can still be appended. Ints become
        // decimal text by string concatenation, e.g. restaurantId 12 gives "12".
        List<String[]> result = new ArrayList<>(Arrays.asList(
                new String[]{"clientEmailOrPhone", clientEmailOrPhone},
                new String[]{"clientPassword",clientPassword},
                new String[]{"restaurantId", restaurantId + ""},
                new String[]{"tableId", tableId + ""},
                new String[]{"requestType", requestType + ""},
                new String[]{"paymentType", paymentType + ""},
                new String[]{"paymentPoints", paymentPoints + ""}
        ));

        // With a location the result has eight pairs. The value is latitude and longitude joined
        // by a comma, each passed through FormattingHelper with 10 as its second argument. Without
        // a location the key is left out, not sent empty.
        if(location != null) {
            result.add(new String[]{"clientCoordinates",
                    FormattingHelper.getFormattedString(location.getLatitude(), 10) + "," +
                            FormattingHelper.getFormattedString(location.getLongitude(), 10)});
        }

        // Passing a zero-length array lets toArray allocate a String[][] of the list's own size.
        return result.toArray(new String[][]{});
    }

    @Override
    public String toString() {
        // Lists the same fields in the same order as getNamesAndValues, so the logged text lines
        // up with what is sent.
        String result = "clientEmailOrPhone='" + clientEmailOrPhone + '\'' +
                ", clientPassword='" + clientPassword + '\'' +
                ", restaurantId=" + restaurantId +
                ", tableId=" + tableId +
                ", requestType=" + requestType +
                ", paymentType=" + paymentType +
                ", paymentPoints=" + paymentPoints;

        if (location != null){
            result +=   ", clientCoordinates=" +
                    FormattingHelper.getFormattedString(location.getLatitude(), 10) + "," +
                    FormattingHelper.getFormattedString(location.getLongitude(), 10);
        }

        return "CallParamPojo{" +
                result +
                '}';
    }
}
