/*
 * Hosts the socialize tab bar. Tabs 1 and 2 swap a people or conversations fragment into the tab
 * content area, and tab 0 plays the flip-out animation and finishes the activity with RESULT_OK.
 * onCreate first recovers weak references to fragments the fragment manager already holds after
 * recreation, then wires the tab listener and selects tab 1. The shouldRotateIn flag is kept in
 * the saved state, so the flip-in animation in onResume plays only on the first resume of a new
 * activity. Back presses first close an open side menu, then wait for the shared Segue, and only
 * for non-kiosk users close the session through a segue.
 */
package ro.ixsalia.buzzey.screens.session.socialize.tabs_activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.operations.Segue;
import ro.ixsalia.buzzey.helpers.FragmentHelper;
import ro.ixsalia.buzzey.helpers.SideMenuHelper;
import ro.ixsalia.buzzey.helpers.UserFeedbackHelper;
import ro.ixsalia.buzzey.helpers.WindowHelper;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.session.activity.TabsBaseActivity;
import ro.ixsalia.buzzey.screens.session.socialize.chat.fragment.ChatFragment;
import ro.ixsalia.buzzey.screens.session.socialize.conversations.fragment.ConversationsFragment;
import ro.ixsalia.buzzey.screens.session.socialize.people.fragment.PeopleFragment;
import ro.ixsalia.buzzey.views.custom_tab_bar.CustomTabBar;

