/*
 * Runs a step-by-step configuration screen for a single ordered product. The screen shows the
 * product's image and name above a pager of size and extra-group pages, with one navigation button
 * below. After every page change, size choice or extra change, configurePagination finds the
 * current page fragment and decides whether the button is hidden, shows Continue, or shows the
 * confirm title. The confirm callback lives in a static field that show() fills before launching,
 * and the first confirmation empties it; onResume closes the screen whenever that field is null.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.TitleAndDismissButtonBehavior;
import ro.ixsalia.buzzey.components.interfaces.runnables.TwoParametersRunnable;
import ro.ixsalia.buzzey.components.operations.WaitUntilValue;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.helpers.GlideHelper;
import ro.ixsalia.buzzey.helpers.NavigationHelper;
import ro.ixsalia.buzzey.helpers.WindowHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.screens.session.activity.SessionBaseActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.adapter.TableOrderProductConfigurationPagesAdapter;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.fragment.TableOrderProductExtraGroupPageFragment;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.fragment.TableOrderProductSizePageFragment;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.Menu;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuProduct;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuProductExtraGroup;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuProductSize;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.RestaurantTableOrderProduct;

public class TableOrderProductConfigurationActivity extends SessionBaseActivity {
    /**
     * Each extra key is the class's string form plus a suffix, so the keys cannot clash with
     * extras from other screens.
     */
    private static final String ORDER_PRODUCT = String.valueOf(TableOrderProductConfigurationActivity.class) + ".ORDER_PRODUCT";
    private static final String MENU_PRODUCT = String.valueOf(TableOrderProductConfigurationActivity.class) + ".MENU_PRODUCT";
    private static final String MENU = String.valueOf(TableOrderProductConfigurationActivity.class) + ".MENU";
    private static final String CONFIRM_CONFIGURATION_BUTTON_TITLE = String.valueOf(TableOrderProductConfigurationActivity.class) + ".CONFIRM_CONFIGURATION_BUTTON_TITLE";

    private RestaurantTableOrderProduct orderProduct;
    private MenuProduct menuProduct;
    private Menu menu;
    private int confirmConfigurationButtonTitle;

    private ViewPager2 configurationPager;
    private TextView navigationButton;
    private TableOrderProductConfigurationPagesAdapter configurationPagerAdapter;
    private boolean shouldConfirmConfiguration;

    /**
     * Static so that a callback passed to show() reaches the instance Android creates. It is
     * cleared right after it runs, so it is used at most once.
     */
    private static TwoParametersRunnable configurationConfirmed;

    /**
     * The callback is stored before navigating, so it is already set when the new instance's
     * onResume checks it.
     */
    public static void show(FragmentActivity activity, RestaurantTableOrderProduct orderProduct, MenuProduct menuProduct, Menu menu,
                            int confirmConfigurationButtonTitle, TwoParametersRunnable configurationConfirmed) {
        TableOrderProductConfigurationActivity.configurationConfirmed = configurationConfirmed;

        NavigationHelper.navigateToActivity(activity, intent -> {
            intent.putExtra(ORDER_PRODUCT, orderProduct);
            intent.putExtra(MENU_PRODUCT, menuProduct);
            intent.putExtra(MENU, menu);
            intent.putExtra(CONFIRM_CONFIGURATION_BUTTON_TITLE, confirmConfigurationButtonTitle);
        }, TableOrderProductConfigurationActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentView(R.layout.table_order_product_configuration_activity);

        Intent i = getIntent();
        if (i != null) {
            // API 33 added a typed getSerializableExtra; older versions need the untyped call plus
            // a cast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                orderProduct = i.getSerializableExtra(ORDER_PRODUCT, RestaurantTableOrderProduct.class);
                menuProduct = i.getSerializableExtra(MENU_PRODUCT, MenuProduct.class);
                menu = i.getSerializableExtra(MENU, Menu.class);
            }
            else {
                orderProduct = (RestaurantTableOrderProduct) i.getSerializableExtra(ORDER_PRODUCT);
                menuProduct = (MenuProduct) i.getSerializableExtra(MENU_PRODUCT);
                menu = (Menu) i.getSerializableExtra(MENU);
            }
            // Falls back to the add-to-order string resource when the caller did not pass a button
            // title.
            confirmConfigurationButtonTitle = i.getIntExtra(CONFIRM_CONFIGURATION_BUTTON_TITLE, R.string.add_to_order_button);
        }

        ImageView productImage = findViewById(R.id.productImage);
        // The image URL template uses "%" for the restaurant ID and "#" for the product image ID;
        // String.replace substitutes every occurrence of each.
        String productImageUrl = Constants.Api.GET_PRODUCT_IMAGE_URL
                .replace("%", String.valueOf(RestaurantTableSession.getSharedSession().getRestaurantId()))
                .replace("#", String.valueOf(orderProduct.getProductImageId()));

        // The product's default drawable shows while loading. The signature from GlideHelper's
        // every-day policy becomes part of Glide's cache key.
        Glide.with(this)
                .load(productImageUrl)
                .apply(new RequestOptions()
                        .placeholder(orderProduct.getDefaultProductDrawableResource())
                        .centerCrop()
                        .dontAnimate()
                        .signature(GlideHelper.CacheExpirationPolicy.EVERY_DAY.signature()))
                .into(productImage);

        TextView productName = findViewById(R.id.productName);
        productName.setText(menuProduct.getName());

        configurationPager = findViewById(R.id.pager);
        // Each page change re-evaluates whether the button may move forward or confirm.
        configurationPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                configurePagination();
            }
        });

        configurationPagerAdapter = new TableOrderProductConfigurationPagesAdapter(this);
        configurationPager.setAdapter(configurationPagerAdapter);

        navigationButton = findViewById(R.id.navigationButton);
        navigationButton.setOnClickListener(v -> performNavigation());

        // Sets up the button for the first page, because no page-change event has reached the
        // callback yet.
        configurePagination();

        TitleAndDismissButtonBehavior.attachTo(this);

        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    @Override
    public void onResume() {
        super.onResume();

        WindowHelper.setStatusBarColor(getWindow(), Color.WHITE, false);

        // With no callback there is nothing to confirm to, for example after a confirmation has
        // already used it, so the screen closes.
        if (configurationConfirmed == null) {
            finish();
        }
    }

    @Override
    public void onPause() {
        if (isGoingBack()) {
            NavigationHelper.animateNavigatingAwayFromActivity(this);
        }

        super.onPause();
    }

    /**
     * The confirm branch runs only when the last configured page allowed it. It passes this
     * activity and the order product to the callback, then clears the callback so repeat taps do
     * nothing. Otherwise it moves one page forward and stops at the last index: with 3 pages,
     * index 1 goes to 2, and index 2 stays.
     */
    private void performNavigation() {
        if (shouldConfirmConfiguration) {
            if (configurationConfirmed == null) {
                return;
            }

            configurationConfirmed.run(this, orderProduct);
            configurationConfirmed = null;
        }
        else {
            int activePageIndex = configurationPager.getCurrentItem();
            if (activePageIndex < configurationPagerAdapter.getTotalNumberOfPages() - 1) {
                configurationPager.setCurrentItem(activePageIndex + 1);
            }
        }
    }

    /**
     * Builds the extras list from the product-level extras first, then the chosen size's extras.
     * The extra pages therefore follow the selected size.
     */
    public void orderProductSizeSelected(MenuProductSize productSize) {
        List allExtras = new ArrayList<>();
        allExtras.addAll(menuProduct.getExtras());
        allExtras.addAll(productSize.getExtras());

        // Rebuild the configuration pages after a short delay
        new Handler(Looper.getMainLooper())
                .postDelayed(() -> {
                    // Rebuilds the pages from all sizes plus the combined extras.
                    // notifyDataSetChanged and configurePagination follow because the page count
                    // and the last-page index can change.
                    configurationPagerAdapter.configureProductConfigurationPages(menuProduct.getSizes(), allExtras, false);
                    configurationPagerAdapter.notifyDataSetChanged();

                    configurePagination();
                }, 300);
    }

    /**
     * Re-checks the button state after an extra selection changes, since free-choice groups block
     * forward movement until the choice count matches.
     */
    public void extraItemChanged() {
        configurePagination();
    }

    /**
     * The active index is read once and reused inside the callback, so the decision is about the
     * page that was current when this method was called.
     */
    private void configurePagination() {
        int activePageIndex = configurationPager.getCurrentItem();

        WaitUntilValue.isNotEqual(() -> {
            // Looks up the current page fragment by the tag "f" plus the adapter's item ID for
            // that position. If the lookup still gives null, the callback returns without changing
            // anything.
            String fragmentTagLiteral = "f" + configurationPagerAdapter.getItemId(activePageIndex);
            return getSupportFragmentManager().findFragmentByTag(fragmentTagLiteral);
        }, null, result -> {
            Fragment fragment = (Fragment) result;
            if (fragment == null) {
                return;
            }

            // Being on the last page is what turns the button into the confirm action, through
            // configureNavigationButton's second argument.
            boolean isAtLastPage = (activePageIndex == configurationPagerAdapter.getTotalNumberOfPages() - 1);

            if (fragment instanceof TableOrderProductSizePageFragment) {
                boolean disableForwardPagination = (orderProduct.getProductSizeId() < 0); // Negative ID means no size was selected
                configureNavigationButton(disableForwardPagination, isAtLastPage, activePageIndex, configurationPagerAdapter.getTotalNumberOfPages());
            }
            else if (fragment instanceof TableOrderProductExtraGroupPageFragment) {
                TableOrderProductExtraGroupPageFragment fragmentWithConfiguration = (TableOrderProductExtraGroupPageFragment) fragment;

                MenuProductExtraGroup extraGroup = fragmentWithConfiguration.getProductExtrasGroup();
                if (extraGroup == null) {
                    return;
                }

                // Disable forward pagination if it's a choose X group and X is not chosen
                if (extraGroup.getType() == MenuProductExtraGroup.MenuProductExtraGroupType.FREE_CHOICE) {
                    // A free-choice group needs exactly getFreeChoiceCount picks. With a count of
                    // 2, one pick or three picks keep the button hidden, and two picks show it.
                    int countOfChosenExtras = fragmentWithConfiguration.getNumberOfChoicesMade(this);
                    configureNavigationButton(countOfChosenExtras != extraGroup.getFreeChoiceCount(), isAtLastPage, activePageIndex, configurationPagerAdapter.getTotalNumberOfPages());
                }
                else {
                    // Extra groups of other types never block forward movement.
                    configureNavigationButton(false, isAtLastPage, activePageIndex, configurationPagerAdapter.getTotalNumberOfPages());
                }
            }
        });
    }

    /**
     * When forward movement is blocked, paging is disabled from the next index, the button is
     * hidden, and the stored confirm flag keeps its old value. Otherwise the flag is updated, the
     * button gets a 50 dp height, and passing the page count (one past the last index) lifts the
     * paging limit. The button then shows either the confirm title or Continue.
     */
    private void configureNavigationButton(boolean shouldDisableForwardPagination, boolean shouldConfirmConfiguration, int activePageIndex, int totalNumberOfPages) {
        int buttonHeight;
        if (shouldDisableForwardPagination) {
            configurationPagerAdapter.disableForwardPaginationFromIndex(activePageIndex + 1);

            buttonHeight = 0; // set height to 0 so the button is hidden
        }
        else {
            this.shouldConfirmConfiguration = shouldConfirmConfiguration;
            buttonHeight = DisplayHelper.dpToPx(this, 50);

            configurationPagerAdapter.disableForwardPaginationFromIndex(totalNumberOfPages);

            navigationButton.setText(this.shouldConfirmConfiguration ? confirmConfigurationButtonTitle : R.string.configure_order_product_continue);
        }
        // Replaces the button's layout params with full width and the chosen height. A height of 0
        // hides the button without changing its visibility.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight);
        navigationButton.setLayoutParams(buttonParams);
    }

    /**
     * Returns the menu read from the launching intent, or null if the intent did not carry one.
     */
    public Menu getMenu() {
        return menu;
    }

    /**
     * Returns the menu product from the launching intent, whose name and extras this screen uses.
     */
    public MenuProduct getMenuProduct() {
        return menuProduct;
    }

    /**
     * Returns the order product being configured. It is the same object that is passed to the
     * confirm callback.
     */
    public RestaurantTableOrderProduct getOrderProduct() {
        return orderProduct;
    }
}
