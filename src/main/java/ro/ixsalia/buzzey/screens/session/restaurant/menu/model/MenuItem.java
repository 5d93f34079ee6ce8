/*
 * Provides the shared base of menu categories and products: id, name, image ids, order, sorting by
 * a subclass-defined order key, and the choice of a fallback image from keywords in the item's
 * name. The keyword table pairs each drawable with English and Romanian words. A subclass sets its
 * name and then calls the matcher with its own default drawable, which is used when no keyword
 * matches. The getters back the visual list interface the views use.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.views.ultravisual.UltraVisualObject;

public abstract class MenuItem implements Serializable, UltraVisualObject, Comparable<MenuItem> {
    /**
     * Drawable resource id to the keywords that select it. Each keyword is compared against the
     * lower-cased name as a substring.
     */
    private static final HashMap<Integer,String[]> defaultDrawableResourcesMap = new HashMap<>();

    static {
        defaultDrawableResourcesMap.put(R.drawable.image_menu_beer, new String[] {"beer", "bere"});
        defaultDrawableResourcesMap.put(R.drawable.image_menu_wine, new String[] {"wine", "vin"});
        defaultDrawableResourcesMap.put(R.drawable.image_menu_drinks, new String[] {"drink", "spirits", "alcohol", "whiskey", "whisky", "vodka", "rum", "vermouth", "gin", "bourbon", "cognac", "tequila", "bauturi", "băuturi", "băutură", "wiski", "wisky", "wiskey", "votka", "votca", "vodca", "votcă", "vodcă", "rom", "vermut", "coniac", "vinars"});
        defaultDrawableResourcesMap.put(R.drawable.image_menu_coffee, new String[] {"coffee", "cafea"});
        defaultDrawableResourcesMap.put(R.drawable.image_menu_soda, new String[] {"soda", "pop", "coke", "carbonated", "suc", "racoritoare", "răcoritoare", "carbogazoase"});
        defaultDrawableResourcesMap.put(R.drawable.image_menu_fresh, new String[] {"lemonade", "fresh", "juice"});
        defaultDrawableResourcesMap.put(R.drawable.image_menu_soup, new String[] {"soup", "supa", "supă", "supe", "ciorbă", "ciorbe", "bors", "borș"});
        defaultDrawableResourcesMap.put(R.drawable.image_menu_pizza, new String[] {"pizza"});
        defaultDrawableResourcesMap.put(R.drawable.image_menu_pasta, new String[] {"pasta", "paste"});
        defaultDrawableResourcesMap.put(R.drawable.image_menu_fast_food, new String[] {"fast food", "hamburger", "cheeseburger", "hot dog", "shawarma", "wings", "kebab", "doner", "gyros", "saorma", "șaorma", "shaorma", "shaworma", "aripioare"});
        defaultDrawableResourcesMap.put(R.drawable.image_menu_dessert, new String[] {"dessert", "cake", "cookies", "desert", "tort", "prajituri", "prăjituri", "dulciuri"});
    }

    protected long id;
    protected String name;
    protected long imageId;
    protected int defaultDrawableResource;
    protected int order;

    /**
     * Precondition: name must already be set, since it is lower-cased here. The first keyword
     * found as a substring decides the result. Example: "Supa de pui" becomes "supa de pui", which
     * contains "supa", so the soup drawable is chosen. Keys are visited in HashMap order rather
     * than insertion order, so when a name matches keywords from several drawables, that order
     * decides which one wins.
     */
    public void setDefaultDrawableResourceAssociatedWithName(int defaultResourceId) {
        for (int drawableResource : defaultDrawableResourcesMap.keySet()) {
            for (String key : defaultDrawableResourcesMap.get(drawableResource)) {
                if (name.toLowerCase(Locale.US).contains(key)) {
                    defaultDrawableResource = drawableResource;
                    return;
                }
            }
        }
        defaultDrawableResource = defaultResourceId;
    }

    /**
     * Subclasses add a fixed offset to the raw order here, so one sort can group kinds of item.
     */
    public abstract Integer getOrder();

    @Override
    public int compareTo(MenuItem item) {
        // Compares the offset order keys, not the raw order field, so items of different kinds
        // never sort among each other.
        return getOrder().compareTo(item.getOrder());
    }

    //////////////////////////////////////////////////
    // UltraVisualObject interface
    //////////////////////////////////////////////////

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getImageId() {
        return imageId;
    }

    @Override
    public int getDefaultDrawableResource() {
        return defaultDrawableResource;
    }

    public void setDefaultDrawableResource(int defaultDrawableResource) {
        this.defaultDrawableResource = defaultDrawableResource;
    }
}
