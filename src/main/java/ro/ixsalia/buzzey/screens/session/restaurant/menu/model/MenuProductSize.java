/*
 * Holds one size of a menu product, read from a JSON object, together with the extra groups
 * offered for that size. The constructor reads the scalar fields with defaults. It then unwraps
 * each "extras" entry from its "extra_group" object and builds a MenuProductExtraGroup, which
 * filters and sorts its own items, before sorting the groups by order. Sizes compare by order as
 * well, and toPaddedString prints the fields with the groups nested.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.ixsalia.buzzey.components.OrderedHashMap;
import ro.ixsalia.buzzey.components.interfaces.PaddedPrintable;
import ro.ixsalia.buzzey.helpers.JsonHelper;

public class MenuProductSize implements Serializable, Comparable<MenuProductSize>, PaddedPrintable {
    @Override
    public int compareTo(MenuProductSize otherProductSize) {
        return this.getOrder().compareTo(otherProductSize.getOrder());
    }

    private final long id;
    private final long posSystemId;
    private final String name;
    private final long imageId;
    private final int order;
    private final double additionalCost;
    private final ArrayList<MenuProductExtraGroup> extras;

    public Integer getOrder() {
        return order;
    }

    MenuProductSize(JSONObject json) throws JSONException{
        id = (long)JsonHelper.getValue(json, "id", 0L);
        posSystemId = (long)JsonHelper.getValue(json, "pos_system_id", 0L);
        name = (String)JsonHelper.getValue(json, "name", "");
        // The id read just above is passed as the default, so a missing "image_id" gives the
        // size's own id.
        imageId = (long)JsonHelper.getValue(json, "image_id", id);
        order = (int)JsonHelper.getValue(json, "order", 0);
        // A size with no "additional_cost" is treated as costing nothing extra.
        additionalCost = (double)JsonHelper.getValue(json, "additional_cost", 0.);
        extras = new ArrayList<>();
        JSONArray extrasArray = ((JSONArray)JsonHelper.getValue(json, "extras", new JSONArray()));
        for (int i = 0; i < extrasArray.length(); i++) {
            // A missing wrapper, or a JSONException thrown by the group constructor, aborts the
            // whole size. So does an unknown group type, which throws IllegalArgumentException.
            JSONObject extrasObj = extrasArray.getJSONObject(i).getJSONObject("extra_group");
            extras.add(new MenuProductExtraGroup(extrasObj));
        }
        // Groups are sorted by their order after all of them are built.
        Collections.sort(extras);
    }

    @Override
    public String toPaddedString(int padding) {
        OrderedHashMap<String, Object> paddedRepr = new OrderedHashMap<>();
        paddedRepr.put("id", id);
        paddedRepr.put("posSystemId", posSystemId);
        paddedRepr.put("name", name);
        paddedRepr.put("imageId", imageId);
        paddedRepr.put("order", order);
        paddedRepr.put("additionalCost", additionalCost);
        // The extras key is left out when there are none, while additionalCost is always printed,
        // even at 0.
        if (extras.size() > 0) {
            paddedRepr.put("extras", extras);
        }
        return paddedRepr.toPaddedString(padding);
    }

    public double getAdditionalCost() {
        return additionalCost;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public ArrayList<MenuProductExtraGroup> getExtras() {
        return extras;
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
}
