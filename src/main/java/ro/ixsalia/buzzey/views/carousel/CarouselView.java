/*
 * Shows table users as a swipeable carousel with a thin horizontal strip under it. The view builds
 * its own children in onFinishInflate, so setUsers and selectItem rely on that having run.
 * setUsers feeds the users to the pager adapter and sizes the strip content to match the page
 * count. Page changes are reported to a listener as the user's id and position, and isScrolling
 * reports whether the pager is dragging or settling.
 */
package ro.ixsalia.buzzey.views.carousel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.adapter.SplitBillUsersAdapter;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.TableUser;

public class CarouselView extends FrameLayout {

    //==============================================================================================
    // OnItemSelectedListener
    //==============================================================================================

    public interface OnItemSelectedListener {
        /**
         * The id comes from the user shown at the selected position in the last list given to
         * setUsers.
         */
        void onItemSelected(int id, int position);
    }

    //==============================================================================================
    // LockableScrollView
    //==============================================================================================

    private static class LockableScrollView extends HorizontalScrollView {

        /**
         * While false, touches are never intercepted and a DOWN touch is not consumed. That leaves
         * the strip to be moved only by code.
         */
        private boolean mScrollable = false;

        public LockableScrollView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                // The short-circuit means a DOWN touch only reaches HorizontalScrollView when
                // scrolling is allowed. Other actions always go through.
                return mScrollable && super.onTouchEvent(ev);
            }
            return super.onTouchEvent(ev);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return mScrollable && super.onInterceptTouchEvent(ev);
        }
    }

    //==============================================================================================
    // Class Properties
    //==============================================================================================

    private ViewPager mPager;

    /**
     * Padding on this empty TextView sets the width that the strip can scroll across.
     */
    private TextView mScrollingContent;

    /**
     * Updated only from the pager's scroll-state callback.
     */
    private boolean mIsScrolling = false;

    private SplitBillUsersAdapter mPagerAdapter;

    /**
     * Kept so that selections and positions can be turned back into user ids.
     */
    private List<TableUser> mTableUsers;

    //==============================================================================================
    // Callbacks
    //==============================================================================================

    private OnItemSelectedListener mOnItemSelectedListener;

    //==============================================================================================
    // Properties
    //==============================================================================================

    public void setUsers(List<TableUser> tableUsers) {
        // When both lists hold the same users, the adapter, padding and page limit stay as they
        // are.
        if (!shouldUpdateList(tableUsers)) {
            DebugLog.print("List is same, not updating");
            return;
        }
        mTableUsers = tableUsers;

        // Needs width * size to emulate as being there actually are that many pages
        mScrollingContent.setPadding(DisplayHelper.getScreenWidth() * tableUsers.size() - 1, 0, 0, 0);
        // The offscreen limit equals the user count, so the pager keeps every page around instead
        // of destroying ones far from the current page.
        mPager.setOffscreenPageLimit(tableUsers.size());

        mPagerAdapter.setUsers(tableUsers);
    }

    //==============================================================================================
    // Constructor
    //==============================================================================================

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //==============================================================================================
    // Initialisation
    //==============================================================================================

    @Override
    public void onFinishInflate() {
        // All children are created here in code rather than from XML.
        super.onFinishInflate();

        mPager = new ViewPager(getContext());
        mPager.setId(R.id.carousel_users_pager);
        mPager.setLayoutParams(
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mPager.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.backgroundPurple));
        // The negative margin overlaps pages by two thirds of the screen width, so neighbours show
        // beside the current page. For example, a width of 1080 gives 1080 / 3 * 2 = 720, which
        // makes a margin of -720.
        mPager.setPageMargin(-(DisplayHelper.getScreenWidth() / 3 * 2));

        LockableScrollView scrollView = new LockableScrollView(getContext());
        LayoutParams scrollLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, DisplayHelper.dpToPx(getContext(), 4));
        // The 4dp strip is pinned to the bottom edge over the pager.
        scrollLayoutParams.gravity = Gravity.BOTTOM;
        scrollView.setLayoutParams(scrollLayoutParams);
        scrollView.setHorizontalScrollBarEnabled(true);
        scrollView.setOverScrollMode(OVER_SCROLL_NEVER);

        mScrollingContent = new TextView(getContext());
        mScrollingContent.setLayoutParams(
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        scrollView.addView(mScrollingContent);

        addView(mPager);
        addView(scrollView);

        // The cast needs a real AppCompatActivity for its fragment manager. In layout preview, no
        // adapter or listeners are attached.
        if (!isInEditMode()) {
            mPagerAdapter = new SplitBillUsersAdapter(
                    ((AppCompatActivity) getContext()).getSupportFragmentManager());

            mPager.setAdapter(mPagerAdapter);
            // The page-change listener drives the strip built above, so it needs this scroll view
            // instance.
            mPager.addOnPageChangeListener(new CarouselPagerChangeListener(mPagerAdapter, scrollView));
            mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // no-op
                }

                @Override
                public void onPageSelected(int position) {
                    // The position indexes mTableUsers, which has to be in line with the adapter's
                    // pages.
                    mOnItemSelectedListener.onItemSelected(mTableUsers.get(position).getId(), position);
                }
                @Override
                public void onPageScrollStateChanged(int state) {
                    // Both DRAGGING and SETTLING count as scrolling. IDLE clears the flag.
                    mIsScrolling = state == ViewPager.SCROLL_STATE_DRAGGING ||
                            state == ViewPager.SCROLL_STATE_SETTLING;
                }
            });
        }
    }

    //==============================================================================================
    // Public API
    //==============================================================================================

    public void selectItem(TableUser user) {
        // Users are matched by id, and the pager animates to the first match. If no user matches,
        // the page stays the same.
        for (int i = 0; i < mTableUsers.size() ; i++) {
            if (mTableUsers.get(i).getId() == user.getId()) {
                mPager.setCurrentItem(i, true);
                break;
            }
        }
    }

    //==============================================================================================
    // Helpers
    //==============================================================================================

    private boolean shouldUpdateList(List<TableUser> newList) {
        // With no previous list, the first call always updates.
        if (mTableUsers == null) {
            return true;
        }

        // The lists are compared as sets using equals, checked both ways, so order and duplicates
        // are ignored. For example, [A, B] against [B, A] gives false, and [A, A, B] against [A,
        // B] also gives false.
        boolean listsAreDifferent = false;

        for (TableUser user : newList) {
            if (!mTableUsers.contains(user)) {
                listsAreDifferent = true;
                break;
            }
        }

        for (TableUser user : mTableUsers) {
            if (!newList.contains(user)) {
                listsAreDifferent = true;
                break;
            }
        }

        return listsAreDifferent;
    }

    //==============================================================================================
    // Getters & Setters
    //==============================================================================================

    public boolean isScrolling() {
        // This is the pager's own drag or settle state, not the strip's.
        return mIsScrolling;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        mOnItemSelectedListener = onItemSelectedListener;
    }
}
