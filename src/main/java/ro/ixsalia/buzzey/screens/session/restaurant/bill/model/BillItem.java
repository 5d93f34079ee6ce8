/*
 * Holds one line of the full bill as read from a JSON object, with a default for each missing key.
 * Two items are equal when every field except restaurantId matches.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.bill.model;

import org.json.JSONObject;

import ro.ixsalia.buzzey.helpers.JsonHelper;

public class BillItem implements Billable {

    private int restaurantId;
    private int posServerTableId;
    private int posServerRowId;
    private int posServerProductId;
    private String name;
    private double quantity;
    private double price;
    private String dateAdded;



    /**
     * Leaves every field at its Java default: 0 for numbers and null for name and dateAdded.
     */
    public BillItem() {

    }

    /**
     * The casts require JsonHelper to return an Integer, String or Double for each key. Missing
     * keys fall back to 0, "" or 0d.
     */
    public BillItem(JSONObject jsonObject) {

        restaurantId = (Integer) JsonHelper.getValue(jsonObject, "restaurant_id", 0);
        posServerTableId = (Integer) JsonHelper.getValue(jsonObject, "pos_server_table_id", 0);
        posServerRowId = (Integer) JsonHelper.getValue(jsonObject, "pos_server_row_id", 0);
        posServerProductId = (Integer) JsonHelper.getValue(jsonObject, "pos_server_product_id", 0);
        name = (String) JsonHelper.getValue(jsonObject, "name", "");
        quantity = (Double) JsonHelper.getValue(jsonObject, "quantity", 0d);
        price = (Double) JsonHelper.getValue(jsonObject, "price", 0d);
        dateAdded = (String) JsonHelper.getValue(jsonObject, "date_added", "");

    }



    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof BillItem) {
            BillItem other = (BillItem) obj;

            // The row id is compared with equals because its getter returns a boxed Integer. The
            // doubles are compared with ==, so 0.0 equals -0.0 and a NaN quantity or price never
            // matches.
            result = other.getPosServerTableId() == getPosServerTableId() &&
                    other.getPosServerRowId().equals(getPosServerRowId()) &&
                    other.getPosServerProductId() == getPosServerProductId() &&
                    other.getName().equals(getName()) &&
                    other.getQuantity() == getQuantity() &&
                    other.getPrice() == getPrice() &&
                    other.getDateAdded().equals(getDateAdded());
        }

        return result;
    }

    public String getDateAdded() {
        return dateAdded;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getPosServerProductId() {
        return posServerProductId;
    }

    public int getPosServerTableId() {
        return posServerTableId;
    }

    @Override
    public double getPrice() {
        return price;
    }

    @Override
    public double getQuantity() {
        return quantity;
    }

    @Override
    public Integer getPosServerRowId() {
        return posServerRowId;
    }
}
