package ro.ixsalia.buzzey.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ro.ixsalia.buzzey.AppRun;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.FragmentHelper;
import ro.ixsalia.buzzey.screens.session.restaurant.tabs_activity.RestaurantTabsActivity;

/** The menu loaded and browsed, searching it, its language; against the seeded menu of restaurant 131. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class MenuTest {

    @Test
    public void menuIsBrowsedByCategorySubcategoryAndProductDetails() throws Exception {
        RestaurantTabsActivity tabs = MenuRun.menuTab("131,6");
        assertTrue(AppRun.visibleTexts(tabs).containsAll(Arrays.asList("Food", "Drinks", "Cart", "English", "Demo Bistro")));
        // The top bar holds the restaurant's name, the menu language, the cart and the side-menu button on a 360 dp screen.
        View name = tabs.findViewById(R.id.tvRestaurantName), sideMenu = tabs.findViewById(R.id.showSideMenuButton);
        int[] at = new int[2];
        sideMenu.getLocationInWindow(at);
        assertTrue(name.getWidth() > 0 && sideMenu.isShown() && at[0] + sideMenu.getWidth() <= tabs.getWindow().getDecorView().getWidth());

        AppRun.click(tabs, "Food");
        MenuRun.waitFor(tabs, "Tiramisu");
        List<String> food = MenuRun.texts(tabs, R.id.tabContentLevel2);
        // A page for the category's own products, one per subcategory; the cheapest size gives the "from" price.
        assertTrue(food.containsAll(Arrays.asList("Food", "Desserts", "Pizza Margherita", "from 30 lei", "Chef's pick",
                "Caesar Salad", "New", "24 lei", "Tiramisu", "18 lei")));
        assertFalse(food.contains("Pancakes"));

        AppRun.idle(700);
        tabs.getOnBackPressedDispatcher().onBackPressed();
        AppRun.idle(700);
        assertNull(FragmentHelper.getCurrentFragment(tabs, R.id.tabContentLevel2));

        AppRun.click(tabs, "Drinks");
        MenuRun.waitFor(tabs, "House wine");
        AppRun.idle(700);
        AppRun.click(tabs, "Espresso");
        MenuRun.waitFor(tabs, "2/2");
        // The details pager runs over the category's own products: Espresso here, Lemonade with its sizes beside it.
        assertTrue(MenuRun.texts(tabs, R.id.tabContentLevel4).containsAll(Arrays.asList("Drinks", "Espresso", "8 lei",
                "Lemonade", "Small", "12.5 lei", "Large", "16.5 lei", "Fresh lemons")));
        AppRun.idle(700);
        tabs.getOnBackPressedDispatcher().onBackPressed();
        AppRun.waitUntil(() -> FragmentHelper.getCurrentFragment(tabs, R.id.tabContentLevel4) == null);
    }

    @Test
    public void searchMatchesNamesDescriptionsAndCategoriesAndSaysWhenNothingMatches() throws Exception {
        RestaurantTabsActivity tabs = MenuRun.menuTab("131,6");
        AppRun.click(tabs, "Search");
        MenuRun.waitFor(tabs, "Options");
        EditText term = AppRun.first(tabs.findViewById(R.id.tabContentLevel2), EditText.class);

        List<String> found = search(tabs, term, "mascarpone");
        assertTrue(found.containsAll(Arrays.asList("Tiramisu", "Food / Desserts")));
        assertFalse(found.contains("Pizza Margherita"));
        assertTrue(search(tabs, term, "tíramisu").contains("Tiramisu"));
        assertTrue(search(tabs, term, "wine").containsAll(Arrays.asList("House wine", "Drinks / Wine")));

        assertEquals(Arrays.asList("No results"), search(tabs, term, "zzz"));

        // Descriptions left out of the search: the description's word no longer finds the product.
        AppRun.click(tabs, "Options");
        MenuRun.clickRow(MenuRun.waitFor(tabs, "Product descriptions"));
        assertEquals(Arrays.asList("No results"), search(tabs, term, "mascarpone"));
    }

    /** Types the term in the search bar; returns what the results area shows once the search is done. */
    private static List<String> search(RestaurantTabsActivity tabs, EditText term, String text) {
        term.setText(text);
        AppRun.waitUntil(() -> !tabs.findViewById(R.id.waiting_area).isShown());
        AppRun.idle(700);
        List<String> shown = MenuRun.texts(tabs, R.id.page_container);
        shown.addAll(MenuRun.texts(tabs, R.id.no_results_text));
        return shown;
    }

    /** The first reload fails (the server answers an error): the app stays on its Retry message, and Retry loads it. */
    @Test
    public void menuLanguageReloadsTheMenuAndTheOpenCategory() throws Exception {
        RestaurantTabsActivity tabs = MenuRun.menuTab("131,6");
        AppRun.click(tabs, "Food");
        MenuRun.waitFor(tabs, "Desserts");
        AppRun.idle(700);

        tabs.findViewById(R.id.menuLanguageButton).performClick();
        AppRun.idle(300);
        assertEquals(Arrays.asList("Menu language", "English", "Română", "Cancel"), MenuRun.dialogTexts());
        AppRun.host().failNextCall("GetRestaurantMenu.php");
        MenuRun.tap(MenuRun.shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Română"));

        MenuRun.waitFor(tabs, "Could not get the menu.");
        AppRun.idle(1000);
        AppRun.click(tabs, "Retry");
        MenuRun.waitFor(tabs, "Salată Caesar");
        List<String> shown = AppRun.visibleTexts(tabs);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Română", "Mâncare", "Băuturi", "Deserturi")));
    }
}
