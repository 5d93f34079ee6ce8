/*
 * Shows a category's products as a horizontally paged detail view that zooms out of an on-screen
 * rect when opened and shrinks back into it when closed. The arguments carry the start rect, the
 * selected product id and the category. initProducts flattens the category into mProducts and
 * picks the start page, and onCreateView wires up the pager and hides the view. showFragment,
 * posted shortly after, measures the final bounds and animates from the start rect. hideFragment
 * reverses that animation, then triggers the activity's back handling, and mIsGoingBack limits it
 * to a single run. pageSelected keeps the title, the counter and the underlying subcategory page
 * in step with the current product.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import me.everything.android.ui.overscroll.IOverScrollDecor;
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.SimpleAnimatorListener;
import ro.ixsalia.buzzey.helpers.FragmentHelper;
import ro.ixsalia.buzzey.helpers.RestaurantTableOrderHelper;
import ro.ixsalia.buzzey.helpers.SideMenuHelper;
import ro.ixsalia.buzzey.helpers.TextHelper;
import ro.ixsalia.buzzey.helpers.WindowHelper;
import ro.ixsalia.buzzey.screens.session.activity.SessionBaseActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.adapter.MenuDetailedViewAdapter;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.component.ParallaxPagerTransformer;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuCategory;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuItem;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuProduct;
import ro.ixsalia.buzzey.screens.session.restaurant.tabs_activity.RestaurantTabsActivity;

public class CategoryProductsParallaxPagerFragment extends Fragment {

    private ViewPager pager;

    private TextView mTitle;
    private TextView mCounter;

    /**
     * Rect the view zooms from and back into; showFragment shifts it and stretches it in place to
     * the final bounds' aspect ratio.
     */
    private Rect mStartBounds;
    /**
     * Copy of the start rect taken before showFragment adjusts it, so saved state holds the
     * unadjusted rect; it is null before showFragment runs and after changeStartBounds.
     */
    private Rect mOriginalStartBounds;
    private Rect mFinalBounds;

    /**
     * Products flattened from the category, in pager order: index i is pager position i.
     */
    private List mProducts;

    /**
     * Start size divided by final size along the axis that fits; checked for NaN, which a 0/0
     * division yields, before any animation runs.
     */
    private float mStartScale;
    /**
     * Index of the product matching the selected id; it stays 0 when no product matches.
     */
    private int mDefaultPosition;
    private String mDefaultTitle;

    /**
     * Marks the first selection, which comes from setup rather than a swipe, so it does not scroll
     * the underlying page.
     */
    private boolean mIsInitialPageSelected = true;
    private boolean mIsGoingBack;

    private final static String
            SELECTED_ID = String.valueOf(CategoryProductsParallaxPagerFragment.class) + ".SELECTED_ID",
            MENU_CATEGORY = String.valueOf(CategoryProductsParallaxPagerFragment.class) + ".MENU_CATEGORY",
            START_BOUNDS = String.valueOf(CategoryProductsParallaxPagerFragment.class) + ".START_BOUNDS";
    
    /**
     * Header text per category id, cached after ellipsizing so each category's title is fitted
     * only once.
     */
    private final LongSparseArray headerLabelTexts = new LongSparseArray();

    private int currentPosition;

    /**
     * Side menu swipe settings captured when opening and restored when closing, since showFragment
     * disables both while this view is shown.
     */
    private boolean doesSubcategoryPageSideMenuAllowOpeningOnSwipe;
    private boolean doesSubcategoryPageSideMenuAllowClosingOnSwipe;

    private View mView;

    /**
     * Packs the start rect, selected id and category into the arguments, which onCreateView and
     * initProducts read back.
     */
    public static CategoryProductsParallaxPagerFragment newInstance(Rect enterRect, long selectedId, MenuCategory menuCategory) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(START_BOUNDS, enterRect);
        arguments.putLong(SELECTED_ID, selectedId);
        arguments.putSerializable(MENU_CATEGORY, menuCategory);
        CategoryProductsParallaxPagerFragment fragment = new CategoryProductsParallaxPagerFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.menu_fragment_category_products_pager, container, false);

        Bundle arguments = getArguments();
        if (arguments == null) {
            return mView;
        }

        // Android 13 and later use the typed getParcelable; older versions fall back to the
        // untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.mStartBounds = arguments.getParcelable(START_BOUNDS, Rect.class);
        }
        else {
            this.mStartBounds = arguments.getParcelable(START_BOUNDS);
        }

        // Saved bounds take precedence over the arguments, since the start rect is moved or
        // replaced after creation and the arguments still hold the original.
        if (savedInstanceState != null) {
            Rect startBounds = savedInstanceState.getParcelable(START_BOUNDS);
            if (startBounds != null) {
                this.mStartBounds = startBounds;
            }
        }

        initProducts();

        mView.findViewById(R.id.close_top).setOnClickListener((View view) -> hideFragment());
        mView.findViewById(R.id.close_bottom).setOnClickListener((View view) -> hideFragment());

        mTitle = mView.findViewById(R.id.products_group_title);
        mCounter = mView.findViewById(R.id.products_counter);

        pager = mView.findViewById(R.id.pager);
        IOverScrollDecor overScrollDecor = OverScrollDecoratorHelper.setUpOverScroll(pager);

        // Moves the current page's image against the overscroll by half its amount; an offset of
        // 100 gives a translationX of -50.
        overScrollDecor.setOverScrollUpdateListener((IOverScrollDecor decor, int state, float offset) -> {
            int currentPosition = CategoryProductsParallaxPagerFragment.this.currentPosition;

            MenuDetailedViewAdapter adapter = (MenuDetailedViewAdapter)pager.getAdapter();
            if (adapter == null) {
                return;
            }
            CategoryProductDetailsFragment fragment = adapter.getRegisteredFragment(currentPosition);
            if (fragment == null) return;
            View view = fragment.getView();
            if (view == null) return;

            view.findViewById(R.id.image).setTranslationX(-offset / 2);
        });

        // Keeps up to five pages on each side of the current one attached.
        pager.setOffscreenPageLimit(5);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageSelected(int position) {
                pageSelected(position);
            }
            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        pager.setAdapter(new MenuDetailedViewAdapter(mProducts, getChildFragmentManager()));
        pager.setPageTransformer(false, new ParallaxPagerTransformer());

        // setCurrentItem to the item the pager already shows fires no onPageSelected, so position
        // 0 is selected directly.
        if(mDefaultPosition == 0) {
            pageSelected(mDefaultPosition);
        } else {
            pager.setCurrentItem(mDefaultPosition, false);
        }

        // Stays invisible until the zoom animation fades it in; the delay lets layout finish so
        // showFragment can measure the view's global bounds.
        mView.setAlpha(0f);

        toggleSlidingPagination(false);

        mView.postDelayed(this::showFragment, 20);

        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the unadjusted rect so that showFragment, after recreation, does not shift and
        // stretch an already adjusted one.
        outState.putParcelable(START_BOUNDS, mOriginalStartBounds != null ? mOriginalStartBounds : mStartBounds);
    }

    @Override
    public void onResume() {
        super.onResume();
        attachConfiguredProductFragmentAndCellDetails();
    }

    @Override
    public void onPause() {
        SessionBaseActivity activity = (SessionBaseActivity)getActivity();
        if(activity == null) return;

        // Plays the close animation when the activity is navigating back; the mIsGoingBack guard
        // in hideFragment stops it from starting twice.
        if(activity.isGoingBack()) {
            hideFragment();
        }

        super.onPause();
    }

    private void initProducts() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }
        MenuCategory menuCategory;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            menuCategory = arguments.getSerializable(MENU_CATEGORY, MenuCategory.class);
        }
        else {
            menuCategory = (MenuCategory) arguments.getSerializable(MENU_CATEGORY);
        }

        if(menuCategory == null) return;

        long selectedId = arguments.getLong(SELECTED_ID);
        mDefaultTitle = menuCategory.getName();

        mProducts = new ArrayList<>();

        // Handles one level of nesting: any item that is not a product is cast to MenuCategory,
        // and each of its items is cast to MenuProduct.
        for(MenuItem item : menuCategory.getItems()) {
            if(item instanceof MenuProduct) {
                mProducts.add((MenuProduct)item);
            } else {
                for(MenuItem subitem : ((MenuCategory)item).getItems()) {
                    mProducts.add((MenuProduct)subitem);
                }
            }
        }

        // Uses the first product whose id matches.
        for(int i = 0; i < mProducts.size(); i++) {
            if(((MenuProduct) mProducts.get(i)).getId() == selectedId) {
                mDefaultPosition = i;
                break;
            }
        }
    }

    /**
     * Moves both rects vertically, so the close animation and saved state follow the source cell
     * after it shifts.
     */
    void changeStartOffset(int offset) {
        this.mStartBounds.offset(0, offset);
        if (this.mOriginalStartBounds != null) {
            this.mOriginalStartBounds.offset(0, offset);
        }
    }

    /**
     * A new rect replaces the old one outright; dropping the original copy makes
     * onSaveInstanceState save the new rect instead.
     */
    void changeStartBounds(Rect startBounds) {
        this.mStartBounds = startBounds;
        this.mOriginalStartBounds = null;
    }

    private void toggleSlidingPagination(boolean on) {
        FragmentActivity activity = getActivity();
        if(activity == null) return;

        // Only a SubcategoriesSlidingPagerFragment has its paging switched; other containers are
        // left alone.
        MenuProductsPageContainer tabFragment = (MenuProductsPageContainer)
                FragmentHelper.getCurrentFragment(activity, R.id.tabContentLevel2);
        if(tabFragment instanceof SubcategoriesSlidingPagerFragment) {
            ((SubcategoriesSlidingPagerFragment)tabFragment).togglePagination(on);
        }
    }

    @SuppressWarnings("all")
    private void attachConfiguredProductFragmentAndCellDetails() {
        MenuDetailedViewAdapter adapter = (MenuDetailedViewAdapter)pager.getAdapter();
        if (adapter == null) {
            return;
        }
        CategoryProductDetailsFragment fragment = adapter.getRegisteredFragment(currentPosition);

        MenuItem configuringMenuProduct = RestaurantTableOrderHelper.getConfiguringMenuProduct();

        // Acts only when the current page shows the product that RestaurantTableOrderHelper
        // reports as being configured.
        if(configuringMenuProduct == null || fragment == null ||
                fragment.getMenuProduct().getId() != configuringMenuProduct.getId()) return;

        View fragmentView = fragment.getView();
        RestaurantTableOrderHelper.attachProductFragmentAndCellDetails(fragment, (ViewGroup)fragmentView, fragmentView);
    }

    private void showFragment() {
        RestaurantTabsActivity activity = (RestaurantTabsActivity)getActivity();
        if(activity == null) return;

        doesSubcategoryPageSideMenuAllowOpeningOnSwipe = SideMenuHelper.allowsOpeningOnSwipe();
        doesSubcategoryPageSideMenuAllowClosingOnSwipe = SideMenuHelper.allowsClosingOnSwipe();
        SideMenuHelper.toggleOpenCloseSideMenuOnSwipe(activity, false, false);

        // Captures the rect before the shifts below change mStartBounds in place.
        mOriginalStartBounds = new Rect(mStartBounds);
        mFinalBounds = new Rect();
        mView.getGlobalVisibleRect(mFinalBounds);

        // Moves both rects into a frame where the final top is 0; a final top of 80 and a start
        // top of 500 become 0 and 420.
        if(mFinalBounds.top > 0) {
            mStartBounds.offset(0, -mFinalBounds.top);
            mFinalBounds.offset(0, -mFinalBounds.top);
        }

        // Widens or heightens the start rect to the final aspect ratio, keeping it centred. For a
        // final size of 1000x2000 and a start of 400x400, the else branch gives scale 0.4 and a
        // start height of 800, so top and bottom each move out by 200.
        if((float) mFinalBounds.width() / mFinalBounds.height()
                > (float) mStartBounds.width() / mStartBounds.height()) {
            mStartScale = (float) mStartBounds.height() / mFinalBounds.height();
            float startWidth = mStartScale * mFinalBounds.width();
            float deltaWidth = (startWidth - mStartBounds.width()) / 2;

            mStartBounds.left -= deltaWidth;
            mStartBounds.right += deltaWidth;
        } else {
            mStartScale = (float) mStartBounds.width() / mFinalBounds.width();
            float startHeight = mStartScale * mFinalBounds.height();
            float deltaHeight = (startHeight - mStartBounds.height()) / 2;

            mStartBounds.top -= deltaHeight;
            mStartBounds.bottom += deltaHeight;
        }

        // A top-left pivot keeps the scaled view's corner at the X/Y being animated.
        mView.setPivotX(0);
        mView.setPivotY(0);

        // Skips the animation when the scale is NaN or the view has not been measured.
        if(!Float.isNaN(mStartScale) && mView.getWidth() > 0 && mView.getHeight() > 0) {
            AnimatorSet set = new AnimatorSet();
            set
                    .play(ObjectAnimator.ofFloat(mView, View.X, mStartBounds.left, mFinalBounds.left))
                    .with(ObjectAnimator.ofFloat(mView, View.Y, mStartBounds.top, mFinalBounds.top))
                    .with(ObjectAnimator.ofFloat(mView, View.SCALE_X, mStartScale, 1f))
                    .with(ObjectAnimator.ofFloat(mView, View.SCALE_Y, mStartScale, 1f))
                    .with(ObjectAnimator.ofFloat(mView, View.ALPHA, 0f, 1f));

            set.setDuration(300);
            set.setInterpolator(new AccelerateInterpolator());

            set.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationStop(Animator animator) {
                    // Paging of the underlying container and product details are restored only
                    // once the zoom-in has ended.
                    toggleSlidingPagination(true);
                    attachConfiguredProductFragmentAndCellDetails();
                }
            });

            set.start();
        }

        WindowHelper.setStatusBarColor(activity.getWindow(),
                ContextCompat.getColor(activity, R.color.action_bar_gray), false);
    }

    public void hideFragment() {
        RestaurantTabsActivity activity = (RestaurantTabsActivity)getActivity();
        // Returns early when already closing, so repeated clicks or a later onPause do nothing.
        if(activity == null || mView == null || mIsGoingBack) return;

        SideMenuHelper.toggleOpenCloseSideMenuOnSwipe(activity,
                doesSubcategoryPageSideMenuAllowOpeningOnSwipe,
                doesSubcategoryPageSideMenuAllowClosingOnSwipe);

        mIsGoingBack = true;

        // Plays the zoom-in in reverse, from the final bounds and full opacity back to the
        // adjusted start rect.
        if (!Float.isNaN(mStartScale) && mStartBounds != null && mFinalBounds != null) {
            AnimatorSet set = new AnimatorSet();
            set
                    .play(ObjectAnimator.ofFloat(mView, View.X, mFinalBounds.left, mStartBounds.left))
                    .with(ObjectAnimator.ofFloat(mView, View.Y, mFinalBounds.top, mStartBounds.top))
                    .with(ObjectAnimator.ofFloat(mView, View.SCALE_X, 1f, mStartScale))
                    .with(ObjectAnimator.ofFloat(mView, View.SCALE_Y, 1f, mStartScale))
                    .with(ObjectAnimator.ofFloat(mView, View.ALPHA, 1f, 0f));

            set.setDuration(300);
            set.setInterpolator(new DecelerateInterpolator());

            set.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationStop(Animator animator) {
                    // Back handling runs only after the shrink animation finishes, so the view
                    // stays visible until it ends.
                    activity.onSuperBackPressed();
                }
            });

            set.start();
        }

        // Switches the status bar back from the gray used while this view is shown.
        WindowHelper.setStatusBarColor(activity.getWindow(),
                ContextCompat.getColor(activity, R.color.backgroundPurple), true);
    }

    public boolean isGoingBack() {
        return mIsGoingBack;
    }

    private void pageSelected(int position) {
        FragmentActivity activity = getActivity();
        if(activity == null) return;

        currentPosition = position;
        MenuProduct product = (MenuProduct) mProducts.get(position);
        long categoryId = product.getCategoryId();
        String categoryName = product.getCategoryName();

        // Prefers the cached ellipsized header, then the product's category name, then the
        // category's own name.
        String headerLabelText = (String) headerLabelTexts.get(categoryId);
        String title = headerLabelText;
        if (title == null) {
            title = (categoryName != null) ? categoryName : mDefaultTitle;
        }

        mTitle.setText(title);

        // Cache the ellipsized header once the title view has been laid out
        if(categoryName != null && headerLabelText == null) {
            // Posted so the title has been laid out; it bails out if another page has changed the
            // title meanwhile, otherwise it ellipsizes with " / " and caches the result.
            mTitle.post(() -> {
                if(!categoryName.equals(mTitle.getText().toString())) return;
                TextHelper.ellipsizeTextToFitTextView(mTitle, " / ");
                headerLabelTexts.append(categoryId, mTitle.getText().toString());
            });
        }

        // One-based counter: position 2 of 7 products shows "3/7".
        mCounter.setText(TextUtils.concat(String.valueOf(position + 1), "/", String.valueOf(mProducts.size())));

        // Selections after the first scroll the current subcategory page to the product now shown.
        if(!mIsInitialPageSelected) {
            MenuProductsPageContainer pagerContainer = (MenuProductsPageContainer)
                    FragmentHelper.getCurrentFragment(activity, R.id.tabContentLevel2);

            SubcategoryPageFragment mainContentFragment = pagerContainer.getCurrentPageFragment();

            if(mainContentFragment != null) {
                mainContentFragment.doScrollCalculations((MenuProduct) mProducts.get(position));
            }
        } else {
            mIsInitialPageSelected = false;
        }
    }
}
