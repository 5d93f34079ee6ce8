/*
 * Models one extra item chosen for an order product. It stores menu and POS ids for the item and
 * for its choice group, plus a quantity. Name and price are not persisted: they are filled by
 * associateMenuData from a MenuProductExtraItem that the owning product looked up by
 * productExtraItemId. The product persists these items, copies them and includes their
 * createServerPayload output in its own payload.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import ro.ixsalia.buzzey.components.OrderedHashMap;
import ro.ixsalia.buzzey.components.interfaces.PaddedPrintable;
import ro.ixsalia.buzzey.helpers.JsonHelper;

public class RestaurantTableOrderProductExtraItem implements Serializable, PaddedPrintable {

    /**
     * As in the product class, the constant names are the JSON keys, so renaming one changes what
     * is saved and loaded.
     */
    enum PersistenceKeys {
        PRODUCT_EXTRA_ITEM_ID,
        CHOICE_GROUP_ID,
        POS_SYSTEM_ID,
        CHOICE_GROUP_POS_SYSTEM_ID,
        QUANTITY
    }

    private long productExtraItemId = 0;
    private long choiceGroupId = 0;
    private long posSystemId = 0;
    private long choiceGroupPosSystemId = 0;
    private String productExtraItemName = "";
    private double productExtraItemPrice = 0;
    private double quantity = 0;


    public RestaurantTableOrderProductExtraItem() {

    }


    /**
     * Copies every field, name and price included, so a copy made from an already-associated item
     * is immediately usable.
     */
    public RestaurantTableOrderProductExtraItem(RestaurantTableOrderProductExtraItem restaurantTableOrderProductExtraItem) {
        this.productExtraItemId = restaurantTableOrderProductExtraItem.getProductExtraItemId();
        this.choiceGroupId = restaurantTableOrderProductExtraItem.getChoiceGroupId();
        this.posSystemId = restaurantTableOrderProductExtraItem.getPosSystemId();
        this.choiceGroupPosSystemId = restaurantTableOrderProductExtraItem.getChoiceGroupPosSystemId();
        this.productExtraItemName = restaurantTableOrderProductExtraItem.getProductExtraItemName();
        this.productExtraItemPrice = restaurantTableOrderProductExtraItem.getProductExtraItemPrice();
        this.quantity = restaurantTableOrderProductExtraItem.getQuantity();
    }

    /**
     * Name and price stay empty until associateMenuData succeeds.
     */
    public RestaurantTableOrderProductExtraItem(long productExtraItemId, long choiceGroupId, long posSystemId, long choiceGroupPosSystemId, double quantity) {
        this.productExtraItemId = productExtraItemId;
        this.choiceGroupId = choiceGroupId;
        this.posSystemId = posSystemId;
        this.choiceGroupPosSystemId = choiceGroupPosSystemId;
        this.quantity = quantity;
    }

    /**
     * Ids are read through Number with a default of 0. Quantity is read with optDouble, which also
     * gives 0 when the key is missing.
     */
    public static RestaurantTableOrderProductExtraItem fromJSONObject(JSONObject jsonObject) {
        RestaurantTableOrderProductExtraItem restaurantTableOrderProductExtraItem = new RestaurantTableOrderProductExtraItem();
        restaurantTableOrderProductExtraItem.productExtraItemId = ((Number) JsonHelper.getValue(jsonObject, PersistenceKeys.PRODUCT_EXTRA_ITEM_ID.name(), 0)).longValue();
        restaurantTableOrderProductExtraItem.choiceGroupId = ((Number) JsonHelper.getValue(jsonObject, PersistenceKeys.CHOICE_GROUP_ID.name(), 0)).longValue();
        restaurantTableOrderProductExtraItem.posSystemId = ((Number) JsonHelper.getValue(jsonObject, PersistenceKeys.POS_SYSTEM_ID.name(), 0)).longValue();
        restaurantTableOrderProductExtraItem.choiceGroupPosSystemId = ((Number) JsonHelper.getValue(jsonObject, PersistenceKeys.CHOICE_GROUP_POS_SYSTEM_ID.name(), 0)).longValue();
        restaurantTableOrderProductExtraItem.quantity = jsonObject.optDouble(PersistenceKeys.QUANTITY.name(), 0);

        return restaurantTableOrderProductExtraItem;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(PersistenceKeys.PRODUCT_EXTRA_ITEM_ID.name(), productExtraItemId);
        jsonObject.put(PersistenceKeys.CHOICE_GROUP_ID.name(), choiceGroupId);
        jsonObject.put(PersistenceKeys.POS_SYSTEM_ID.name(), posSystemId);
        jsonObject.put(PersistenceKeys.CHOICE_GROUP_POS_SYSTEM_ID.name(), choiceGroupPosSystemId);
        jsonObject.put(PersistenceKeys.QUANTITY.name(), quantity);

        return jsonObject;
    }


    /**
     * The caller has already matched the item by productExtraItemId. This check adds only a POS id
     * comparison, and on a mismatch it returns false and leaves the name and price unchanged.
     */
    public boolean associateMenuData(MenuProductExtraItem menuProductExtraItem) {
        if (this.posSystemId != menuProductExtraItem.getPosSystemId()) {
            return false;
        }

        this.productExtraItemName = menuProductExtraItem.getName();
        this.productExtraItemPrice = menuProductExtraItem.getPrice();
        return true;
    }

    @Override
    public String toPaddedString(int padding) {
        OrderedHashMap<String, Object> orderedHashMap = new OrderedHashMap<>();
        orderedHashMap.put("productExtraItemId", productExtraItemId);
        orderedHashMap.put("choiceGroupId", choiceGroupId);
        orderedHashMap.put("posSystemId", posSystemId);
        orderedHashMap.put("choiceGroupPosSystemId", choiceGroupPosSystemId);
        orderedHashMap.put("productExtraItemName", productExtraItemName);
        orderedHashMap.put("quantity", quantity);
        orderedHashMap.put("productExtraItemPrice", productExtraItemPrice);

        return orderedHashMap.toPaddedString(padding);
    }

    /**
     * Mirrors the product payload: POS ids go under "productId" and "choice_group_id", and menu
     * ids under the keys with the menu_ prefix. Instructions are always sent empty, since the item
     * stores none.
     */
    public String createServerPayload() {
        OrderedHashMap<String, Object> orderedHashMap = new OrderedHashMap<>();
        orderedHashMap.put("productId", posSystemId);
        orderedHashMap.put("choice_group_id", choiceGroupPosSystemId);
        orderedHashMap.put("menu_extra_item_id", productExtraItemId);
        orderedHashMap.put("menu_choice_group_id", choiceGroupId);
        orderedHashMap.put("productName", productExtraItemName);
        orderedHashMap.put("qnt", quantity);
        orderedHashMap.put("price", productExtraItemPrice);
        orderedHashMap.put("instructions", "");

        return orderedHashMap.toPaddedString(0);
    }




    public long getChoiceGroupId() {
        return choiceGroupId;
    }

    public long getChoiceGroupPosSystemId() {
        return choiceGroupPosSystemId;
    }

    public long getPosSystemId() {
        return posSystemId;
    }

    public long getProductExtraItemId() {
        return productExtraItemId;
    }

    public String getProductExtraItemName() {
        return productExtraItemName;
    }

    public double getProductExtraItemPrice() {
        return productExtraItemPrice;
    }

    public double getQuantity() {
        return quantity;
    }

    /**
     * No validation is applied, so zero, negative and fractional values are stored as given.
     */
    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }
}
