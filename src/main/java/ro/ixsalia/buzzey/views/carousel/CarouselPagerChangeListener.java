/*
 * Keeps the split-bill pager and a horizontal scroll view in step while pages move. On each scroll
 * callback it hands the current and next page fragments complementary factors that add up to one.
 * It also scrolls the strip by one screen width per page plus the fraction of the swipe.
 */
package ro.ixsalia.buzzey.views.carousel;

import android.widget.HorizontalScrollView;

import androidx.viewpager.widget.ViewPager;

import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.adapter.SplitBillUsersAdapter;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.fragment.SplitBillUserFragment;

class CarouselPagerChangeListener implements ViewPager.OnPageChangeListener {

    private final SplitBillUsersAdapter mAdapter;
    private final HorizontalScrollView mScrollbar;

    CarouselPagerChangeListener(
            SplitBillUsersAdapter adapter, HorizontalScrollView scrollbar) {
        mAdapter = adapter;
        mScrollbar = scrollbar;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The next fragment exists only below the last position. On the last page only the current
        // one gets a factor.
        SplitBillUserFragment fragment = mAdapter.getRegisteredFragment(position);
        SplitBillUserFragment nextFragment = position < mAdapter.getCount() - 1
                ? mAdapter.getRegisteredFragment(position + 1)
                : null;

        if (fragment == null) {
            return;
        }

        // For example, at position 2 with offset 0.25, the current fragment gets 0.75 and the next
        // gets 0.25.
        fragment.setFactor(1f - positionOffset);
        if (nextFragment != null) {
            nextFragment.setFactor(positionOffset);
        }

        // With a single page there is nothing to track, so the scroll view is left where it is.
        if (mAdapter.getCount() == 1) {
            return;
        }

        int width = DisplayHelper.getScreenWidth();
        // For example, with a width of 1080 at position 2 and offset 0.25, the scroll is to 2160 +
        // 270 = 2430.
        mScrollbar.scrollTo(
                (int) ((position * width) + (width * positionOffset)), 0);
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
