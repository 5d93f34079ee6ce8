/*
 * Builds one paid bill record from a JSON object into final fields, reading each key with
 * JsonHelper.getValue and passing a per-key fallback as the third argument, and exposes most of
 * them through getters. The fallbacks are -1 for the ids and bill value, empty strings for the
 * text fields, zero for points and the current local time for the paid date.
 */
package ro.ixsalia.buzzey.model.session_bill;

import org.joda.time.LocalDateTime;
import org.json.JSONObject;

import ro.ixsalia.buzzey.helpers.JsonHelper;

public class SessionBillDetails {

    private final int id;
    private final int restaurantId;
    private final int tableId;
    private final String restaurantName;
    private final String restaurantCurrencyCode;
    private final String tableName;
    private final double billValue;
    private final boolean isPartialPayment;
    private final double pointsEarned;
    private final double pointsSpent;
    private final LocalDateTime paidDateTime;

    public SessionBillDetails(JSONObject sessionBillDictionary) {
        // The casts assume JsonHelper hands back exactly Integer, String, Double or LocalDateTime
        // for these keys; a value boxed as a different type makes the cast throw
        // ClassCastException.
        id = (Integer) JsonHelper.getValue(sessionBillDictionary, "id", -1);
        restaurantId = (Integer) JsonHelper.getValue(sessionBillDictionary, "restaurant_id", -1);
        tableId = (Integer) JsonHelper.getValue(sessionBillDictionary, "table_id", -1);
        restaurantName = (String) JsonHelper.getValue(sessionBillDictionary, "restaurant_name", "");
        restaurantCurrencyCode = (String) JsonHelper.getValue(sessionBillDictionary, "currency_code", "");
        tableName = (String) JsonHelper.getValue(sessionBillDictionary, "table_name", "");
        billValue = (Double) JsonHelper.getValue(sessionBillDictionary, "bill_value", -1.0);
        // The flag is read as an integer and only the value 1 counts as partial; the fallback 0,
        // or any other number, gives false.
        isPartialPayment = (Integer) JsonHelper.getValue(sessionBillDictionary, "is_partial_payment", 0) == 1;
        pointsEarned = (Double) JsonHelper.getValue(sessionBillDictionary, "points_earned", 0.0);
        pointsSpent = (Double) JsonHelper.getValue(sessionBillDictionary, "points_spent", 0.0);
        // The fallback is evaluated eagerly, so a LocalDateTime for the moment of parsing is
        // created on every construction, even when date_paid is present.
        paidDateTime = (LocalDateTime) JsonHelper.getValue(sessionBillDictionary, "date_paid", new LocalDateTime());
    }

    public double getBillValue() {
        return billValue;
    }

    public int getId() {
        return id;
    }

    public LocalDateTime getPaidDateTime() {
        return paidDateTime;
    }

    public double getPointsEarned() {
        return pointsEarned;
    }

    public double getPointsSpent() {
        return pointsSpent;
    }

    public String getRestaurantCurrencyCode() {
        return restaurantCurrencyCode;
    }

    public int getRestaurantId() {
        return restaurantId;
    }

    public String getRestaurantName() {
        return restaurantName;
    }

    public String getTableName() {
        return tableName;
    }

}
