/*
 * One extra that a customer can add to a product, read from a JSON object with per-key defaults
 * and printed for debugging. Missing keys give 0, an empty string, or the item's own id as image
 * id. Items compare by order so that their group can sort them.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.model;

import java.io.Serializable;

import org.json.JSONObject;

import ro.ixsalia.buzzey.components.OrderedHashMap;
import ro.ixsalia.buzzey.components.interfaces.PaddedPrintable;
import ro.ixsalia.buzzey.helpers.JsonHelper;

public class MenuProductExtraItem implements Serializable, Comparable<MenuProductExtraItem>, PaddedPrintable {
    @Override
    public int compareTo(MenuProductExtraItem otherExtraItem) {
        // Ascending by order; ties compare as 0, which keeps their input order under
        // Collections.sort.
        return this.getOrder().compareTo(otherExtraItem.getOrder());
    }

    private final long id;
    private final long posSystemId;
    private final String name;
    private final long imageId;
    private final String description;
    private final int order;
    private final double price;

    public Integer getOrder() {
        return order;
    }

    MenuProductExtraItem(JSONObject json) {
        id = (Long)JsonHelper.getValue(json, "id", 0L);
        posSystemId = (Long)JsonHelper.getValue(json, "pos_system_id", 0L);
        name = (String)JsonHelper.getValue(json, "name", "");
        // The id read just above is passed as the default, so an item with id 7 and no "image_id"
        // gets imageId 7.
        imageId = (Long)JsonHelper.getValue(json, "image_id", id);
        description = (String)JsonHelper.getValue(json, "description", "");
        order = (int)JsonHelper.getValue(json, "order", 0);
        // The cast needs the stored value to be a Double.
        price = (double)JsonHelper.getValue(json, "price", 0.0);
    }

    @Override
    public String toPaddedString(int padding) {
        OrderedHashMap<String, Object> paddedRepr = new OrderedHashMap<>();
        paddedRepr.put("id", id);
        paddedRepr.put("posSystemId", posSystemId);
        paddedRepr.put("name", name);
        paddedRepr.put("imageId", imageId);
        paddedRepr.put("description", description);
        paddedRepr.put("order", order);
        // A price of zero or below, including the 0.0 default, is left out of the printed form.
        if (price > 0.) {
            paddedRepr.put("price", price);
        }
        return paddedRepr.toPaddedString(padding);
    }

    public long getId() {
        return id;
    }

    public long getImageId() {
        return imageId;
    }

    public String getName() {
        return name;
    }

    public long getPosSystemId() {
        return posSystemId;
    }

    public double getPrice() {
        return price;
    }
}
