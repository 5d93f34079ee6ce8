/*
 * Describes a menu category parsed from JSON, whose items are products and nested subcategories
 * mixed in one list. Parsing recurses into any item with a "category" key. Subcategories left
 * empty and products flagged unavailable are dropped, and the remaining items are sorted by
 * getOrder. Because categories add a larger offset to their order than products, every product in
 * a list sorts before every subcategory as long as the raw order values stay below one million.
 * The printable form splits the items back into separate product and subcategory lists.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.OrderedHashMap;
import ro.ixsalia.buzzey.components.interfaces.PaddedPrintable;
import ro.ixsalia.buzzey.helpers.JsonHelper;

public class MenuCategory extends MenuItem implements PaddedPrintable {

    private ArrayList items;
    private final long posSystemId;

    /**
     * Any item without a "category" key must have a "product" object; otherwise getJSONObject
     * throws and the whole parse fails.
     */
    private void setItems(JSONArray jsonItems) throws JSONException {
        JSONObject jsonItem;
        MenuItem item;

        items = new ArrayList();
        for (int i =  0; i < jsonItems.length(); i++) {
            item = null;
            jsonItem = jsonItems.getJSONObject(i);
            if (jsonItem.has("category")) {
                MenuCategory subcategory = new MenuCategory(jsonItem.getJSONObject("category"));
                if (subcategory.getItems().size() > 0) {
                    item = subcategory;
                }
            }
            else {
                JSONObject jsonProduct = jsonItem.getJSONObject("product");
                // A missing "unavailable" flag counts as available.
                if (!((boolean)JsonHelper.getValue(jsonProduct, "unavailable", false))) {
                    item = new MenuProduct(jsonProduct);
                }
            }
            if (item != null) {
                items.add(item);
            }
        }

        // Sorting compares getOrder, so products come first and then subcategories, each group in
        // its own order. Example: a product with order 5 gets 1000005 and a subcategory with order
        // 1 gets 2000001, so the product is placed first.
        Collections.sort(items);
    }

    @Override
    public Integer getOrder() {
        return order + 2000000;
    }

    /**
     * Order is not taken as a parameter, so it keeps the default 0. Name is assigned before the
     * drawable lookup, which needs it to be non-null.
     */
    public MenuCategory(long idParameter, long posSystemIdParameter, String nameParameter, long imageIdParameter) {
        id = idParameter;
        posSystemId = posSystemIdParameter;
        name = nameParameter;
        imageId = imageIdParameter;
        items = new ArrayList();
        setDefaultDrawableResourceAssociatedWithName(R.drawable.image_menu_default_category);
    }

    public MenuCategory(JSONObject json) throws JSONException {
        id = (long)JsonHelper.getValue(json, "id", (long)0);
        posSystemId = (long)JsonHelper.getValue(json, "pos_system_id", (long)0);
        name = (String)JsonHelper.getValue(json, "name", "");
        // With no "image_id" in the JSON, the category's own id is used as its image id.
        imageId = (long)JsonHelper.getValue(json, "image_id", id);
        order = (int)JsonHelper.getValue(json, "order", 0);
        setDefaultDrawableResourceAssociatedWithName(R.drawable.image_menu_default_category);
        // Without an "items" key, items is an empty list.
        items = new ArrayList();
        if (json.has("items")) {
            setItems(json.getJSONArray("items"));
        }
    }

    /**
     * Items are sorted products first, so the two lists keep their sorted order. Keys for empty
     * lists are left out.
     */
    @Override
    public String toPaddedString(int padding) {
        OrderedHashMap descriptor = new OrderedHashMap();
        descriptor.put("id", id);
        descriptor.put("posSystemId", posSystemId);
        descriptor.put("name", name);
        descriptor.put("imageId", imageId);
        descriptor.put("order", order);
        MenuProduct product;
        MenuCategory subcategory;
        ArrayList productItems = new ArrayList();
        ArrayList subcategoryItems = new ArrayList();
        for (MenuItem item : (ArrayList<MenuItem>) items) {
            if (item instanceof MenuProduct) {
                product = (MenuProduct) item;
                productItems.add(product);
            }
            if (item instanceof MenuCategory) {
                subcategory = (MenuCategory) item;
                subcategoryItems.add(subcategory);
            }
        }
        if (productItems.size() > 0) {
            descriptor.put("products", productItems);
        }
        if (subcategoryItems.size() > 0) {
            descriptor.put("subcategories", subcategoryItems);
        }
        return descriptor.toPaddedString(padding);
    }

    /**
     * Returns the live list, so changes made by the caller affect this category and its sort
     * order.
     */
    public List<MenuItem> getItems() {
        return items;
    }

    public long getPosSystemId() {
        return posSystemId;
    }
}
