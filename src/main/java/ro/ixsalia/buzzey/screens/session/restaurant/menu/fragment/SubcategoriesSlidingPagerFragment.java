/*
 * Shows one menu category as swipeable pages, one per subcategory plus an optional leading page
 * for the category's own products, with a title strip kept in step with the pager. onCreateView
 * reads the category and any saved per-page state, then cross-wires the two views: title touches
 * are replayed into the pager, and pager scrolls drive the title strip at half the distance. Every
 * rebuild goes through displayMenuSubcategories, which tears down child fragments and the adapter
 * at once but posts the new titles and adapter to a later main-thread message. onSaveInstanceState
 * and refreshContent capture each registered page's list state and details start bounds in page
 * order, and the next adapter receives these lists.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.fragment;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.adapter.MenuCategoryAdapter;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.component.ZoomOutPagerTransformer;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuCategory;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuItem;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuProduct;
import ro.ixsalia.buzzey.views.BlockableViewPager;
import ro.ixsalia.buzzey.views.PagerTitleView;

public class SubcategoriesSlidingPagerFragment extends Fragment implements MenuProductsPageContainer {

    /**
     * Bundle keys are built from the class's string form plus a suffix, so each saved value sits
     * under its own key.
     */
    private static final String MENU_CATEGORY = SubcategoriesSlidingPagerFragment.class + ".MENU_CATEGORY";
    private static final String PAGES_LIST_STATES = SubcategoriesSlidingPagerFragment.class + ".PAGES_LIST_STATES";
    private static final String PAGES_DETAILS_ITEM_START_BOUNDS = SubcategoriesSlidingPagerFragment.class + ".PAGES_DETAILS_ITEM_START_BOUNDS";

    private BlockableViewPager mPager;
    private PagerTitleView mTitleView;

    private MenuCategory mMenuCategory;
    /**
     * These stay null on a fresh start; once filled, entry i comes from the i-th registered page
     * found at capture time and is handed to the next adapter.
     */
    private ArrayList<Parcelable> restoredPagesListStates = null;
    private ArrayList<Rect> restoredPagesDetailsItemStartBounds = null;

    /**
     * The category travels as a Serializable argument and is read back in onCreateView.
     */
    public static SubcategoriesSlidingPagerFragment newInstance(MenuCategory menuCategory) {
        Bundle args = new Bundle();
        args.putSerializable(MENU_CATEGORY, menuCategory);

        SubcategoriesSlidingPagerFragment fragment = new SubcategoriesSlidingPagerFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Saved page state is only read when arguments are present.
        if (args != null) {
            // API 33 and later use the typed getSerializable overload; older versions need the
            // untyped call and a cast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mMenuCategory = args.getSerializable(MENU_CATEGORY, MenuCategory.class);
            } else {
                mMenuCategory = (MenuCategory) args.getSerializable(MENU_CATEGORY);
            }

            if (savedInstanceState != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    restoredPagesListStates = savedInstanceState.getParcelableArrayList(PAGES_LIST_STATES, Parcelable.class);
                    restoredPagesDetailsItemStartBounds = savedInstanceState.getParcelableArrayList(PAGES_DETAILS_ITEM_START_BOUNDS, Rect.class);
                } else {
                    restoredPagesListStates = savedInstanceState.getParcelableArrayList(PAGES_LIST_STATES);
                    restoredPagesDetailsItemStartBounds = savedInstanceState.getParcelableArrayList(PAGES_DETAILS_ITEM_START_BOUNDS);
                }
            }
        }

        View rootView = inflater.inflate(R.layout.menu_fragment_subcategories_sliding_pager, container, false);

        mTitleView = rootView.findViewById(R.id.title_view);
        mTitleView.setScrollingEnabled(true);
        mTitleView.setOnInteractionListener(new PagerTitleView.OnInteractionListener() {
            @Override
            public void onInteractionEvent(MotionEvent event) {
                // A copy is sent to the pager so the title view's own event is left unchanged. X
                // is doubled because the title strip moves at half the pager's speed: a touch at
                // x=100 in the title reaches the pager at its left edge plus 200. Y is set to 0.
                MotionEvent newEvent = MotionEvent.obtain(event);
                newEvent.setLocation(mPager.getX() + (event.getX() * 2), 0);
                mPager.onTouchEvent(newEvent);
            }

            @Override
            public void onTitleSelectedAtPosition(int position) {
                mPager.setCurrentItem(position);
            }
        });

        List<MenuCategory> subcategories = getSubcategories();

        mPager = rootView.findViewById(R.id.pager);
        mPager.setPageTransformer(false, new ZoomOutPagerTransformer());
        // The limit equals the page count, so off-screen pages are not destroyed and the
        // state-capture loops can still find each page's fragment.
        mPager.setOffscreenPageLimit(subcategories.size());
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // scrollX is the pager's absolute horizontal offset. For example, width 1000,
                // position 2 and 300 offset pixels give 2300, so the title strip scrolls to 1150.
                int scrollX = (position * mPager.getWidth()) + positionOffsetPixels;
                mTitleView.smoothScrollTo(scrollX / 2, 0);
            }

            @Override
            public void onPageSelected(int position) {
                mTitleView.checkTitleAt(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Not used
            }
        });
        // Overscrolling the pager shifts the title strip by half the overscroll offset, the same
        // 2:1 ratio used for normal scrolling.
        OverScrollDecoratorHelper.setUpOverScroll(mPager).setOverScrollUpdateListener((decor, state, offset) -> mTitleView.setTranslationX(offset / 2));

        displayMenuSubcategories(subcategories);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        ArrayList<Parcelable> listStates = new ArrayList<>();
        ArrayList<Rect> detailsItemStartBounds = new ArrayList<>();

        // Pages whose fragment is not registered are skipped. The list then holds fewer entries
        // than pages, and later entries shift to lower indexes.
        iterateSubcategoryPages(o -> {
            final SubcategoryPageFragment pageFragment = (SubcategoryPageFragment) o;

            listStates.add(pageFragment.getListState());
            detailsItemStartBounds.add(pageFragment.getDetailsItemStartBounds());
        });

        outState.putParcelableArrayList(PAGES_LIST_STATES, listStates);
        outState.putParcelableArrayList(PAGES_DETAILS_ITEM_START_BOUNDS, detailsItemStartBounds);
    }

    @Override
    public void onDestroyView() {
        // Child page fragments are removed before the view goes away. commitAllowingStateLoss lets
        // this run even after state has been saved.
        removeAllPageFragments();

        super.onDestroyView();
    }

    @Override
    public SubcategoryPageFragment getCurrentPageFragment() {
        MenuCategoryAdapter adapter = ((MenuCategoryAdapter) mPager.getAdapter());
        // The adapter is null between clearMenu and the posted setAdapter, so callers must handle
        // a null result.
        return adapter != null ? adapter.getRegisteredFragment(mPager.getCurrentItem()) : null;
    }

    @Override
    public void refreshContent(MenuCategoriesListFragment menuCategoriesListFragment) {
        // The new category comes from the list fragment's current selection. Page state is
        // captured before displayMenuSubcategories, because clearMenu removes the page fragments
        // that hold it.
        mMenuCategory = menuCategoriesListFragment.getSelectedCategory();

        int currentItem = mPager.getCurrentItem();
        restoredPagesListStates = new ArrayList<>();
        restoredPagesDetailsItemStartBounds = new ArrayList<>();

        iterateSubcategoryPages(o -> {
            SubcategoryPageFragment pageFragment = (SubcategoryPageFragment) o;

            restoredPagesListStates.add(pageFragment.getListState());
            restoredPagesDetailsItemStartBounds.add(pageFragment.getDetailsItemStartBounds());
        });

        List<MenuCategory> subcategories = getSubcategories();
        mPager.setOffscreenPageLimit(subcategories.size());
        displayMenuSubcategories(subcategories);

        Handler handler = new Handler(Looper.getMainLooper());
        // This message is posted after the one in displayMenuSubcategories, and the main looper
        // runs them in order, so the new adapter is already set when the old page index is
        // restored.
        handler.post(() -> mPager.setCurrentItem(currentItem));
    }

    private List<MenuCategory> getSubcategories() {
        // A synthetic page with id -1, named after the category, collects the products placed
        // directly in the category. For example, items [P1, C1, P2, C2] become pages [parent(P1,
        // P2), C1, C2]. Any item that is not a MenuProduct is cast to MenuCategory.
        MenuCategory parentCategoryPage = new MenuCategory(-1L, 0L, mMenuCategory.getName(), -1L);
        List<MenuCategory> subcategories = new ArrayList<>();
        List<MenuItem> items = mMenuCategory.getItems();

        for (MenuItem item : items) {
            if (item instanceof MenuProduct) {
                parentCategoryPage.getItems().add(item);
            } else {
                subcategories.add((MenuCategory) item);
            }
        }

        if (parentCategoryPage.getItems().size() > 0) {
            // Page that holds the products placed directly in this category
            subcategories.add(0, parentCategoryPage);
        }

        return subcategories;
    }

    private void iterateSubcategoryPages(OneParameterRunnable run) {
        MenuCategoryAdapter adapter = (MenuCategoryAdapter) mPager.getAdapter();

        if (adapter != null) {
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                SubcategoryPageFragment pageFragment = adapter.getRegisteredFragment(i);
                // A missing fragment or a null callback is silently skipped.
                if (pageFragment != null && run != null) {
                    run.run(pageFragment);
                }
            }
        }
    }

    /**
     * Turns swiping between pages on or off; it is package-private, so only code in this package
     * can call it.
     */
    void togglePagination(boolean toggle) {
        mPager.setPagingEnabled(toggle);
    }

    private void displayMenuSubcategories(List<MenuCategory> subcategories) {
        // The teardown runs at once, while the rebuild waits for a later message, so the pager has
        // no adapter in between.
        clearMenu();
        // Titles and adapter are set up on a later main-thread message
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            mTitleView.addCategories(subcategories);
            // The restored lists are read when the message runs, not when it is posted. Assigning
            // these fields before that point, as refreshContent does, still reaches the new
            // adapter.
            mPager.setAdapter(new MenuCategoryAdapter(subcategories, restoredPagesListStates, restoredPagesDetailsItemStartBounds, getChildFragmentManager()));
        });
    }

    private void clearMenu() {
        removeAllPageFragments();
        mPager.setAdapter(null);
        mTitleView.removeCategories();
    }

    private void removeAllPageFragments() {
        FragmentManager fm = getChildFragmentManager();

        // Every child fragment this manager holds is removed in one transaction, not just the
        // pager's pages.
        List<Fragment> fragments = fm.getFragments();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        int childFragmentsCount = fragments.size();
        for (int i = 0; i < childFragmentsCount; i++) {
            fragmentTransaction.remove(fragments.get(i));
        }
        fragmentTransaction.commitAllowingStateLoss();
    }
}
