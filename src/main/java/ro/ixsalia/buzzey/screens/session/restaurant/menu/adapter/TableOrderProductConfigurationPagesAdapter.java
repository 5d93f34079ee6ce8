/*
 * Supplies the pages of a ViewPager2 that walks a menu product through its configuration: an
 * optional sizes page at position 0, then one page per extra group. Each page gets a stable item
 * id (-7 for sizes, otherwise the group's id), and the ids of fragments already created are kept
 * so containsItem can tell the pager which fragments are still valid. The page count reported to
 * the pager is a cap that starts at the total and can be lowered to stop forward swiping.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

import ro.ixsalia.buzzey.screens.session.restaurant.menu.activity.TableOrderProductConfigurationActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.fragment.TableOrderProductExtraGroupPageFragment;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.fragment.TableOrderProductSizePageFragment;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuProduct;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuProductExtraGroup;

public class TableOrderProductConfigurationPagesAdapter extends FragmentStateAdapter {

    /**
     * Item ids of the fragments created so far; createFragment adds each id once, and
     * configureProductConfigurationPages removes every id except the sizes id -7.
     */
    private final List fragmentIDs = new ArrayList<Long>();
    private List extraGroups;
    /**
     * Returned as the pager's item count, so pages at or beyond this index cannot be reached.
     */
    private int disablePaginationBeyondIndex;
    private boolean hasSizePage;
    private int numberOfExtraGroupsPages;


    public TableOrderProductConfigurationPagesAdapter(TableOrderProductConfigurationActivity activity) {
        super(activity);
        MenuProduct menuProduct = activity.getMenuProduct();
        configureProductConfigurationPages(menuProduct.getSizes(), menuProduct.getExtras(),true);
    }


    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment; // Can be either TableOrderProductSizePageFragment or TableOrderProductExtraGroupPageFragment
        if (position == 0 && hasSizePage) {
            fragment = new TableOrderProductSizePageFragment();
        }
        else {
            // Skips past the sizes page when there is one: with sizes, position 2 maps to extra
            // group 1; without sizes, it maps to group 2.
            int i = position - (hasSizePage ? 1 : 0);
            fragment = TableOrderProductExtraGroupPageFragment.newInstance((MenuProductExtraGroup) extraGroups.get(i));
        }
        long id = getItemId(position);
        if (!fragmentIDs.contains(id)) {
            fragmentIDs.add(id);
        }
        return fragment;
    }


    @Override
    public int getItemCount() {
        return disablePaginationBeyondIndex;
    }


    @Override
    public long getItemId(int position) {

        if (position == 0 && hasSizePage) {
            return -7; // special global id for the page with sizes
        }
        else {
            int i = position - (hasSizePage ? 1 : 0);
            return  ((MenuProductExtraGroup) extraGroups.get(i)).getId();
        }
    }

    @Override
    public boolean containsItem(long itemId) {
        return fragmentIDs.contains(itemId);
    }

    public void configureProductConfigurationPages(List sizes, List extraGroups, boolean isInitialConfiguration) {

        this.extraGroups = extraGroups;

        // Delete all fragment IDs excepting the one for sizes page
        for (Long id: (Long[]) fragmentIDs.toArray(new Long[0])) {
            if (!id.equals(-7L)) {
                fragmentIDs.remove(id);
            }
        }

        // Once set, hasSizePage stays true. On the initial call with sizes, the extra-group count
        // is left as it was (0 on first use), so only the sizes page is reachable until a later
        // non-initial call adds the groups: 3 sizes and 2 groups give 1 page first, then 3.
        if (sizes.size() > 0) {
            hasSizePage = true;
        }
        if (!hasSizePage || !isInitialConfiguration) {
            numberOfExtraGroupsPages = extraGroups.size();
        }
        disablePaginationBeyondIndex = getTotalNumberOfPages();
    }

    /**
     * Sets the reachable page count and makes the pager rebind; passing getTotalNumberOfPages()
     * restores full forward paging.
     */
    public void disableForwardPaginationFromIndex(int index) {
        disablePaginationBeyondIndex = index;
        notifyDataSetChanged();
    }

    public int getTotalNumberOfPages() {
        return (hasSizePage ? 1 : 0) + numberOfExtraGroupsPages;
    }
}
