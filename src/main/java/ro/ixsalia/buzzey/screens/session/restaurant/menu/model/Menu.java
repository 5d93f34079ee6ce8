/*
 * Builds the in-memory menu from a JSON array of category entries and indexes every product it
 * reaches for quick lookup by id. The constructor parses and sorts the categories, then walks them
 * at three levels (top category, subcategory, sub-subcategory) to fill productsDetailsById. For
 * each product, that index holds the name of the category that directly contains it and, keyed by
 * size id, the extras allowed with that size. getProductSizeDetails reads the index to give the
 * display name, price and allowed extras for one product and size, but only when the POS ids it is
 * given match those on the menu.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.ixsalia.buzzey.components.OrderedHashMap;
import ro.ixsalia.buzzey.components.interfaces.PaddedPrintable;
import ro.ixsalia.buzzey.helpers.JsonHelper;

public class Menu implements Serializable, PaddedPrintable {

    /**
     * Only categories with at least one item are kept, sorted by their order value.
     */
    private final List menuCategories;
    private String menuLanguage;
    private List availableMenuLanguages = new ArrayList();
    /**
     * Product id to ProductDetails. If the same product id turns up under two categories, the one
     * indexed later replaces the earlier entry.
     */
    private final Map productsDetailsById = new HashMap();

    public Menu(JSONArray json) throws JSONException {
        JSONObject jsonCategory;
        int size = json.length();
        menuCategories = new ArrayList(size);

        for (int i = 0; i < size; i++) {
            jsonCategory = json.getJSONObject(i);
            // The language and available languages come only from the first entry that has a
            // "language" key. Later entries cannot override them, and an "availableLanguages" key
            // on any other entry is ignored.
            if (jsonCategory.has("language") && menuLanguage == null) {
                menuLanguage = jsonCategory.getString("language");
                if (jsonCategory.has("availableLanguages")) {
                    availableMenuLanguages = (List)JsonHelper.getValue(jsonCategory, "availableLanguages", new ArrayList());
                }
            }
            MenuCategory category = new MenuCategory(jsonCategory.getJSONObject("category"));
            if (category.getItems().size() > 0) {
                menuCategories.add(category);
            }
        }

        // Must run before indexing so the walk below follows the sorted order.
        Collections.sort(menuCategories);
        populateProductsDetailsById();
    }

    /**
     * Finds only products up to the sub-subcategory level, because populateProductsDetailsById
     * goes no deeper. Returns null for an unknown id.
     */
    public MenuProduct getProduct(long id) {
        ProductDetails productDetails = (ProductDetails)productsDetailsById.get(id);
        return (productDetails != null ? productDetails.product : null);
    }

    /**
     * Returns null when the product or size id is unknown or either POS id does not match. The
     * size POS id is ignored for the product-level entry, which has no size. Example: a product
     * named "Pizza" at 10.0 with a size "Large" costing 2.5 extra gives the name "Pizza Large" and
     * a price of 12.5.
     */
    public ProductSizeDetails getProductSizeDetails(long productId, long sizeId, long productPosSystemId, long sizePosSystemId) {
        ProductDetails productDetails = (ProductDetails)productsDetailsById.get(productId);
        if (productDetails != null) {
            SizeExtraItemsData sizeData = (SizeExtraItemsData)productDetails.sizeExtraItemsData.get(sizeId);
            if ((sizeData != null) && (productPosSystemId == productDetails.product.getPosSystemId())) {
                if ((sizeData.size == null) || (sizePosSystemId == sizeData.size.getPosSystemId())) {
                    double price = productDetails.product.getPrice();
                    String name = productDetails.product.getName();
                    if (sizeData.size != null) {
                        name += " " + sizeData.size.getName();
                        price += sizeData.size.getAdditionalCost();
                    }
                    return new ProductSizeDetails(productDetails.product.getImageId(),
                            productDetails.product.getDefaultDrawableResource(),
                            name, productDetails.subcategoryOrGroupName,
                            price, sizeData.sizeExtraItemsById);
                }
            }
        }
        return null;
    }

    /**
     * Flattens the extra groups into one map of extra item id to item. If two groups hold the same
     * id, the later group's item wins.
     */
    private Map productSizeExtraItemsById(List productSizeExtraGroups) {
        Map result = new HashMap();
        for (MenuProductExtraGroup extraGroup : (List<MenuProductExtraGroup>)productSizeExtraGroups) {
            for (MenuProductExtraItem extraItem : extraGroup.getItems()) {
                result.put(extraItem.getId(), extraItem);
            }
        }
        return result;
    }

    private Map productSizeExtraItemsDataById(MenuProduct product) {
        Map result = new HashMap();
        // Key -1 holds the product-level extras. Each real size maps the product extras plus its
        // own, as the configuration screen offers both once a size is chosen.
        result.put(-1L, new SizeExtraItemsData(null, productSizeExtraItemsById(product.getExtras())));
        for (MenuProductSize size : product.getSizes()) {
            Map sizeExtraItemsById = productSizeExtraItemsById(product.getExtras());
            // putAll runs after the product-level extras are added, so a size extra with the same
            // id replaces the product one.
            sizeExtraItemsById.putAll(productSizeExtraItemsById(size.getExtras()));
            result.put(size.getId(), new SizeExtraItemsData(size, sizeExtraItemsById));
        }
        return result;
    }

    private void populateSubcategoryOrGroupProductsDetailsById(MenuCategory subcategory, List subcategoryOrGroupItems) {
        for (MenuItem item : (List<MenuItem>)subcategoryOrGroupItems) {
            if (item instanceof MenuProduct) {
                MenuProduct product = (MenuProduct)item;
                // The name stored is that of the category passed in, which is the one whose item
                // list holds the product.
                productsDetailsById.put(product.getId(), new ProductDetails(product, subcategory.getName(), productSizeExtraItemsDataById(product)));
            }
        }
    }

    /**
     * Products are indexed only at three depths, from the top categories down to
     * sub-subcategories. Products nested more deeply stay out of the index.
     */
    private void populateProductsDetailsById() {
        for (MenuCategory category : (List<MenuCategory>)menuCategories) {
            populateSubcategoryOrGroupProductsDetailsById(category, category.getItems());
            for (MenuItem item1 : category.getItems()) {
                if (item1 instanceof MenuCategory) {
                    MenuCategory subcategory = (MenuCategory)item1;
                    populateSubcategoryOrGroupProductsDetailsById(subcategory, subcategory.getItems());
                    for (MenuItem item2 : subcategory.getItems()) {
                        if (item2 instanceof MenuCategory) {
                            MenuCategory subsubcategory = (MenuCategory)item2;
                            populateSubcategoryOrGroupProductsDetailsById(subsubcategory, subsubcategory.getItems());
                        }
                    }
                }
            }
        }
    }

    @Override
    public String toPaddedString(int padding) {
        OrderedHashMap descriptor = new OrderedHashMap();
        descriptor.put("language", menuLanguage);
        descriptor.put("availableLanguages", availableMenuLanguages);
        descriptor.put("categories", menuCategories);
        return descriptor.toPaddedString(padding);
    }

    @Override
    public String toString() {
        return toPaddedString(0);
    }

    public List getAvailableMenuLanguages() {
        return availableMenuLanguages;
    }

    public List getMenuCategories() {
        return menuCategories;
    }

    public String getMenuLanguage() {
        return menuLanguage;
    }

    static class ProductDetails implements Serializable {
        public final MenuProduct product;
        public final String subcategoryOrGroupName;
        public final Map sizeExtraItemsData;

        public ProductDetails(MenuProduct productParameter, String subcategoryOrGroupNameParameter, Map sizesDataParameter) {
            product = productParameter;
            subcategoryOrGroupName = subcategoryOrGroupNameParameter;
            sizeExtraItemsData = sizesDataParameter;
        }
    }

    static class SizeExtraItemsData implements Serializable {
        public final MenuProductSize size;
        public final Map sizeExtraItemsById;

        public SizeExtraItemsData(MenuProductSize sizeParameter, Map sizeExtraItemsByIdParameter) {
            size = sizeParameter;
            sizeExtraItemsById = sizeExtraItemsByIdParameter;
        }
    }

    /**
     * Lookup result built on demand; extras is the same map held in the index for that size, not a
     * copy.
     */
    static class ProductSizeDetails {
        public final long imageId;
        public final int defaultDrawableResource;
        public final String name;
        public final String subcategoryOrGroupName;
        public final double price;
        public final Map<Long, MenuProductExtraItem> extras;

        public ProductSizeDetails(long imageIdParameter, int defaultDrawableResourceParameter, String nameParameter, String subcategoryOrGroupNameParameter, double priceParameter, Map extrasParameter) {
            imageId = imageIdParameter;
            defaultDrawableResource = defaultDrawableResourceParameter;
            name = nameParameter;
            subcategoryOrGroupName = subcategoryOrGroupNameParameter;
            price = priceParameter;
            extras = extrasParameter;
        }
    }
}
