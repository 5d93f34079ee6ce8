/*
 * Holds one group of extras offered with a product, read from a JSON object, and prints it for
 * debugging. The constructor reads the scalar fields through JsonHelper with per-key defaults. It
 * then unwraps each "items" entry from its "extra_item" object, drops entries flagged unavailable,
 * builds the remaining MenuProductExtraItem objects and sorts them by their order value. Groups
 * compare by the same order field, so a list of groups can be sorted the same way.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.ixsalia.buzzey.components.OrderedHashMap;
import ro.ixsalia.buzzey.components.interfaces.PaddedPrintable;
import ro.ixsalia.buzzey.helpers.JsonHelper;

public class MenuProductExtraGroup implements Serializable, Comparable<MenuProductExtraGroup>, PaddedPrintable {
    @Override
    public int compareTo(MenuProductExtraGroup otherExtraGroup) {
        // Sorts ascending by order; equal orders compare as 0, and Collections.sort keeps their
        // input order.
        return this.getOrder().compareTo(otherExtraGroup.getOrder());
    }

    /**
     * Only FREE_CHOICE groups show freeChoiceCount in toPaddedString.
     */
    public enum MenuProductExtraGroupType {
        FREE_CHOICE,
        CROSS_SALE
    }

    private final long id;
    private final long posSystemId;
    private final String name;
    private final long imageId;
    private final MenuProductExtraGroupType type;
    private final int freeChoiceCount;
    private final int order;
    private final ArrayList<MenuProductExtraItem> items;

    public Integer getOrder() {
        return order;
    }

    MenuProductExtraGroup(JSONObject json) throws JSONException {
        id = (Long)JsonHelper.getValue(json, "id", 0L);
        posSystemId = (Long)JsonHelper.getValue(json, "pos_system_id", 0L);
        name = (String)JsonHelper.getValue(json, "name", "");
        // The id read just above is passed as the default, so a group with id 12 and no "image_id"
        // gets imageId 12.
        imageId = (Long)JsonHelper.getValue(json, "image_id", id);
        // A missing type (default "") or any string other than FREE_CHOICE or CROSS_SALE makes
        // valueOf throw IllegalArgumentException, not JSONException.
        type = MenuProductExtraGroupType.valueOf((String) JsonHelper.getValue(json, "type", ""));
        freeChoiceCount = (int)JsonHelper.getValue(json, "free_choice_count", 0);
        order = (int)JsonHelper.getValue(json, "order", 0);
        items = new ArrayList<>();
        JSONArray itemsArray = ((JSONArray)JsonHelper.getValue(json, "items", new JSONArray()));
        for (int i = 0; i < itemsArray.length(); i++) {
            // Each entry must be an object wrapping the item under "extra_item"; otherwise
            // getJSONObject throws JSONException, which the constructor passes on.
            JSONObject itemObj = itemsArray.getJSONObject(i).getJSONObject("extra_item");
            // Skipped items never reach getItems or the printed form.
            if((boolean)JsonHelper.getValue(itemObj, "unavailable", false)){ continue; }
            items.add(new MenuProductExtraItem(itemObj));
        }
        Collections.sort(items);
    }

    @Override
    public String toPaddedString(int padding) {
        OrderedHashMap<String, Object> paddedRepr = new OrderedHashMap<>();
        paddedRepr.put("id", id);
        paddedRepr.put("posSystemId", posSystemId);
        paddedRepr.put("name", name);
        paddedRepr.put("imageId", imageId);
        paddedRepr.put("type", type);
        paddedRepr.put("order", order);
        paddedRepr.put("items", items);
        if (type == MenuProductExtraGroupType.FREE_CHOICE) {
            // Inserted at index 3 instead of appended, and only for FREE_CHOICE groups.
            paddedRepr.insert(3, "freeChoiceCount", freeChoiceCount);
        }
        return paddedRepr.toPaddedString(padding);
    }

    public int getFreeChoiceCount() {
        return freeChoiceCount;
    }

    public long getId() {
        return id;
    }

    public List<MenuProductExtraItem> getItems() {
        // Returns the internal list itself, so changes made through it alter this group's items.
        return items;
    }

    public String getName() {
        return name;
    }

    public long getPosSystemId() {
        return posSystemId;
    }

    public MenuProductExtraGroupType getType() {
        return type;
    }
}
