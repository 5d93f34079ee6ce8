package ro.ixsalia.buzzey.screens.session.restaurant.menu.adapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.fragment.CategoryProductDetailsFragment;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuProduct;

/**
 * Pages through products, creating one CategoryProductDetailsFragment per list entry. It keeps a
 * position-to-fragment map of live pages, filled in instantiateItem and cleared in destroyItem.
 */
public class MenuDetailedViewAdapter extends FragmentPagerAdapter {
    private final List mProducts;
    private final SparseArray mRegisteredFragments = new SparseArray();

    public MenuDetailedViewAdapter(List products, FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mProducts = products;
    }

    @Override
    public int getCount() {
        return mProducts.size();
    }

    @Override
    public Fragment getItem(int position) {
        return CategoryProductDetailsFragment.newInstance((MenuProduct) mProducts.get(position));
    }

    /**
     * Returns null when the page at that position is not currently instantiated.
     */
    public CategoryProductDetailsFragment getRegisteredFragment(int position) {
        return (CategoryProductDetailsFragment) mRegisteredFragments.get(position);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Registers the fragment whether the superclass made a new one through getItem or reused
        // one from the FragmentManager.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mRegisteredFragments.put(position, fragment);
        DebugLog.print("menu", "Added fragment to position " + position);
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The entry is removed before the superclass detaches the fragment, so lookups stop
        // returning a page that is being destroyed.
        mRegisteredFragments.remove(position);
        DebugLog.print("menu", "Removed fragment from position " + position);
        super.destroyItem(container, position, object);
    }
}
