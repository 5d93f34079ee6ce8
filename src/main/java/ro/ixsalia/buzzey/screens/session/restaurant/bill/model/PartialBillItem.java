/*
 * Holds one bill line from JSON that is tied to a particular client at a table. All fields are
 * final and set once in the constructor. Equality compares the table, client, row, product, name,
 * quantity and price, but not clientName.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.bill.model;

import org.json.JSONObject;

import ro.ixsalia.buzzey.helpers.JsonHelper;

public class PartialBillItem implements Billable {

    private final int tableId;
    private final int clientId;
    private final String clientName;
    private final int posServerRowId;
    private final int posServerProductId;
    private final String name;
    private final double quantity;
    private final double price;


    /**
     * Missing keys fall back to 0, "" or 0d. The casts require JsonHelper to return an Integer,
     * String or Double for each key.
     */
    public PartialBillItem(JSONObject jsonObject) {
        tableId = (Integer) JsonHelper.getValue(jsonObject, "table_id", 0);
        clientId = (Integer) JsonHelper.getValue(jsonObject, "client_id", 0);
        clientName = (String) JsonHelper.getValue(jsonObject, "client_name", "");
        posServerRowId = (Integer) JsonHelper.getValue(jsonObject, "pos_server_row_id", 0);
        posServerProductId = (Integer) JsonHelper.getValue(jsonObject, "pos_server_product_id", 0);
        name = (String) JsonHelper.getValue(jsonObject, "name", "");
        quantity = (Double) JsonHelper.getValue(jsonObject, "quantity", 0d);
        price = (Double) JsonHelper.getValue(jsonObject, "price", 0d);
    }


    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof PartialBillItem) {
            PartialBillItem other = (PartialBillItem) obj;

            // Two lines for the same product at the same table but with different clients are not
            // equal. The doubles are compared with ==, so a NaN quantity or price never matches.
            result = other.getTableId() == getTableId() &&
                    other.getClientId() == getClientId() &&
                    other.getPosServerRowId().equals(getPosServerRowId()) &&
                    other.getPosServerProductId() == getPosServerProductId() &&
                    other.getName().equals(getName()) &&
                    other.getQuantity() == getQuantity() &&
                    other.getPrice() == getPrice();
        }

        return result;
    }

    public int getTableId() {
        return tableId;
    }

    public int getClientId() {
        return clientId;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getPosServerProductId() {
        return posServerProductId;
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
