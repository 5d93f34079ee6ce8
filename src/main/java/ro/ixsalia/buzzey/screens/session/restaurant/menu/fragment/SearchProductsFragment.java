/*
 * Flattens a restaurant menu's nested categories into one pseudo-category of product groups, then
 * filters those groups by the search bar's term and shows the result as a SubcategoryPageFragment
 * in the page container. newInstance builds the pseudo-category into the arguments, and
 * onCreateView reads it back with any saved state and wires the search bar and options panel.
 * onViewCreated shows the unfiltered groups and starts the search. Typing, toggling a search
 * option, onResume and refreshContent all go through showFilteredItems, which filters on a
 * background thread and posts the result to the UI thread. The restored list state and details
 * bounds are handed to each new page fragment, so its scroll position carries over between
 * redisplays.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.AnimationHelper;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.helpers.FragmentHelper;
import ro.ixsalia.buzzey.helpers.TextHelper;
import ro.ixsalia.buzzey.model.option.Option;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.adapter.SearchProductsOptionsAdapter;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.Menu;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuCategory;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuItem;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuProduct;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuSearchOption;
import ro.ixsalia.buzzey.screens.side_menu.settings.model.Setting;
import ro.ixsalia.buzzey.views.SearchBarView;
import ro.ixsalia.buzzey.views.VectorAccessoryDrawablesTextView;

public class SearchProductsFragment extends Fragment implements MenuProductsPageContainer {
    /**
     * Concatenating the Class object uses its toString, so each key carries the class name and
     * can't clash with other keys in the same Bundle.
     */
    private static final String MENU_PSEUDO_CATEGORY = SearchProductsFragment.class + ".MENU_PSEUDO_CATEGORY";
    private static final String SEARCH_TERM = SearchProductsFragment.class + ".SEARCH_TERM";
    private static final String LIST_STATE = SearchProductsFragment.class + ".LIST_STATE";
    private static final String DETAILS_ITEM_START_BOUNDS = SearchProductsFragment.class + ".DETAILS_ITEM_START_BOUNDS";

    private View noResultsTextView;

    private View waitingArea;

    private SearchBarView searchBarView;

    private VectorAccessoryDrawablesTextView optionsToggleButtonView;

    private RecyclerView optionsRecyclerView;

    /**
     * Flattened menu read by every filter pass; refreshContent replaces it with a rebuilt one.
     */
    private MenuCategory menuPseudoCategory;
    /**
     * Consumed once by applySearchFilterIfRequired, which resets it to "". It can become null when
     * the saved state has no SEARCH_TERM entry, which is why that method checks for null.
     */
    private String restoredSearchTerm = "";
    /**
     * Handed to each new SubcategoryPageFragment in displayMenuPseudoCategory. showFilteredItems
     * refreshes it from the current page before a redisplay.
     */
    private Parcelable restoredListState = null;
    private Rect restoredDetailsItemStartBounds = null;

    public static SearchProductsFragment newInstance(final List<MenuCategory> menuCategories) {
        final Bundle bundle = new Bundle();

        bundle.putSerializable(MENU_PSEUDO_CATEGORY, createMenuPseudoCategory(menuCategories));

        final SearchProductsFragment fragment = new SearchProductsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Groups come out in depth-first order, each parent before its nested groups, and groups with
     * no products are dropped. Example: category A holds product p1 and subcategory B, and B holds
     * p2 and subcategory C with p3. C's copy "A / B / C" is appended first, then "A / B" is
     * inserted at index 0, then "A" at index 0, giving [A, A / B, A / B / C].
     */
    private static MenuCategory createMenuPseudoCategory(final List<MenuCategory> menuCategories) {
        // Holds only MenuCategory groups whose items are MenuProducts. showFilteredItems and
        // productsGroupMatching rely on this when they cast.
        final MenuCategory menuPseudoCategory = new MenuCategory(Integer.MIN_VALUE, 0, "Menu", -1L);
        final List<MenuItem> menuPseudoCategoryItems = menuPseudoCategory.getItems();
        int newItemIndex;

        for (final MenuCategory category : menuCategories) {
            MenuCategory subcategory;
            MenuCategory subsubcategory;

            // The insertion point is taken before any nested groups are appended, so this
            // category's own group can later be inserted ahead of them.
            newItemIndex = menuPseudoCategoryItems.size();
            subcategory = new MenuCategory(
                    category.getId(),
                    category.getPosSystemId(),
                    category.getName(),
                    category.getImageId());

            for (final MenuItem option : category.getItems()) {
                // Same idea one level down: the "Top / Sub" group is inserted here, in front of
                // any third-level groups appended while its items are walked.
                final int subcategoryItemIndex = menuPseudoCategoryItems.size();

                if (option instanceof MenuCategory) {
                    final MenuCategory subsubCategory = (MenuCategory) option;

                    subsubcategory = new MenuCategory(
                            subsubCategory.getId(),
                            subsubCategory.getPosSystemId(),
                            TextUtils.join(" / ", new String[] {
                                    category.getName(),
                                    subsubCategory.getName()
                            }),
                            subsubCategory.getImageId());

                    for (final MenuItem product : subsubCategory.getItems()) {
                        if (product instanceof MenuCategory) {
                            final MenuCategory subsubsubcategory = (MenuCategory) product;
                            final MenuCategory subsubsubcategoryCopy = new MenuCategory(
                                    subsubsubcategory.getId(),
                                    subsubsubcategory.getPosSystemId(),
                                    TextUtils.join(" / ", new String[] {
                                            category.getName(),
                                            subsubCategory.getName(),
                                            subsubsubcategory.getName()
                                    }),
                                    subsubsubcategory.getImageId());

                            // Every item of a third-level category is taken as a product, so
                            // anything nested deeper fails the cast in
                            // addMenuProductsToMenuCategory.
                            addMenuProductsToMenuCategory(subsubsubcategoryCopy, subsubsubcategory.getItems().toArray(new MenuItem[0]));
                            menuPseudoCategoryItems.add(subsubsubcategoryCopy);
                        } else {
                            addMenuProductsToMenuCategory(subsubcategory, product);
                        }
                    }

                    // The group is added only if it received at least one direct product. Its
                    // third-level groups were already added on their own.
                    if (subsubcategory.getItems().size() > 0) {
                        menuPseudoCategoryItems.add(subcategoryItemIndex, subsubcategory);
                    }
                } else {
                    addMenuProductsToMenuCategory(subcategory, option);
                }
            }

            if (subcategory.getItems().size() > 0) {
                menuPseudoCategoryItems.add(newItemIndex, subcategory);
            }
        }

        return menuPseudoCategory;
    }

    /**
     * Adds a new MenuProduct built from each given item. Any item that is not a MenuProduct throws
     * ClassCastException.
     */
    private static void addMenuProductsToMenuCategory(final MenuCategory menuCategory, final MenuItem... products) {
        final List<MenuItem> menuCategoryItems = menuCategory.getItems();

        for (final MenuItem product : products) {
            menuCategoryItems.add(new MenuProduct((MenuProduct) product));
        }
    }

    @Nullable
    @Override
    public View onCreateView(final @NonNull LayoutInflater inflater,
                             final @Nullable ViewGroup container,
                             final @Nullable Bundle savedInstanceState) {
        final Bundle arguments = getArguments();

        if (arguments != null) {
            // API 33 added the typed getSerializable. Older releases need the deprecated untyped
            // call and a cast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                menuPseudoCategory = arguments.getSerializable(MENU_PSEUDO_CATEGORY, MenuCategory.class);
            } else {
                @SuppressWarnings("deprecation")
                final MenuCategory menuPseudoCategory = (MenuCategory) arguments.getSerializable(MENU_PSEUDO_CATEGORY);

                this.menuPseudoCategory = menuPseudoCategory;
            }

            // Saved state is read only when arguments exist. restoredSearchTerm may come back
            // null.
            if (savedInstanceState != null) {
                restoredSearchTerm = savedInstanceState.getString(SEARCH_TERM);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    restoredListState = savedInstanceState.getParcelable(LIST_STATE, Parcelable.class);
                    restoredDetailsItemStartBounds = savedInstanceState.getParcelable(DETAILS_ITEM_START_BOUNDS, Rect.class);
                } else {
                    @SuppressWarnings("deprecation")
                    Parcelable restoredState = savedInstanceState.getParcelable(LIST_STATE);

                    restoredListState = restoredState;

                    @SuppressWarnings("deprecation")
                    Rect restoredBounds = savedInstanceState.getParcelable(DETAILS_ITEM_START_BOUNDS);

                    restoredDetailsItemStartBounds = restoredBounds;
                }

            }
        }

        final View view = inflater.inflate(R.layout.menu_fragment_products_search, container, false);
        final Context context = getContext();

        // Without a context the bare layout is returned and none of the view fields are set.
        if (context == null) {
            return view;
        }

        noResultsTextView = view.findViewById(R.id.no_results_text);
        waitingArea = view.findViewById(R.id.waiting_area);
        searchBarView = view.findViewById(R.id.search_bar);

        searchBarView.setOnActionListener(new SearchBarView.OnActionListener() {
            @Override
            public void onFilterTyped(final String term) {
                showFilteredItems();
            }

            @Override
            public void onCloseClick() {
                searchBarView.setSearchTerm("");
                searchBarView.hideKeyboard();
            }
        });

        optionsRecyclerView = view.findViewById(R.id.optionsRecycler);
        optionsRecyclerView.setHasFixedSize(true);
        optionsRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        // A toggled option is written to persistent storage first. checkSearchOptionsSelected then
        // sees the new value and may disable the bar, and the results are refiltered under the new
        // option set.
        optionsRecyclerView.setAdapter(new SearchProductsOptionsAdapter(context, (option, active) -> {
            if (option instanceof MenuSearchOption) {
                ((MenuSearchOption) option).setValue(context, (Boolean) active);
                checkSearchOptionsSelected();
                showFilteredItems();
            }
        }));

        optionsToggleButtonView = view.findViewById(R.id.optionsToggleButton);
        optionsToggleButtonView.setOnClickListener(v -> toggleSearchOptionsPanel());

        // Run once at creation, so the panel opens straight away if no search option is active.
        checkSearchOptionsSelected();

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Shows the full unfiltered pseudo-category at once. Filtered results replace it later.
        displayMenuPseudoCategory(menuPseudoCategory);
        startSearch();
    }

    @Override
    public void onSaveInstanceState(final @NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // State is saved only while a page fragment is shown. The term is stored lowercased,
        // matching how the filter compares terms.
        final SubcategoryPageFragment categoryPageFragment = getCurrentPageFragment();

        if (categoryPageFragment != null) {
            outState.putString(SEARCH_TERM, searchBarView.getSearchTerm().toLowerCase(Locale.US));
            outState.putParcelable(LIST_STATE, categoryPageFragment.getListState());
            outState.putParcelable(DETAILS_ITEM_START_BOUNDS, categoryPageFragment.getDetailsItemStartBounds());
        }
    }

    @Override
    public void onDestroyView() {
        if (searchBarView != null) {
            // The page fragment in page_container belongs to this screen's results, so it is
            // removed together with this view.
            searchBarView.resetSearch();
        }

        final FragmentActivity activity = getActivity();

        if (activity != null) {
            FragmentHelper.removeFragment(activity, R.id.page_container, false);
        }

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refilters on every resume, so the results pick up option or diacritics-setting changes
        // made while the screen was away.
        showFilteredItems();
    }

    @Override
    public SubcategoryPageFragment getCurrentPageFragment() {
        final FragmentActivity activity = getActivity();

        if (activity == null) {
            return null;
        }

        // Assumes page_container holds a SubcategoryPageFragment or nothing.
        return (SubcategoryPageFragment) FragmentHelper.getCurrentFragment(activity, R.id.page_container);
    }

    @Override
    public void refreshContent(final MenuCategoriesListFragment menuCategoriesListFragment) {
        final Menu menu = menuCategoriesListFragment.getMenu();

        // With no menu yet, the current pseudo-category and results are kept.
        if (menu == null) {
            return;
        }

        menuPseudoCategory = createMenuPseudoCategory(menu.getMenuCategories());
        showFilteredItems();
    }

    /**
     * The panel counts as visible only when its height is exactly the full 165dp in pixels, so a
     * half-animated panel counts as hidden. With none of the three options active, the bar is
     * disabled, loses focus, and the panel is opened if it is not fully open.
     */
    private void checkSearchOptionsSelected() {
        final Context context = getContext();

        if (context == null) {
            return;
        }

        final boolean searchProductNames = MenuSearchOption.isOptionActive(context, MenuSearchOption.PersistenceKeys.PRODUCT_NAMES);
        final boolean searchProductDescriptions = MenuSearchOption.isOptionActive(context, MenuSearchOption.PersistenceKeys.PRODUCT_DESCRIPTIONS);
        final boolean searchCategoryNames = MenuSearchOption.isOptionActive(context, MenuSearchOption.PersistenceKeys.CATEGORY_NAMES);
        final boolean optionIsSelected = searchProductNames || searchProductDescriptions || searchCategoryNames;
        final int optionsPanelHeight = DisplayHelper.dpToPx(context, 165);
        final LinearLayout.LayoutParams optionsPanelLayoutParams = (LinearLayout.LayoutParams) optionsRecyclerView.getLayoutParams();
        final boolean optionsPanelIsVisible = optionsPanelLayoutParams.height == optionsPanelHeight;

        searchBarView.setEnabled(optionIsSelected);

        if (!optionIsSelected) {
            searchBarView.clearFocus();
        }

        if (!optionIsSelected && !optionsPanelIsVisible) {
            toggleSearchOptionsPanel();
        }
    }

    /**
     * Height is the only visibility state. A full-height panel shrinks to 0, anything else grows
     * to full height, over 500 ms. Each frame's value is written back into the same LayoutParams
     * object. checkSearchOptionsSelected is also passed to the animation helper.
     */
    private void toggleSearchOptionsPanel() {
        final Context context = getContext();

        if (context == null) {
            return;
        }

        final LinearLayout.LayoutParams optionsPanelLayoutParams = (LinearLayout.LayoutParams) optionsRecyclerView.getLayoutParams();
        final int optionsPanelHeight = DisplayHelper.dpToPx(context, 165);
        final boolean optionsPanelIsVisible = optionsPanelLayoutParams.height == optionsPanelHeight;

        // The chevron shows the direction of the next toggle: down while collapsing, up while
        // expanding.
        optionsToggleButtonView.setStartDrawable(optionsPanelIsVisible ? R.drawable.symbol_icon_chevron_down : R.drawable.symbol_icon_chevron_up);

        AnimationHelper.animateSimultaneously(500, new AccelerateDecelerateInterpolator(), this::checkSearchOptionsSelected, new AnimationHelper.IntValueAnimator(
                optionsPanelIsVisible ? optionsPanelHeight : 0,
                optionsPanelIsVisible ? 0 : optionsPanelHeight,
                value -> {
                    optionsPanelLayoutParams.height = value;

                    optionsRecyclerView.setLayoutParams(optionsPanelLayoutParams);
                }
        ));
    }

    private void startSearch() {
        final FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        searchBarView.startSearch();
        // Needs the activity to look up the details pager in tabContentLevel4.
        hideKeyboardIfShowingProductDetails(activity);
    }

    /**
     * An empty term keeps every product. A category-name match keeps every product of the group,
     * since the group name is the same for each item. The filtered group is created only on the
     * first match, so null means nothing in the group matched and the caller drops it. Products
     * are added as the same instances, not rebuilt.
     */
    private MenuCategory productsGroupMatching(
            final String searchTerm,
            final MenuCategory group,
            final boolean searchProductNames,
            final boolean searchProductDescriptions,
            final boolean searchCategoryNames) {
        MenuCategory filteredGroup = null;

        for (final MenuItem item : group.getItems()) {
            final MenuProduct product = (MenuProduct) item;

            if (searchTerm.isEmpty()
                    || (searchCategoryNames && textContainsSearchTerm(group.getName(), searchTerm))
                    || (searchProductNames && textContainsSearchTerm(product.getName(), searchTerm))
                    || (searchProductDescriptions && textContainsSearchTerm(product.getDescription(), searchTerm))) {
                if (filteredGroup == null) {
                    filteredGroup = new MenuCategory(
                            group.getId(),
                            group.getPosSystemId(),
                            group.getName(),
                            group.getImageId());
                }

                filteredGroup.getItems().add(product);
            }
        }

        return filteredGroup;
    }

    /**
     * Only the caption is lowercased here. Callers pass a term already lowercased with Locale.US.
     * Diacritics are stripped from both sides unless the strict-diacritics setting is on, or when
     * there is no context.
     */
    private boolean textContainsSearchTerm(String caption, String searchTerm) {
        final Context context = getContext();

        if (context != null && !Setting.isSettingActive(context, Setting.PersistenceKeys.MATCH_STRICT_DIACRITICS_IN_SEARCHES)) {
            caption = TextHelper.withStrippedDiacritics(caption);
            searchTerm = TextHelper.withStrippedDiacritics(searchTerm);
        }

        // Example: caption "Pizza Margherita" becomes "pizza margherita", which contains the term
        // "marg".
        return caption.toLowerCase(Locale.US).contains(searchTerm);
    }

    private void showFilteredItems() {
        final FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        // A page fragment that exists but is not visible is taken to mean product details are
        // covering it. In that case the results are redisplayed without capturing list state.
        final Fragment detailsFragment = getCurrentPageFragment();
        final boolean productDetailsWereShowing = detailsFragment != null && !detailsFragment.isVisible();
        // The term and option flags are captured on the UI thread, so the background pass works on
        // one consistent snapshot.
        final String searchTerm = searchBarView.getSearchTerm().toLowerCase(Locale.US);
        final boolean searchProductNames = MenuSearchOption.isOptionActive(activity, MenuSearchOption.PersistenceKeys.PRODUCT_NAMES);
        final boolean searchProductDescriptions = MenuSearchOption.isOptionActive(activity, MenuSearchOption.PersistenceKeys.PRODUCT_DESCRIPTIONS);
        final boolean searchCategoryNames = MenuSearchOption.isOptionActive(activity, MenuSearchOption.PersistenceKeys.CATEGORY_NAMES);

        ((TextView) waitingArea.findViewById(R.id.title)).setText(R.string.searching);
        waitingArea.setVisibility(View.VISIBLE);

        // Filtering runs off the UI thread. Each call starts its own thread, and stale results are
        // discarded on arrival below.
        new Thread(() -> {
            final MenuCategory filteredCategory = new MenuCategory(
                    menuPseudoCategory.getId(),
                    menuPseudoCategory.getPosSystemId(),
                    menuPseudoCategory.getName(),
                    menuPseudoCategory.getImageId());

            for (MenuItem item : menuPseudoCategory.getItems()) {
                final MenuCategory group = productsGroupMatching(
                        searchTerm,
                        (MenuCategory) item,
                        searchProductNames,
                        searchProductDescriptions,
                        searchCategoryNames);

                if (group != null) {
                    filteredCategory.getItems().add(group);
                }
            }

            try {
                // The result is posted at least 100 ms after filtering ends. An interruption just
                // ends the pause early.
                Thread.sleep(100);
            } catch (final InterruptedException e) {
            }

            activity.runOnUiThread(() -> {
                // The snapshot was lowercased, so the case-insensitive compare still matches when
                // only the case differs.
                if (!searchTerm.equalsIgnoreCase(searchBarView.getSearchTerm())) {
                    // The user has typed something else in the meantime, so
                    // these results are outdated
                    return;
                }

                final SubcategoryPageFragment categoryPageFragment = getCurrentPageFragment();

                // With no visible page to preserve, the results are shown directly. Otherwise the
                // page's current scroll state and details bounds are captured first, so the new
                // page opens at the same place.
                if (productDetailsWereShowing || categoryPageFragment == null || !categoryPageFragment.isVisible()) {
                    displayMenuPseudoCategory(filteredCategory);
                } else {
                    final Runnable runnable = () -> {
                        restoredListState = categoryPageFragment.getListState();
                        restoredDetailsItemStartBounds = categoryPageFragment.getDetailsItemStartBounds();
                        displayMenuPseudoCategory(filteredCategory);
                    };

                    // Assumes the page's list state is a ListPositionState. A pending start
                    // position gets 300 ms on the main looper before the page is replaced.
                    if (((SubcategoryPageFragment.ListPositionState) categoryPageFragment.getListState()).hasStartPosition()) {
                        // Redisplay a little later when a start position has to be restored
                        new Handler(Looper.getMainLooper()).postDelayed(runnable, 300);
                    } else {
                        runnable.run();
                    }
                }
            });
        }).start();
    }

    private void hideKeyboardIfShowingProductDetails(final FragmentActivity activity) {
        final CategoryProductsParallaxPagerFragment detailsFragment = (CategoryProductsParallaxPagerFragment) FragmentHelper.getCurrentFragment(activity, R.id.tabContentLevel4);

        if (detailsFragment != null) {
            // The 300 ms delay lets the keyboard shown by startSearch be dismissed after it has
            // appeared, while a product details pager is open.
            searchBarView.postDelayed(() -> searchBarView.hideKeyboard(), 300);
        }
    }

    /**
     * Applies the restored term only once: after setting it, the field is cleared, so later calls
     * do nothing.
     */
    public void applySearchFilterIfRequired() {
        if (restoredSearchTerm != null && !restoredSearchTerm.isEmpty()) {
            startSearch();
            searchBarView.setSearchTerm(restoredSearchTerm);

            restoredSearchTerm = "";
        }
    }

    /**
     * The parameter shadows the field, so a filtered copy can be shown without replacing the full
     * menu. Nothing happens unless the fragment is attached and has a view. Any open details pager
     * is hidden, and the "no results" text shows when there are zero groups. The new page replaces
     * the old one without a back-stack entry, so Back does not step through earlier results.
     */
    private void displayMenuPseudoCategory(final MenuCategory menuPseudoCategory) {
        final FragmentActivity activity = getActivity();

        if (activity != null && getView() != null && isAdded()) {
            final CategoryProductsParallaxPagerFragment levelFourTabContentFragment = (CategoryProductsParallaxPagerFragment) FragmentHelper.getCurrentFragment(activity, R.id.tabContentLevel4);

            if (levelFourTabContentFragment != null) {
                levelFourTabContentFragment.hideFragment();
            }

            waitingArea.setVisibility(View.GONE);
            noResultsTextView.setVisibility(menuPseudoCategory.getItems().size() == 0 ? View.VISIBLE : View.GONE);

            final SubcategoryPageFragment fragment = SubcategoryPageFragment.newInstance(menuPseudoCategory);
            fragment.setListState(restoredListState);
            fragment.setDetailsItemStartBounds(restoredDetailsItemStartBounds);

            FragmentHelper.replaceFragmentWithoutAddingToStack(R.id.page_container, activity, fragment);
        }
    }

    /**
     * Null until onCreateView has run with a context.
     */
    public SearchBarView getSearchBar() {
        return searchBarView;
    }
}
