/*
 * Models one product line of a table order. It holds menu and POS identifiers for the product and
 * its size, a quantity, free-text instructions and the chosen extra items. Only the identifiers,
 * quantity, instructions and extras go through toJSONObject/fromJSONObject. The name, price,
 * image, drawable, group name and extras flag are filled only by associateMenuData from a Menu, so
 * a freshly loaded instance needs that call before those values mean anything. createServerPayload
 * then turns the combined data, extras included, into the text sent to the server.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import ro.ixsalia.buzzey.components.OrderedHashMap;
import ro.ixsalia.buzzey.components.interfaces.PaddedPrintable;
import ro.ixsalia.buzzey.helpers.CollectionsHelper;
import ro.ixsalia.buzzey.helpers.JsonHelper;

public class RestaurantTableOrderProduct implements Serializable, PaddedPrintable {

    /**
     * The constant names themselves are the JSON keys, through name(). Renaming a constant changes
     * the stored key, and previously saved data would then load with the defaults.
     */
    enum PersistenceKeys {
        PRODUCT_ID,
        PRODUCT_SIZE_ID,
        POS_SYSTEM_ID,
        SIZE_POS_SYSTEM_ID,
        QUANTITY,
        INSTRUCTIONS,
        EXTRA_ITEMS
    }

    private long productId = 0;
    /**
     * The default is -1 rather than 0, and fromJSONObject uses the same -1 when the key is absent,
     * so the two paths agree.
     */
    private long productSizeId = -1;
    private long posSystemId = 0;
    private long sizePosSystemId = 0;
    private long productImageId = 0;
    private int defaultProductDrawableResource;
    private String productName = "";
    private boolean productCanHaveExtras = false;
    private String subcategoryOrGroupName = "";
    private double price = 0;
    private double quantity = 0;
    private String instructions = "";

    /**
     * Keyed by each item's productExtraItemId. The same id, written as a decimal string, is the
     * key in the persisted JSON.
     */
    private OrderedHashMap<Long, RestaurantTableOrderProductExtraItem> extraItems = new OrderedHashMap<>();


    public RestaurantTableOrderProduct() {

    }

    /**
     * Unlike the no-argument constructor, which leaves quantity at 0, this one starts the line at
     * a quantity of 1.
     */
    public RestaurantTableOrderProduct(long productId, long productSizeId, long posSystemId, long sizePosSystemId) {
        this.productId = productId;
        this.productSizeId = productSizeId;
        this.posSystemId = posSystemId;
        this.sizePosSystemId = sizePosSystemId;

        this.quantity = 1;
    }

    /**
     * Missing keys fall back to defaults. Numbers are read through Number, so a value stored as an
     * int or a long both convert. Display fields stay empty until associateMenuData is called.
     */
    public static RestaurantTableOrderProduct fromJSONObject(JSONObject jsonObject) {
        RestaurantTableOrderProduct restaurantTableOrderProduct = new RestaurantTableOrderProduct();
        restaurantTableOrderProduct.productId = ((Number) JsonHelper.getValue(jsonObject, PersistenceKeys.PRODUCT_ID.name(), 0)).longValue();
        restaurantTableOrderProduct.productSizeId = ((Number) JsonHelper.getValue(jsonObject, PersistenceKeys.PRODUCT_SIZE_ID.name(), -1)).longValue();
        restaurantTableOrderProduct.posSystemId = ((Number) JsonHelper.getValue(jsonObject, PersistenceKeys.POS_SYSTEM_ID.name(), 0)).longValue();
        restaurantTableOrderProduct.sizePosSystemId = ((Number) JsonHelper.getValue(jsonObject, PersistenceKeys.SIZE_POS_SYSTEM_ID.name(), 0)).longValue();
        restaurantTableOrderProduct.quantity = ((Number) JsonHelper.getValue(jsonObject, PersistenceKeys.QUANTITY.name(), 0)).doubleValue();
        restaurantTableOrderProduct.instructions = (String) JsonHelper.getValue(jsonObject, PersistenceKeys.INSTRUCTIONS.name(), "");
        // Extras are stored as a JSON object serialized to a string, not as a nested object. Each
        // key is parsed with Long.parseLong, so a non-numeric key throws NumberFormatException.
        // When the key is missing, the text "{}" is used.
        restaurantTableOrderProduct.extraItems = CollectionsHelper.fromJSONObjectString(
                (String) JsonHelper.getValue(jsonObject, PersistenceKeys.EXTRA_ITEMS.name(), "{}"),
                (String key) -> Long.parseLong(key),
                (JSONObject itemJson) -> RestaurantTableOrderProductExtraItem.fromJSONObject(itemJson)
        );

        return restaurantTableOrderProduct;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(PersistenceKeys.PRODUCT_ID.name(), productId);
        jsonObject.put(PersistenceKeys.PRODUCT_SIZE_ID.name(), productSizeId);
        jsonObject.put(PersistenceKeys.POS_SYSTEM_ID.name(), posSystemId);
        jsonObject.put(PersistenceKeys.SIZE_POS_SYSTEM_ID.name(), sizePosSystemId);
        jsonObject.put(PersistenceKeys.QUANTITY.name(), quantity);
        jsonObject.put(PersistenceKeys.INSTRUCTIONS.name(), instructions);
        // Each item is keyed by its id as text, for example 42 becomes "42", which the
        // Long.parseLong in fromJSONObject turns back into the map key.
        jsonObject.put(PersistenceKeys.EXTRA_ITEMS.name(), CollectionsHelper.toJSONObjectString(
                extraItems,
                (RestaurantTableOrderProductExtraItem item) -> "" + item.getProductExtraItemId(),
                (RestaurantTableOrderProductExtraItem item) -> item.toJSONObject()
        ));

        return jsonObject;
    }

    /**
     * Copies every field, including the menu-derived display data, so the copy needs no new
     * associateMenuData call. The extras map is rebuilt with new item objects, so changing an
     * extra on one copy leaves the other untouched.
     */
    public void clone(RestaurantTableOrderProduct restaurantTableOrderProduct) {
        this.productId = restaurantTableOrderProduct.getProductId();
        this.productSizeId = restaurantTableOrderProduct.getProductSizeId();
        this.posSystemId = restaurantTableOrderProduct.getPosSystemId();
        this.sizePosSystemId = restaurantTableOrderProduct.getSizePosSystemId();
        this.productImageId = restaurantTableOrderProduct.getProductImageId();
        this.defaultProductDrawableResource = restaurantTableOrderProduct.getDefaultProductDrawableResource();
        this.productName = restaurantTableOrderProduct.getProductName();
        this.productCanHaveExtras = restaurantTableOrderProduct.productCanHaveExtras();
        this.subcategoryOrGroupName = restaurantTableOrderProduct.getSubcategoryOrGroupName();
        this.price = restaurantTableOrderProduct.getPrice();
        this.quantity = restaurantTableOrderProduct.getQuantity();
        this.instructions = restaurantTableOrderProduct.getInstructions();

        this.extraItems = new OrderedHashMap<>();
        // Iterating the map yields the stored items, and each one is re-keyed by its own id.
        for (RestaurantTableOrderProductExtraItem extraItem : restaurantTableOrderProduct.extraItems) {
            this.extraItems.put(extraItem.getProductExtraItemId(), new RestaurantTableOrderProductExtraItem(extraItem));
        }
    }

    /**
     * Looks up the size by all four ids and returns false if the menu has no match. Product fields
     * are written before the extras are checked, so a false caused by an extra leaves the product
     * fields and any earlier extras already updated.
     */
    public boolean associateMenuData(Menu menu) {
        Menu.ProductSizeDetails productSizeDetails = menu.getProductSizeDetails(this.productId, this.productSizeId, this.posSystemId, this.sizePosSystemId);
        if (productSizeDetails == null) {
            return false;
        }

        this.productImageId = productSizeDetails.imageId;
        this.defaultProductDrawableResource = productSizeDetails.defaultDrawableResource;
        this.productName = productSizeDetails.name;
        // True only when the menu size lists at least one extra.
        this.productCanHaveExtras = (productSizeDetails.extras.size() > 0);
        this.subcategoryOrGroupName = productSizeDetails.subcategoryOrGroupName;
        this.price = productSizeDetails.price;

        // Stops at the first extra that is absent from this size's menu extras, or whose POS id
        // does not match the menu item.
        for (RestaurantTableOrderProductExtraItem extraItem : this.extraItems) {
            MenuProductExtraItem menuItem = productSizeDetails.extras.get(extraItem.getProductExtraItemId());
            if (menuItem == null || !extraItem.associateMenuData(menuItem)) {
                return false;
            }
        }

        return true;
    }

    /**
     * The new size ids are stored before validation. If this returns false, the product still
     * keeps the new ids and only partly refreshed data.
     */
    public boolean changeSize(long selectedProductSizeId, long sizeSelectedPosSystemId, Menu menu) {
        this.productSizeId = selectedProductSizeId;
        this.sizePosSystemId = sizeSelectedPosSystemId;

        return associateMenuData(menu);
    }

    /**
     * Validates the item against the current size's extras and stores it only when the item exists
     * and its POS id matches. The check itself fills in the item's name and price.
     */
    public boolean addExtraItem(RestaurantTableOrderProductExtraItem restaurantTableOrderProductExtraItem, Menu menu) {
        Menu.ProductSizeDetails productSizeDetails = menu.getProductSizeDetails(this.productId, this.productSizeId, this.posSystemId, this.sizePosSystemId);
        if (productSizeDetails == null) {
            return false;
        }

        MenuProductExtraItem menuItem = productSizeDetails.extras.get(restaurantTableOrderProductExtraItem.getProductExtraItemId());
        if (menuItem == null || !restaurantTableOrderProductExtraItem.associateMenuData(menuItem)) {
            return false;
        }

        this.extraItems.put(restaurantTableOrderProductExtraItem.getProductExtraItemId(), restaurantTableOrderProductExtraItem);

        return true;
    }

    public void removeExtraItem(RestaurantTableOrderProductExtraItem restaurantTableOrderProductExtraItem) {
        // Removal uses only the id, so any item object with the same productExtraItemId removes
        // the stored entry.
        this.extraItems.removeForKey(restaurantTableOrderProductExtraItem.getProductExtraItemId());
    }

    public void clearExtraItems() {
        this.extraItems.clear();
    }

    /**
     * Debug listing that includes the display fields. The group name and drawable resource are not
     * part of it.
     */
    @Override
    public String toPaddedString(int padding) {
        OrderedHashMap<String, Object> orderedHashMap = new OrderedHashMap<>();
        orderedHashMap.put("productId", productId);
        orderedHashMap.put("productSizeId", productSizeId);
        orderedHashMap.put("posSystemId", posSystemId);
        orderedHashMap.put("sizePosSystemId", sizePosSystemId);
        orderedHashMap.put("productImageId", productImageId);
        orderedHashMap.put("productName", productName);
        orderedHashMap.put("productCanHaveExtras", productCanHaveExtras);
        orderedHashMap.put("quantity", quantity);
        orderedHashMap.put("price", price);
        orderedHashMap.put("instructions", instructions);
        orderedHashMap.put("extraItems", extraItems);

        return orderedHashMap.toPaddedString(padding);
    }

    /**
     * POS ids go under "productId" and "size_id", and menu ids under the keys with the menu_
     * prefix. Price is the per-unit menu price, separate from "qnt", and course is always 1. The
     * text format comes from OrderedHashMap.toPaddedString with padding 0.
     */
    public String createServerPayload() {
        OrderedHashMap<String, Object> orderedHashMap = new OrderedHashMap<>();
        orderedHashMap.put("productId", posSystemId);
        orderedHashMap.put("size_id", sizePosSystemId);
        orderedHashMap.put("menu_product_id", productId);
        orderedHashMap.put("menu_size_id", productSizeId);
        orderedHashMap.put("productName", productName);
        orderedHashMap.put("qnt", quantity);
        orderedHashMap.put("price", price);
        orderedHashMap.put("course", 1);
        orderedHashMap.put("instructions", instructions);
        // Each extra contributes its own payload string, built by its createServerPayload.
        orderedHashMap.put("extras", CollectionsHelper.<RestaurantTableOrderProductExtraItem, String>map(extraItems, (RestaurantTableOrderProductExtraItem extraItem) -> extraItem.createServerPayload()));

        return orderedHashMap.toPaddedString(0);
    }




    public int getDefaultProductDrawableResource() {
        return defaultProductDrawableResource;
    }

    /**
     * Returns the live map, so changes made through it change this product.
     */
    public OrderedHashMap<Long, RestaurantTableOrderProductExtraItem> getExtraItems() {
        return extraItems;
    }

    public String getInstructions() {
        return instructions;
    }

    public long getPosSystemId() {
        return posSystemId;
    }

    public double getPrice() {
        return price;
    }

    public long getProductId() {
        return productId;
    }

    public long getProductImageId() {
        return productImageId;
    }

    public String getProductName() {
        return productName;
    }

    public long getProductSizeId() {
        return productSizeId;
    }

    public double getQuantity() {
        return quantity;
    }

    public long getSizePosSystemId() {
        return sizePosSystemId;
    }

    public String getSubcategoryOrGroupName() {
        return subcategoryOrGroupName;
    }

    public boolean productCanHaveExtras() {
        return productCanHaveExtras;
    }



    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    /**
     * No range check is applied, and the double type allows fractional quantities.
     */
    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

}
