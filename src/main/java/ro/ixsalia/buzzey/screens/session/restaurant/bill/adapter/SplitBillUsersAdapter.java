/*
 * Pages through the table's users, creating one SplitBillUserFragment per user. It keeps a map,
 * keyed by position, of the pages that currently exist, so callers can reach a live fragment.
 * Pages enter the map in instantiateItem and leave it in destroyItem. Because getItemPosition
 * reports every page as gone, setUsers makes the pager rebuild all pages from the new list.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.bill.adapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.fragment.SplitBillUserFragment;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.TableUser;

public class SplitBillUsersAdapter extends FragmentStatePagerAdapter {

    /**
     * Holds only pages that have been created and not yet destroyed; for a position with no live
     * page, getRegisteredFragment returns null.
     */
    private final SparseArray<Fragment> mRegisteredFragments = new SparseArray<>();
    private List mUsers = new ArrayList();

    public SplitBillUsersAdapter(FragmentManager fragmentManager) {
        // Only the page on screen is moved to the resumed state.
        super(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void setUsers(List users) {
        mUsers = users;
        notifyDataSetChanged();
    }

    public SplitBillUserFragment getRegisteredFragment(int position) {
        return (SplitBillUserFragment) mRegisteredFragments.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        return SplitBillUserFragment.newInstance((TableUser) mUsers.get(position));
    }

    @Override
    public int getCount() {
        return mUsers.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment page = (Fragment) super.instantiateItem(container, position);
        mRegisteredFragments.put(position, page);
        DebugLog.print("pay_bill", "Added fragment to position " + position);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mRegisteredFragments.remove(position);
        DebugLog.print("pay_bill", "Removed fragment from position " + position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting POSITION_NONE for every page makes each notifyDataSetChanged destroy and
        // recreate all pages, so they always match the current user list.
        return POSITION_NONE;
    }
}
