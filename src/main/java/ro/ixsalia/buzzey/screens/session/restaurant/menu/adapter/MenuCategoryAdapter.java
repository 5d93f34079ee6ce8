/*
 * Pages through a category's subcategories, creating one SubcategoryPageFragment per list entry.
 * Saved list states and item start bounds are handed to a page only when a value exists for its
 * position. instantiateItem and destroyItem keep a position-to-fragment map so that callers can
 * reach live pages.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.adapter;

import android.graphics.Rect;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.fragment.SubcategoryPageFragment;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuCategory;

public class MenuCategoryAdapter extends FragmentPagerAdapter {
    private final List subcategories;
    private final ArrayList pagesListStates;
    private final ArrayList pagesDetailsItemStartBounds;
    private final SparseArray mRegisteredFragments = new SparseArray();

    /**
     * The three lists are stored as given, not copied. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT,
     * only the visible page reaches the resumed state.
     */
    public MenuCategoryAdapter(List items, ArrayList listStates, ArrayList itemStartBounds, FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        subcategories = items;
        pagesListStates = listStates;
        pagesDetailsItemStartBounds = itemStartBounds;
    }

    @Override
    public int getCount() {
        return subcategories.size();
    }

    @Override
    public Fragment getItem(int position) {
        SubcategoryPageFragment page = SubcategoryPageFragment.newInstance((MenuCategory) subcategories.get(position));
        // Each optional list applies only when it is non-null and long enough. For example, with 2
        // saved states, the page at position 3 starts with no restored list state.
        if (pagesListStates != null && position < pagesListStates.size()) {
            page.setListState((Parcelable) pagesListStates.get(position));
        }
        if (pagesDetailsItemStartBounds != null && position < pagesDetailsItemStartBounds.size()) {
            page.setDetailsItemStartBounds((Rect) pagesDetailsItemStartBounds.get(position));
        }
        return page;
    }

    /**
     * Returns null for any position that is not currently instantiated.
     */
    public SubcategoryPageFragment getRegisteredFragment(int position) {
        return (SubcategoryPageFragment) mRegisteredFragments.get(position);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The superclass may return a fragment the FragmentManager already holds instead of
        // calling getItem. Registering the fragment here covers both cases.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mRegisteredFragments.put(position, fragment);
        DebugLog.print("menu", "Added fragment to position " + position);
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        mRegisteredFragments.remove(position);
        DebugLog.print("menu", "Removed fragment from position " + position);
        super.destroyItem(container, position, object);
    }
}