public class SocializeTabsActivity
        extends TabsBaseActivity {

    /**
     * The key is the class's string form ("class " plus its full name) followed by
     * ".SHOULD_ROTATE_IN", so it cannot clash with keys from other activities.
     */
    private static final String SHOULD_ROTATE_IN = String
            .valueOf(SocializeTabsActivity.class)
            + ".SHOULD_ROTATE_IN";

    /**
     * Starts true and is cleared after the first onResume; restoring it from the bundle keeps a
     * recreated activity from replaying the flip-in.
     */
    private boolean shouldRotateIn = true;

    private boolean isBackSystemKey = true;
    /**
     * Checks run in order: side menu, segue readiness, session close. Each early return leaves the
     * activity open and the back press consumed.
     */
    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (SideMenuHelper.closeSideMenuIfOpened(
                    SocializeTabsActivity.this)) {
                isBackSystemKey = true; // allow back system key immediately after closing side menu
                return;
            }
            // While the shared Segue is busy, the back press is dropped rather than queued.
            if (!Segue.getSharedSegue().canPerformSegue()) {
                isBackSystemKey = true; // allow back system key immediately when segue not ready
                return;
            }
            // For kiosk users back does nothing further, so the session stays open.
            if (!User.getSharedUser().isKioskUser()) {
                Segue.getSharedSegue().performSegue(() -> {
                    triggerClosingSession(true);
                });
            }
            isBackSystemKey = true;
        }
    };

    private ViewGroup tabContent;

    /**
     * These are weak references, so the activity does not keep fragments alive. They are raw
     * types, and each get() result is cast to the fragment class.
     */
    private WeakReference peopleFragmentReference;
    private WeakReference chatFragmentReference;
    private WeakReference conversationsFragmentReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.session_activity_socialize);

        configureActionBar();
        SideMenuHelper.attachSideMenu(this);

        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        if (savedInstanceState != null) {
            shouldRotateIn = savedInstanceState.getBoolean(SHOULD_ROTATE_IN);
        }

        // After recreation the fragment manager may already hold a tab fragment; capturing it here
        // lets tab selection reuse that instance instead of creating a new one.
        Fragment currentTabFragment = FragmentHelper
                .getCurrentTabFragment(this);
        if (currentTabFragment != null) {
            if (currentTabFragment instanceof PeopleFragment) {
                peopleFragmentReference = new WeakReference<PeopleFragment>(
                        (PeopleFragment) currentTabFragment);
            } else if (currentTabFragment instanceof ConversationsFragment) {
                conversationsFragmentReference = new WeakReference<ConversationsFragment>(
                        (ConversationsFragment) currentTabFragment);
            }
        }
        Fragment currentTabContentLevel2Fragment = FragmentHelper
                .getCurrentFragment(this, R.id.tabContentLevel2);
        // Any fragment in tabContentLevel2 is cast to ChatFragment, so another type there would
        // throw ClassCastException.
        if (currentTabContentLevel2Fragment != null) {
            chatFragmentReference = new WeakReference<ChatFragment>(
                    (ChatFragment) currentTabContentLevel2Fragment);
        }

        activityContainer = (ViewGroup) findViewById(R.id.container);
        tabContent = (ViewGroup) findViewById(R.id.tabContent);
        tabBar = (CustomTabBar) findViewById(R.id.tabBar);

        // tab indexes: 0 - restaurant, 1 - people, 2 - conversations
        tabBar
                .setItemSelectionChangedListener(itemIndex -> {
                    if (shouldChangeCurrentTabIndex(itemIndex,
                            new Integer[] {},
                            new Integer[] {
                                    0,
                            })) {
                        // Indexes outside 0 to 2 match no case and change nothing.
                        switch (itemIndex) {
                            case 0:
                                restaurantTabSelected();
                                break;
                            case 1:
                                peopleTabSelected();
                                break;
                            case 2:
                                conversationsTabSelected();
                                break;
                        }
                    }
                });

        // onCreate also runs on recreation, but peopleTabSelected returns early when a
        // PeopleFragment is already the current tab fragment.
        selectTabAtIndex(1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SHOULD_ROTATE_IN, shouldRotateIn);
    }

    @Override
    protected void onResume() {
        if (shouldRotateIn) {
            // This runs only while shouldRotateIn is still true, which is the first resume unless
            // the saved state cleared it.
            flipActivity(true, false);
        }
        shouldRotateIn = false;

        // The side menu is closed with a delay each time the activity comes back to the front.
        SideMenuHelper.closeSideMenuDelayed(this);

        WindowHelper.setStatusBarColor(getWindow(),
                ContextCompat.getColor(this, R.color.backgroundPurple),
                true);

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing dismisses every dialog this screen can show: close-session, initial feedback,
        // app review and kiosk sign-out.
        dismissCloseSessionDialog();
        UserFeedbackHelper.dismissInitialAppFeedbackDialog();
        UserFeedbackHelper.dismissAppReviewDialog();
        SideMenuHelper.dismissKioskUserSignOutDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DebugLog.print("*** DESTROY SOCIAL TABS");
    }

    // --------------------------------------------------------------------------------
    // private methods

    // tabs

    private void restaurantTabSelected() {
        // The restaurant tab shows no fragment; selecting it leaves this activity.
        animateFinishActivity();
    }

    /**
     * Does nothing if a PeopleFragment is already current. With no current fragment, it clears
     * stray views from the tab area before the fragment is added.
     */
    private void peopleTabSelected() {
        Fragment peopleRootFragment = FragmentHelper
                .getCurrentTabFragment(this);
        if (peopleRootFragment instanceof PeopleFragment) {
            return;
        } else if (peopleRootFragment == null) {
            tabContent.removeAllViews();
        }

        // The fragment held by the weak reference is reused while it is still alive; otherwise a
        // new one is created.
        if (peopleFragmentReference == null
                || peopleFragmentReference.get() == null) {
            peopleFragmentReference = new WeakReference<PeopleFragment>(
                    new PeopleFragment());
        }
        PeopleFragment peopleFragment = (PeopleFragment) peopleFragmentReference
                .get();

        // A new fragment is only weakly held between creation and get(), so get() can return null;
        // the tab switch is then skipped.
        if (peopleFragment != null) {
            peopleFragment.performPreloadOperations(this);

            Handler mainThreadHandler = new Handler(
                    Looper.getMainLooper());
            // The lambda holds the fragment strongly until the replace runs 100 ms later on the
            // main thread, after the preload call has returned.
            mainThreadHandler.postDelayed(
                    () -> FragmentHelper.replaceCurrentTabFragmentWithoutAddingToStack(
                            this, peopleFragment),
                    100);
        }
    }

    /**
     * Follows the same steps as peopleTabSelected for the conversations tab: an early return when
     * it is already current, reuse of the weak reference, preload, then a replace after 100 ms.
     */
    private void conversationsTabSelected() {
        Fragment conversationsRootFragment = FragmentHelper
                .getCurrentTabFragment(this);
        if (conversationsRootFragment instanceof ConversationsFragment) {
            return;
        } else if (conversationsRootFragment == null) {
            tabContent.removeAllViews();
        }

        if (conversationsFragmentReference == null
                || conversationsFragmentReference.get() == null) {
            conversationsFragmentReference = new WeakReference<ConversationsFragment>(
                    new ConversationsFragment());
        }
        ConversationsFragment conversationsFragment = (ConversationsFragment) conversationsFragmentReference
                .get();

        // This null check covers the case where the garbage collector clears the weak reference
        // before get() returns.
        if (conversationsFragment != null) {
            conversationsFragment.performPreloadOperations(this);

            Handler mainThreadHandler = new Handler(
                    Looper.getMainLooper());
            mainThreadHandler.postDelayed(
                    () -> FragmentHelper.replaceCurrentTabFragmentWithoutAddingToStack(
                            this, conversationsFragment),
                    100);
        }
    }

    // activity open / close

    private void animateFinishActivity() {
        // Window transitions are set to none before and after finish(), so only the flip animation
        // is visible.
        overridePendingTransition(0, 0);

        flipActivity(false, false, () -> {
            // The result is set only after the flip-out completes, just before the activity
            // finishes.
            setResult(RESULT_OK, new Intent());
            finish();
            overridePendingTransition(0, 0);
        });
    }

}
