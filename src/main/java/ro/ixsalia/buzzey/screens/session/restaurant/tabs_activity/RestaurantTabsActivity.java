/*
 * Runs a restaurant table session as a four-tab screen: bill, menu, call waiter and a socialize
 * tab that opens another activity. The bill and menu tabs host fragments in the tab content area,
 * and the menu can stack extra fragments in level-2 and level-4 containers above it. The call
 * waiter tab holds a plain view instead. Weak references keep the tab fragments so that switching
 * tabs reuses them, and the level-2 fragment is hidden rather than removed so the menu tab can
 * show it again. A single back callback checks the open overlays in a fixed order, and a flag
 * records whether back came from the system key or from code. Intent actions can pick the first
 * tab after a short delay.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.tabs_activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

import ro.ixsalia.buzzey.BuzzeyApplication;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.TermsAndPoliciesFragment;
import ro.ixsalia.buzzey.components.interfaces.runnables.TwoParametersRunnable;
import ro.ixsalia.buzzey.components.operations.Segue;
import ro.ixsalia.buzzey.helpers.FragmentHelper;
import ro.ixsalia.buzzey.helpers.NavigationHelper;
import ro.ixsalia.buzzey.helpers.SideMenuHelper;
import ro.ixsalia.buzzey.helpers.UserFeedbackHelper;
import ro.ixsalia.buzzey.helpers.WindowHelper;
import ro.ixsalia.buzzey.helpers.location_helper.SessionLocationHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.session.activity.TabsBaseActivity;
import ro.ixsalia.buzzey.screens.session.component.AppUpgradeAlert;
import ro.ixsalia.buzzey.screens.session.component.RestaurantDetailsAlert;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask.PayBillAsyncTask;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.fragment.BillFragment;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.BillStatus;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.CallWaiterCustomViewGroup;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.CallWaiterRequestOperations;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.fragment.CategoryProductsParallaxPagerFragment;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.fragment.MenuCategoriesListFragment;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.fragment.SearchProductsFragment;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.fragment.SubcategoriesSlidingPagerFragment;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuItem;
import ro.ixsalia.buzzey.screens.session.socialize.tabs_activity.SocializeTabsActivity;

public class RestaurantTabsActivity extends TabsBaseActivity {
    //region Static variables

    private static final String SELECTED_MENU_CATEGORY_ID = String.valueOf(RestaurantTabsActivity.class) + ".SELECTED_MENU_CATEGORY_ID";
    /**
     * A static weak reference lets other code reach the resumed activity without the static field
     * keeping a destroyed activity alive.
     */
    private static WeakReference instanceReference = new WeakReference(null);

    /**
     * Returns null while no instance is resumed, because onPause clears the reference and onResume
     * sets it again.
     */
    public static RestaurantTabsActivity getActiveInstance() {
        return (RestaurantTabsActivity) instanceReference.get();
    }

    //endregion

    //region Private variables

    private WeakReference billFragmentReference;
    private WeakReference menuCategoriesListFragmentReference;
    /**
     * Holds whatever fragment sat in the level-2 container, either the subcategories pager or the
     * product search, so it can be shown again after another tab hid it.
     */
    private WeakReference menuLevel2FragmentReference;

    /**
     * Set from the bundle when the activity is recreated. On a fresh start it stays 0 until the
     * setter is called. onSaveInstanceState writes -1 when the menu list has no selected category.
     */
    private long selectedMenuCategoryId;

    private ViewGroup tabContent;
    /**
     * Set when the socialize tab opens or that activity returns RESULT_OK, so that the next
     * onResume flips this screen back into view.
     */
    private boolean shouldRotateIn = false;
    /**
     * True means the next back event is treated as the hardware key. Code that starts a back event
     * on its own sets it to false first, and each path through the back handler resets it to true.
     */
    private boolean isBackSystemKey = true;

    /**
     * Stays -1 until the tab bar reports its first selection. selectBillTabByDefault and the menu
     * tab's first-selection check both rely on this.
     */
    private int selectedTabIndex = -1;
    private final ActivityResultLauncher activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
        if (result.getResultCode() == RESULT_OK) {
            shouldRotateIn = true;
        }
    });

    /**
     * Handles back events in order of priority: an open side menu, a segue already under way, the
     * terms screen, the level-4 product pager, the visible level-2 fragment, and finally closing
     * the session. The first match consumes the event.
     */
    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (SideMenuHelper.closeSideMenuIfOpened(RestaurantTabsActivity.this)) {
                isBackSystemKey = true;
                return;
            }

            if (!Segue.getSharedSegue().canPerformSegue()) {
                isBackSystemKey = true;
                return;
            }

            TermsAndPoliciesFragment termsAndPoliciesFragment = (TermsAndPoliciesFragment) FragmentHelper.getCurrentFragment(RestaurantTabsActivity.this, R.id.container);
            if (termsAndPoliciesFragment != null) {
                isBackSystemKey = true;
                // On the terms screen, back passes through only after the terms are accepted.
                // Otherwise the event is consumed and nothing happens.
                if (termsAndPoliciesFragment.didAcceptTerms()) {
                    onSuperBackPressed();
                }

                return;
            }

            CategoryProductsParallaxPagerFragment fragment4 = (CategoryProductsParallaxPagerFragment) FragmentHelper.getCurrentFragment(RestaurantTabsActivity.this, R.id.tabContentLevel4);
            if (fragment4 != null) {
                // When the level-4 pager is already going back, a second press is consumed without
                // calling hideFragment again.
                if (!fragment4.isGoingBack()) {
                    fragment4.hideFragment();
                }

                isBackSystemKey = true;
                return;
            }

            Fragment fragment2 = FragmentHelper.getCurrentFragment(RestaurantTabsActivity.this, R.id.tabContentLevel2);
            if (fragment2 != null && !fragment2.isHidden()) {
                Fragment fragment = FragmentHelper.getCurrentTabFragment(RestaurantTabsActivity.this);
                if (fragment2 instanceof SubcategoriesSlidingPagerFragment) {
                    if (fragment instanceof MenuCategoriesListFragment) {
                        ((MenuCategoriesListFragment) fragment).closeSubcategoriesSlidingPagerFragment();
                    }
                }
                else if (fragment2 instanceof SearchProductsFragment) {
                    SearchProductsFragment searchProductsFragment = (SearchProductsFragment) fragment2;
                    // Only the hardware key first hides the keyboard when the search bar has
                    // focus, so the press closes the keyboard and not the search. The on-screen
                    // back button skips this step and closes search at once.
                    if (isBackSystemKey) {
                        if (searchProductsFragment.getSearchBar().isFocused()) {
                            searchProductsFragment.getSearchBar().hideKeyboard();
                            isBackSystemKey = true;
                            return;
                        }
                    }

                    if (fragment instanceof MenuCategoriesListFragment) {
                        ((MenuCategoriesListFragment) fragment).closeSearchProductsFragment();
                    }
                }

                showInitialActionBar();
                isBackSystemKey = true;
                // After the menu list has closed its level-2 fragment, the default back handling
                // runs with this callback removed, so the fragment back stack or the activity's
                // default behavior applies.
                onSuperBackPressed();
                return;
            }

            // When nothing else is open, back closes the session through a segue. Kiosk users
            // cannot leave this way, so the event is consumed and nothing happens.
            if (!User.getSharedUser().isKioskUser()) {
                Segue.getSharedSegue().performSegue(() -> triggerClosingSession(true));
            }

            isBackSystemKey = true;
        }
    };

    //endregion

    //region Activity lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentView(R.layout.session_activity_restaurant);
        configureActionBar();
        SideMenuHelper.attachSideMenu(this);

        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        if (savedInstanceState != null) {
            selectedMenuCategoryId = savedInstanceState.getLong(SELECTED_MENU_CATEGORY_ID);
        }

        // After recreation the fragment manager has already restored the tab fragment, so the weak
        // references are linked to the restored instances and not replaced by new ones.
        Fragment currentTabFragment = FragmentHelper.getCurrentTabFragment(RestaurantTabsActivity.this);
        if (currentTabFragment != null) {
            if (currentTabFragment instanceof MenuCategoriesListFragment) {
                menuCategoriesListFragmentReference = new WeakReference((MenuCategoriesListFragment) currentTabFragment);
            }
            else if (currentTabFragment instanceof BillFragment) {
                billFragmentReference = new WeakReference((BillFragment) currentTabFragment);
            }
        }

        Fragment fragment2 = FragmentHelper.getCurrentFragment(RestaurantTabsActivity.this, R.id.tabContentLevel2);
        if (fragment2 != null) {
            menuLevel2FragmentReference = new WeakReference(fragment2);
            // A restored level-2 fragment needs the navigation action bar again, with the
            // subcategory style when it is the sliding pager.
            showMenuNavigationActionBar(fragment2 instanceof SubcategoriesSlidingPagerFragment);
        }
        activityContainer = findViewById(R.id.container);
        tabContent = findViewById(R.id.tabContent);
        tabBar = findViewById(R.id.tabBar);

        tabBar.setItemSelectionChangedListener(newTabIndex -> {
            // This is worked out before selectedTabIndex is updated, so only the very first
            // selection event sees -1 and counts as first.
            boolean isFirstSelection = selectedTabIndex < 0;
            // The index is stored before shouldChangeCurrentTabIndex runs, so it changes even when
            // that check stops the switch.
            selectedTabIndex = newTabIndex;
            if (!shouldChangeCurrentTabIndex(newTabIndex, new Integer[]{ 1 }, new Integer[]{ 3 })) {
                return;
            }
            // 0: bill, 1: menu, 2: call waiter, 3: socialize
            switch (newTabIndex) {
                case 0:
                    billTabSelected();
                    break;
                case 1:
                    menuTabSelected(isFirstSelection);
                    break;
                case 2:
                    callWaiterTabSelected();
                    break;
                case 3:
                    socializeTabSelected();
                    break;
            }
        });

        // Intent handling runs last, once the tab bar listener is in place, so that selecting a
        // tab reaches the handlers below.
        handleIntentActionNavigation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (menuCategoriesListFragmentReference != null) {
            MenuCategoriesListFragment menuCategoriesListFragment = (MenuCategoriesListFragment) menuCategoriesListFragmentReference.get();
            if (menuCategoriesListFragment != null) {
                MenuItem selectedCategory = menuCategoriesListFragment.getSelectedCategory();
                // Reads the live selection from the menu list, if it still exists, before saving.
                // When that fragment is gone the last known id is saved.
                selectedMenuCategoryId = selectedCategory != null ? selectedCategory.getId() : -1;
            }
        }

        outState.putLong(SELECTED_MENU_CATEGORY_ID, selectedMenuCategoryId);
    }

    @Override
    protected void onResume() {
        // A new weak reference is created on every resume, since onPause cleared the old one.
        instanceReference = new WeakReference(this);

        BuzzeyApplication application = (BuzzeyApplication) getApplication();
        if (application.shouldShowPayBillTabBadge()) {
            application.setShouldShowPayBillTabBadge(true);
        }
        if (application.shouldShowCallWaiterTabBadge()) {
            application.setShouldShowCallWaiterTabBadge(true);
        }

        // Flips back in once after returning from the socialize screen. The flag is reset right
        // after so that a later resume does not flip again.
        if (shouldRotateIn) {
            flipActivity(true, true);
        }

        shouldRotateIn = false;
        SideMenuHelper.closeSideMenuDelayed(this);
        refreshCurrentCallWaiterState();

        // The purple status bar is set only while no level-4 pager is showing, so the color that
        // pager uses is left as it is.
        if (FragmentHelper.getCurrentFragment(this, R.id.tabContentLevel4) == null) {
            WindowHelper.setStatusBarColor(getWindow(), ContextCompat.getColor(RestaurantTabsActivity.this, R.color.backgroundPurple), true);
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        instanceReference.clear();

        super.onPause();

        // A closed session leaves this activity with a slide-out-right animation.
        if (RestaurantTableSession.getSharedSession().getState() == RestaurantTableSession.State.CLOSED) {
            NavigationHelper.animateNavigatingAwayFromActivity(this, R.anim.slide_out_right);
        }

        // All dialogs owned by this screen or its helpers are dismissed on pause, so none stays
        // attached to an activity that is no longer in front.
        dismissCloseSessionDialog();

        AppUpgradeAlert.dismissAppUpgradeDialog();
        RestaurantDetailsAlert.dismissRestaurantDetailsDialog();
        UserFeedbackHelper.dismissInitialAppFeedbackDialog();
        UserFeedbackHelper.dismissAppReviewDialog();
        SideMenuHelper.dismissKioskUserSignOutDialog();
    }

    //endregion

    //region BaseActivity

    public void setTabBadgeText(String text, int tabIndex) {
        // A badge is added only to a tab that is not selected. A call for the current tab is
        // ignored.
        if (tabBar.getSelectedItemIndex() != tabIndex) {
            tabBar.setBadgeTextForItem(tabIndex, text);
        }
    }

    public void clearTabBadgeText(int tabIndex) {
        tabBar.setBadgeTextForItem(tabIndex, null);
    }

    @Override
    public void updateUserInterface() {
        super.updateUserInterface();
        refreshCurrentCallWaiterState();
    }

    //endregion

    //region Other public methods

    public void onSuperBackPressed() {
        onBackPressedCallback.remove();

        getOnBackPressedDispatcher().onBackPressed();

        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    //endregion

    //region Private methods

    private void refreshCurrentCallWaiterState() {
        // Only when no fragment fills the tab content can the call waiter view be its first child.
        // In that case the view refreshes its request state.
        Fragment currentTabFragment = FragmentHelper.getCurrentFragment(RestaurantTabsActivity.this, R.id.tabContent);
        if (currentTabFragment == null) {
            View tabView = tabContent.getChildAt(0);
            if (tabView instanceof CallWaiterCustomViewGroup) {
                ((CallWaiterCustomViewGroup) tabView).displayCurrentRequestState();
            }
        }
    }

    private void handleIntentActionNavigation() {
        // The delay of 100 ms lets the tab bar and any restored fragments settle before a tab is
        // picked. The intent action decides the tab: APP_NOTIFICATION and CALL_WAITER open tab 2,
        // PAY_WHOLE_BILL opens tab 0, and anything else falls back to the bill tab.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            RestaurantTableSession restaurantTableSession = RestaurantTableSession.getSharedSession();
            boolean isNotificationAction = false;
            boolean shouldShowConfirmationAlert = false;
            boolean shouldOpenCallWaiterFragment = false;

            Intent intent = getIntent();
            if (intent != null) {
                String intentAction = intent.getAction();
                if (intentAction != null) {
                    shouldOpenCallWaiterFragment = intentAction.equals("CALL_WAITER");
                    shouldShowConfirmationAlert = intentAction.equals("PAY_WHOLE_BILL");
                    isNotificationAction = intentAction.equals("APP_NOTIFICATION");
                }
            }

            if (isNotificationAction) {
                selectTabAtIndex(2);
            }
            else if (shouldShowConfirmationAlert) {
                // A bill payment from the intent goes ahead only for a started session with no
                // pending bill request, meaning a request id of -1. Otherwise the bill tab opens
                // only if no tab is selected yet.
                if (restaurantTableSession.getState() != RestaurantTableSession.State.STARTED || BillStatus.getInstance().getRequestId() != -1) {
                    selectBillTabByDefault();
                    return;
                }

                selectTabAtIndex(0);

                // The runnable gets a location, or null when location confirmation is off. It
                // starts the payment and then calls onResume on the bill fragment directly, so the
                // fragment can refresh for the new request.
                TwoParametersRunnable runnable = (activity, location) -> {
                    PayBillAsyncTask.initialize(true, true, 0, 0, (Location) location);

                    if (billFragmentReference != null) {
                        BillFragment billFragment = (BillFragment) billFragmentReference.get();
                        if (billFragment != null) {
                            billFragment.onResume();
                        }
                    }
                };

                if (restaurantTableSession.isRestaurantFeatureActive(RestaurantTableSession.RestaurantFeature.USER_LOCATION_CONFIRMATIONS)) {
                    SessionLocationHelper.obtainCurrentLocation(runnable);
                }
                else {
                    runnable.run(RestaurantTabsActivity.this, null);
                }
            }
            else if (shouldOpenCallWaiterFragment) {
                // A call-waiter action for a session that has not started opens the default tab
                // and does not start a request.
                if (restaurantTableSession.getState() != RestaurantTableSession.State.STARTED) {
                    selectBillTabByDefault();
                    return;
                }

                selectTabAtIndex(2);
                CallWaiterRequestOperations.startCallWaiterRequest(this, 1);
            }
            else {
                selectBillTabByDefault();
            }
        }, 100);
    }

    private void selectBillTabByDefault() {
        // Skips the default when a tab was already selected during the 100 ms delay or restored,
        // so that selection is not overridden.
        if (selectedTabIndex == -1) {
            selectTabAtIndex(0);
        }
    }

    private void billTabSelected() {
        ((BuzzeyApplication) getApplication()).setShouldShowPayBillTabBadge(false);

        Fragment currentTabFragment = FragmentHelper.getCurrentTabFragment(RestaurantTabsActivity.this);
        // Choosing the bill tab again while it is showing does nothing beyond clearing the badge.
        if (currentTabFragment instanceof BillFragment) {
            return;
        }

        menuLevel2FragmentReference = null;

        // The level-2 fragment is hidden and not removed, and its reference is kept, so a later
        // menu tab selection can show it in the same state.
        Fragment level2Fragment = FragmentHelper.getCurrentFragment(this, R.id.tabContentLevel2);
        if (level2Fragment != null) {
            menuLevel2FragmentReference = new WeakReference(level2Fragment);
            getSupportFragmentManager().beginTransaction()
                    .hide(level2Fragment)
                    .commitAllowingStateLoss();
            showInitialActionBar();
        }

        // With no tab fragment, the tab content holds the call waiter view, which must be removed
        // before the fragment replaces it.
        if (currentTabFragment == null) {
            tabContent.removeAllViews();
        }

        // A new BillFragment is created only when the weak reference is missing or has been
        // cleared. Otherwise the same instance is reused.
        if (billFragmentReference == null || billFragmentReference.get() == null) {
            billFragmentReference = new WeakReference((new BillFragment()));
        }

        BillFragment billFragment = (BillFragment) billFragmentReference.get();
        if (billFragment != null) {
            billFragment.performPreloadOperations(this);
            // The preload runs first. The fragment swap waits 100 ms on the main looper and does
            // not go on the back stack, so back never returns to the previous tab.
            new Handler(Looper.getMainLooper()).postDelayed(() -> FragmentHelper.replaceCurrentTabFragmentWithoutAddingToStack(RestaurantTabsActivity.this, billFragment), 100);
        }
    }

    private void menuTabSelected(boolean isFirstSelection) {
        Fragment currentTabFragment = FragmentHelper.getCurrentTabFragment(RestaurantTabsActivity.this);
        if (currentTabFragment instanceof MenuCategoriesListFragment) {
            Fragment level2Fragment = FragmentHelper.getCurrentFragment(RestaurantTabsActivity.this, R.id.tabContentLevel2);
            if (level2Fragment != null) {
                Fragment level4Fragment = FragmentHelper.getCurrentFragment(this, R.id.tabContentLevel4);
                // Choosing the menu tab again while a level-2 fragment is open, with no level-4
                // pager and not on the first selection, triggers a programmatic back.
                // isBackSystemKey is false, so search closes even when its bar has focus.
                if (level4Fragment == null && !isFirstSelection) {
                    isBackSystemKey = false;
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }

            return;
        }

        if (menuLevel2FragmentReference != null) {
            Fragment fragment = (Fragment) menuLevel2FragmentReference.get();
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .show(fragment)
                        .commitAllowingStateLoss();

                // Any level-2 fragment that is not the subcategories pager is cast to
                // SearchProductsFragment. Its filter is applied again when it becomes visible.
                boolean isLevel2 = fragment instanceof SubcategoriesSlidingPagerFragment;
                showMenuNavigationActionBar(isLevel2);

                if (!isLevel2) {
                    ((SearchProductsFragment) fragment).applySearchFilterIfRequired();
                }
            }
        }

        if (currentTabFragment == null) {
            tabContent.removeAllViews();
        }

        // Same lazy reuse as the bill tab. The menu list is created only when no live instance is
        // referenced.
        if (menuCategoriesListFragmentReference == null || menuCategoriesListFragmentReference.get() == null) {
            menuCategoriesListFragmentReference = new WeakReference((new MenuCategoriesListFragment()));
        }

        MenuCategoriesListFragment menuCategoriesListFragment = (MenuCategoriesListFragment) menuCategoriesListFragmentReference.get();
        if (menuCategoriesListFragment != null) {
            menuCategoriesListFragment.performPreloadOperations(this);
            new Handler(Looper.getMainLooper()).postDelayed(() -> FragmentHelper.replaceCurrentTabFragmentWithoutAddingToStack(RestaurantTabsActivity.this, menuCategoriesListFragment), 100);
        }
    }

    private void callWaiterTabSelected() {
        ((BuzzeyApplication) getApplication()).setShouldShowCallWaiterTabBadge(false);
        // The call waiter tab uses a plain view group, so the current tab fragment is removed
        // before the level-2 fragment is hidden.
        FragmentHelper.removeCurrentTabFragment(this);

        menuLevel2FragmentReference = null;

        Fragment fragment = FragmentHelper.getCurrentFragment(this, R.id.tabContentLevel2);
        if (fragment != null) {
            menuLevel2FragmentReference = new WeakReference(fragment);
            getSupportFragmentManager().beginTransaction()
                    .hide(fragment)
                    .commitAllowingStateLoss();
            showInitialActionBar();
        }

        if (tabContent.getChildCount() > 0) {
            View tabView = tabContent.getChildAt(0);
            // An existing call waiter view is kept, so reselecting the tab does not rebuild it.
            // Any other child is cleared before a new view is added.
            if (tabView instanceof CallWaiterCustomViewGroup) {
                return;
            }

            tabContent.removeAllViews();
        }

        CallWaiterCustomViewGroup customViewGroup = new CallWaiterCustomViewGroup(RestaurantTabsActivity.this);
        tabContent.addView(customViewGroup);
    }

    private void socializeTabSelected() {
        animatedStartSocialTabsActivity();
        // The flag is set before the other activity resumes, so returning by any path still flips
        // this screen back in.
        shouldRotateIn = true;
    }

    private void animatedStartSocialTabsActivity() {
        // The flip-out animation runs first. Its completion launches SocializeTabsActivity through
        // the result launcher with window animations turned off, because the flip takes their
        // place.
        flipActivity(false, true,
                new Runnable() {
                    @Override
                    public void run() {
                        NavigationHelper.navigateToActivity(RestaurantTabsActivity.this, activityResultLauncher, (Intent intent) -> {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        }, SocializeTabsActivity.class, R.anim.empty);
                    }
                });
    }

    private void showInitialActionBar() {
        // Restores the root action bar: side menu swipe on, close session button visible, and back
        // button hidden but still taking space.
        SideMenuHelper.toggleOpenCloseSideMenuOnSwipe(this, true, true);
        findViewById(R.id.closeSessionButton).setVisibility(View.VISIBLE);
        findViewById(R.id.backButton).setVisibility(View.INVISIBLE);
    }

    public void showMenuNavigationActionBar(boolean isMenuLevel2) {
        // The side menu swipe is turned off only for the subcategory level, so horizontal swipes
        // there are not taken by the menu.
        SideMenuHelper.toggleOpenCloseSideMenuOnSwipe(this, !isMenuLevel2, true);
        findViewById(R.id.closeSessionButton).setVisibility(View.INVISIBLE);

        View backButton = findViewById(R.id.backButton);
        // The same back button points left when rotation is 0 for subcategories, and is turned by
        // -90 degrees for search.
        backButton.setRotation(isMenuLevel2 ? 0 : -90);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(view -> {
            // Marks the event as coming from code so the back handler closes search directly
            // instead of only hiding the keyboard.
            isBackSystemKey = false;
            getOnBackPressedDispatcher().onBackPressed();
        });
        // The button starts fully transparent and fades in over 300 ms each time this action bar
        // is shown.
        backButton.setAlpha(0);
        backButton.animate()
                .alpha(1)
                .setDuration(300)
                .setStartDelay(0)
                .start();
    }

    //endregion

    //region Getters and Setters

    public long getSelectedMenuCategoryId() {
        return selectedMenuCategoryId;
    }

    public void setSelectedMenuCategoryId(long categoryId) {
        selectedMenuCategoryId = categoryId;
    }

    //endregion
}
