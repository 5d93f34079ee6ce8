/*
 * Describes a menu product parsed from JSON: price, POS id, available sizes and extra groups, plus
 * a description from which two tagged snippets are cut out. The constructor reads the description
 * first, then strips the promotional and marker tags out of it, then loads and sorts sizes and
 * extras, and finally picks a default drawable from the name. Category, header and list-position
 * fields are not in the JSON and are filled in later through setters. getSizesPricesDescription
 * turns the base price and the cheapest size surcharge into a formatted label in the current
 * session's restaurant currency.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.model;

import android.content.Context;
import android.text.TextUtils;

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
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;

public class MenuProduct extends MenuItem implements PaddedPrintable {

    private final long posSystemId;
    private final double price;
    private final ArrayList sizes;
    private final ArrayList extras;
    private long categoryId;
    private String categoryName;
    private long categoryImageId;
    private long headerId;
    private boolean firstPosition;
    private int listPosition;
    private String description;
    private final String promotionalText;
    private final String markerText;

    @Override
    public Integer getOrder() {
        return order + 1000000;
    }

    /**
     * Begins the minimum at the first size's surcharge and then keeps any lower one. Example:
     * price 20 with surcharges 0, 5 and -2 gives 18, shown after the "from" string because there
     * is more than one size. With no sizes the loop does nothing and the base price is shown
     * without a prefix.
     */
    public String getSizesPricesDescription(Context context) {
        double minAdditionalCost = 0;
        for (MenuProductSize size : (ArrayList<MenuProductSize>)sizes) {
            if ((size == sizes.get(0)) || (size.getAdditionalCost() < minAdditionalCost)) {
                minAdditionalCost = size.getAdditionalCost();
            }
        }
        double price = this.price + minAdditionalCost;
        // Depends on the shared table session having a restaurant currency set.
        String priceString = RestaurantTableSession.getSharedSession().getRestaurantCurrency().formattedAmount(context, price);
        return (sizes.size() > 1 ? TextUtils.concat(context.getString(R.string.from), " ", priceString).toString() : priceString);
    }

    MenuProduct(JSONObject json) throws JSONException {
        id = (long)JsonHelper.getValue(json, "id", (long)0);
        posSystemId = (long)JsonHelper.getValue(json, "pos_system_id", (long)0);
        name = (String)JsonHelper.getValue(json, "name", "");
        imageId = (long)JsonHelper.getValue(json, "image_id", id);
        description = (String)JsonHelper.getValue(json, "description", "");
        // Each extraction also cuts the tag and its text out of description, so description must
        // be read before these calls. Example: "Tasty<promotional-text>2 for 1</promotional-text>"
        // yields "2 for 1" and leaves the description as "Tasty".
        promotionalText = extractSpecialTextFromDescription("promotional-text");
        markerText = extractSpecialTextFromDescription("marker-text");
        order = (int)JsonHelper.getValue(json, "order", 0);
        price = (double)JsonHelper.getValue(json, "price", 0.0);
        sizes = new ArrayList();
        JSONArray jsonSizes = (JSONArray)JsonHelper.getValue(json, "sizes", new JSONArray());
        for (int i = 0; i < jsonSizes.length(); i++) {
            JSONObject jsonSize = jsonSizes.getJSONObject(i).getJSONObject("size");
            // Sizes flagged unavailable are skipped, and a missing flag counts as available.
            if (!((boolean)JsonHelper.getValue(jsonSize, "unavailable", false))) {
                sizes.add(new MenuProductSize(jsonSize));
            }
        }
        Collections.sort(sizes);
        extras = new ArrayList();
        JSONArray jsonExtras = (JSONArray)JsonHelper.getValue(json, "extras", new JSONArray());
        for (int i = 0; i < jsonExtras.length(); i++) {
            // Each entry in "extras" wraps its group under an "extra_group" key.
            JSONObject jsonExtra = jsonExtras.getJSONObject(i).getJSONObject("extra_group");
            extras.add(new MenuProductExtraGroup(jsonExtra));
        }
        Collections.sort(extras);
        // Runs last so that name is already set when the keyword match is made.
        setDefaultDrawableResourceAssociatedWithName(R.drawable.image_menu_default_product);
    }

    /**
     * Copies the fields one by one, but sizes and extras are the same list objects as in the
     * source, so both products share them.
     */
    public MenuProduct(MenuProduct product) {
        id = product.id;
        posSystemId = product.posSystemId;
        name = product.name;
        imageId = product.imageId;
        description = product.description;
        promotionalText = product.promotionalText;
        markerText = product.markerText;;
        order = product.order;
        price = product.price;
        sizes = product.sizes;
        extras = product.extras;
        defaultDrawableResource = product.defaultDrawableResource;
        categoryId = product.categoryId;
        categoryName = product.categoryName;
        categoryImageId = product.categoryImageId;
        headerId = product.headerId;
        firstPosition = product.firstPosition;
        listPosition = product.listPosition;
    }

    /**
     * Handles only the first occurrence of the tag. The closing tag is expected after the opening
     * one, and the text between them is returned. When the opening tag is absent, it returns an
     * empty string and leaves description unchanged.
     */
    private String extractSpecialTextFromDescription(String markupName) {
        String startMarkup = "<" + markupName + ">";
        String endMarkup = "</" + markupName + ">";
        int startIndex = description.indexOf(startMarkup);
        int endIndex = description.indexOf(endMarkup);
        String result = "";
        if (startIndex >= 0) {
            startIndex += startMarkup.length();
            result = description.substring(startIndex, endIndex);
            endIndex += endMarkup.length();
            description = description.substring(0, startIndex - startMarkup.length()) + description.substring(endIndex);
        }
        return result;
    }

    @Override
    public String toPaddedString(int padding) {
        OrderedHashMap descriptor = new OrderedHashMap();
        descriptor.put("id", id);
        descriptor.put("posSystemId", posSystemId);
        descriptor.put("name", name);
        descriptor.put("imageId", imageId);
        descriptor.put("description", description);
        descriptor.put("promotionalText", promotionalText);
        descriptor.put("markerText", markerText);
        descriptor.put("order", order);
        descriptor.put("price", price);
        if (sizes.size() > 0) {
            descriptor.put("sizes", sizes);
        }
        if (extras.size() > 0) {
            descriptor.put("extras", extras);
        }
        return descriptor.toPaddedString(padding);
    }

    public long getCategoryId() {
        return categoryId;
    }

    public long getCategoryImageId() {
        return categoryImageId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getDescription() {
        return description;
    }

    public List getExtras() {
        return extras;
    }

    public long getHeaderId() {
        return headerId;
    }

    public int getListPosition() {
        return listPosition;
    }

    public String getMarkerText() {
        return markerText;
    }

    public long getPosSystemId() {
        return posSystemId;
    }

    public double getPrice() {
        return price;
    }

    public String getPromotionalText() {
        return promotionalText;
    }

    public List<MenuProductSize> getSizes() {
        return sizes;
    }

    public boolean isFirstPosition() {
        return firstPosition;
    }

    public void setCategoryId(long categoryIdParameter) {
        categoryId = categoryIdParameter;
    }

    public void setCategoryImageId(long categoryImageIdParameter) {
        categoryImageId = categoryImageIdParameter;
    }

    public void setCategoryName(String categoryNameParameter) {
        categoryName = categoryNameParameter;
    }

    public void setFirstPosition(boolean value) {
        firstPosition = value;
    }

    public void setHeaderId(long headerIdParameter) {
        headerId = headerIdParameter;
    }

    public void setListPosition(int listPositionParameter) {
        listPosition = listPositionParameter;
    }
}
