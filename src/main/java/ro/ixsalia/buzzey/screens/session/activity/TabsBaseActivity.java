/*
 * Base for session screens that carry a custom tab bar. It decides whether a tab selection takes
 * effect and runs flip animations on the activity container. It also fills the shared action bar
 * and the last-order indicator from the shared session, user and last-order singletons, and keeps
 * the selected tab across recreation. shouldChangeCurrentTabIndex and selectTabAtIndex share
 * currentTabIndex and isDeselectingTabIndex, so a refused selection puts the bar back on the last
 * accepted tab. configureActionBar runs on every updateUserInterface and ends by redrawing the
 * last-order indicator, which redraws itself again on each tap.
 */
package ro.ixsalia.buzzey.screens.session.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.Arrays;

import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.FiniteState;
import ro.ixsalia.buzzey.components.operations.Segue;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.helpers.GlideHelper;
import ro.ixsalia.buzzey.helpers.activity_flip_helper.ActivityFlipHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.LastRestaurantTableOrder;
import ro.ixsalia.buzzey.screens.side_menu.settings.model.Setting;
import ro.ixsalia.buzzey.views.FiniteStateView;
import ro.ixsalia.buzzey.views.custom_tab_bar.CustomTabBar;

/**
 * Subclasses must assign tabBar and activityContainer before any tab, flip or state-saving call,
 * because those methods use them without null checks.
 */
public abstract class TabsBaseActivity extends SessionBaseActivity {

    /**
     * The key is built from the class's string form, "class " plus the qualified name, then
     * ".SELECTED_TAB_INDEX". It names this base class, so every subclass saves under the same key.
     */
    private final static String SELECTED_TAB_INDEX = String.valueOf(TabsBaseActivity.class) + ".SELECTED_TAB_INDEX";

    protected ViewGroup activityContainer;

    protected CustomTabBar tabBar;
    /**
     * Last accepted tab. The value -1 means none yet, so the first non-negative index given to
     * shouldChangeCurrentTabIndex is reported as a change.
     */
    protected int currentTabIndex = -1;

    /**
     * Guards the flip animation: flipActivity hands its work to this segue and calls
     * allowPerformingLaterSegues only from the animation's finish listener.
     */
    protected final Segue flipSegue = new Segue();

    /**
     * Raised while a temporarily unselectable tab is being pushed back to currentTabIndex. While
     * it is raised, an index in the permanent list counts as allowed. The next call with an index
     * outside the temporary list clears it.
     */
    protected boolean isDeselectingTabIndex = false;

    /**
     * Moves only the bar's selection; currentTabIndex is changed only inside
     * shouldChangeCurrentTabIndex.
     */
    public final void selectTabAtIndex(int tabIndex) {
        tabBar.setSelectedItemIndex(tabIndex);
    }

    /**
     * Returns whether newTabIndex counts as a tab change, and keeps currentTabIndex and the bar in
     * step. A temporarily unselectable index puts the bar back on currentTabIndex and leaves that
     * index unchanged, yet still returns the flag computed below. For example, current 1,
     * temporary {3} and new 3 returns true while currentTabIndex stays 1.
     */
    protected final boolean shouldChangeCurrentTabIndex(
            int newTabIndex,
            Integer[] permanentlyUnselectableTabIndexes,
            Integer[] temporarilyUnselectableTabIndexes
    ) {
        // A permanently unselectable index is allowed only during a push-back pass started by a
        // temporary index.
        final boolean isIndexAllowedToBeSelected = Arrays.asList(permanentlyUnselectableTabIndexes).contains(newTabIndex) == false
                || isDeselectingTabIndex;

        // Outside a push-back pass, a permanently unselectable index counts as a change even when
        // it equals currentTabIndex. For example, current 2, permanent {2} and new 2 gives allowed
        // false and changed true.
        final boolean isTabIndexChanged = newTabIndex != currentTabIndex
                || isIndexAllowedToBeSelected == false;

        if (Arrays.asList(temporarilyUnselectableTabIndexes).contains(newTabIndex)) {
            isDeselectingTabIndex = true;
            selectTabAtIndex(currentTabIndex);
        } else {
            isDeselectingTabIndex = false;
            if (isTabIndexChanged) {
                // Only a change outside the temporary list is stored and starts the brief bar lock
                // below.
                currentTabIndex = newTabIndex;
                // Disable the tab bar for 300ms while the tab change takes effect.
                tabBar.setEnabled(false);
                tabBar.postDelayed(() -> tabBar.setEnabled(true), 300);
            }
        }

        return isTabIndexChanged;
    }

    /**
     * Runs the in or out flip on activityContainer through flipSegue. When the animation ends, the
     * optional runnable runs first and then the segue is released with allowPerformingLaterSegues.
     */
    protected void flipActivity(boolean isFlippingIn, boolean deallocateInvisibleViews,
                                @Nullable Runnable onFinishedRunnable) {
        flipSegue.performSegue(
                () -> {
                    ActivityFlipHelper.AnimationFinishedListener animationFinishedListener = () -> {
                        if (onFinishedRunnable != null) {
                            onFinishedRunnable.run();
                        }
                        flipSegue.allowPerformingLaterSegues();
                    };

                    WindowManager windowManager = getWindowManager();

                    if (isFlippingIn) {
                        ActivityFlipHelper.animationIn(
                                activityContainer,
                                windowManager,
                                deallocateInvisibleViews,
                                animationFinishedListener
                        );
                    } else {
                        ActivityFlipHelper.animationOut(
                                activityContainer,
                                windowManager,
                                deallocateInvisibleViews,
                                animationFinishedListener
                        );
                    }
                },
                false
        );
    }

    /**
     * The same flip with no completion callback.
     */
    protected void flipActivity(boolean isFlippingIn, boolean deallocateInvisibleViews) {
        flipActivity(isFlippingIn, deallocateInvisibleViews, null);
    }

    /**
     * Fills the included action bar from the shared session and user, and wires the close-session
     * button by user type and the confirmation-dialog setting. It runs on every
     * updateUserInterface, so the button wiring checks the view tag to avoid stacking setups.
     */
    @SuppressLint("ClickableViewAccessibility")
    protected final void configureActionBar() {
        RestaurantTableSession session = RestaurantTableSession.getSharedSession();

        ViewGroup includedActionBar = findViewById(R.id.includedActionBar);
        AppCompatImageButton closeSessionButton = includedActionBar.findViewById(R.id.closeSessionButton);

        // Configure close session button touch event.
        final boolean isKioskUser = User.getSharedUser().isKioskUser();
        // Kiosk users get no close-session button at all.
        if (isKioskUser) {
            closeSessionButton.setVisibility(View.GONE);
        } else {
            final boolean shouldUseConfirmationDialogs = Setting.isSettingActive(
                    this,
                    Setting.PersistenceKeys.USE_CONFIRMATION_DIALOGS
            );

            if (shouldUseConfirmationDialogs) {
                // In confirmation mode a tap goes through the back dispatcher. A touch listener
                // that returns false replaces the earlier one, so touches are not consumed and
                // reach the click listener. The tag is cleared so that a later switch back to hold
                // mode wires the hold dialog again.
                closeSessionButton.setOnTouchListener((v, event) -> false);
                closeSessionButton.setTag(null);
                closeSessionButton.setOnClickListener((closeButton) -> getOnBackPressedDispatcher().onBackPressed());
            } else {
                // Hold mode is wired once per button. The tag marks it, so repeated calls skip
                // re-registering until confirmation mode clears the tag.
                if ("TRIGGERS_HOLD_ACTION_DIALOG".equals(closeSessionButton.getTag()) == false) {
                    closeSessionButton.setTag("TRIGGERS_HOLD_ACTION_DIALOG");
                    // Drops the plain click listener left by confirmation mode, so a simple tap no
                    // longer goes through the back dispatcher.
                    closeSessionButton.setOnClickListener(null);

                    DialogHelper.triggerHoldActionDialog(
                            this,
                            R.string.close_session_hold_message,
                            closeSessionButton,
                            () -> triggerClosingSession(false)
                    );
                }
            }
        }

        ImageView ivRestaurantImage = includedActionBar.findViewById(R.id.ivRestaurantImage);
        // Glide makes the signature part of its cache key, so when the GlideHelper policy yields a
        // new signature the icon is loaded again rather than served from cache.
        RequestOptions requestOptions = new RequestOptions()
                .centerCrop()
                .dontAnimate()
                .signature(GlideHelper.CacheExpirationPolicy.EVERY_30_MINUTES.signature());

        // The icon URL is the icons base URL plus the restaurant id plus ".jpg"; for example, id
        // 42 gives the base followed by "42.jpg".
        Glide.with(this)
                .load(Constants.Api.API_RESTAURANT_ICONS_URL + session.getRestaurantId() + ".jpg")
                .apply(requestOptions)
                .into(ivRestaurantImage);

        TextView tvRestaurantName = includedActionBar.findViewById(R.id.tvRestaurantName);
        tvRestaurantName.setText(session.getRestaurantName());

        TextView tvTableName = includedActionBar.findViewById(R.id.tvTableName);
        tvTableName.setText(session.getTableName());

        String userPhoneNumber = User.getSharedUser().getPhoneNumber();
        // The overlay on the side-menu button shows only when the user's phone number is null or
        // empty.
        findViewById(R.id.showSideMenuButtonOverlay).setVisibility(
                userPhoneNumber == null || userPhoneNumber.length() == 0
                        ? View.VISIBLE
                        : View.GONE
        );

        // Passes false because this is a refresh and not a tap, so the indicator may expand by
        // itself once the order has become prepared.
        showLastRestaurantTableOrder(false);
    }

    @SuppressLint("SetTextI18n")
    private void showLastRestaurantTableOrder(boolean fromUserTap) {
        LastRestaurantTableOrder lastRestaurantTableOrder = LastRestaurantTableOrder.getSharedLastRestaurantTableOrder();
        boolean isLastRestaurantTableOrderSet = lastRestaurantTableOrder.getOrderId() > 0;

        RestaurantTableSession session = RestaurantTableSession.getSharedSession();
        boolean isRestaurantFeatureNotifyOrderPreparationActive = session.isRestaurantFeatureActive(
                RestaurantTableSession.RestaurantFeature.NOTIFY_ORDER_PREPARATION
        );

        ViewGroup indicatorLan = findViewById(R.id.includedLastOrderBar);
        ViewGroup indicatorView = indicatorLan.findViewById(R.id.lastRestaurantOrderView);
        indicatorView.setVisibility(isRestaurantFeatureNotifyOrderPreparationActive && isLastRestaurantTableOrderSet ? View.VISIBLE : View.GONE);

        if (isLastRestaurantTableOrderSet) {
            TextView shortCodeTextView = indicatorView.findViewById(R.id.lastRestaurantOrderShortCodeTextView);
            FiniteStateView finiteStateView = indicatorView.findViewById(R.id.lastRestaurantOrderStatusView);

            // A short code of 0 hides the code text.
            shortCodeTextView.setVisibility(lastRestaurantTableOrder.getShortCode() != 0 ? View.VISIBLE : View.GONE);

            Object statusViewTag = finiteStateView.getTag();
            // The status view's tag holds the previous render: null before the first one, -1 for
            // waiting, and the prepared symbol id for prepared. A refresh therefore expands the
            // indicator on its own only on the change from waiting to prepared, not on first
            // display and not after a tap.
            if (fromUserTap == false
                    && lastRestaurantTableOrder.wasPrepared()
                    && statusViewTag != null
                    && statusViewTag.equals(R.drawable.symbol_status_prepared) == false) {

                lastRestaurantTableOrder.setDisplayViewExpanded(true);
            }
            final boolean isDisplayViewExpanded = lastRestaurantTableOrder.isDisplayViewExpanded();

            // For example, code 17 collapsed shows "17", while expanded it is formatted into the
            // last_order_short_code string.
            shortCodeTextView.setText(isDisplayViewExpanded
                    ? String.format(getString(R.string.last_order_short_code), lastRestaurantTableOrder.getShortCode())
                    : (lastRestaurantTableOrder.getShortCode() + ""));

            // Prepared uses the success flip and waiting uses the oscillating wait animation. When
            // collapsed, the empty string resource is passed so that only the symbol shows.
            finiteStateView.showFiniteStateWithPayload(
                    lastRestaurantTableOrder.wasPrepared()
                            ? new FiniteState.FiniteStatePayload(
                            isDisplayViewExpanded
                                    ? R.string.last_order_prepared
                                    : R.string.empty,
                            R.drawable.symbol_status_prepared,
                            -1,
                            FiniteState.FiniteStateAnimation.SUCCESS_FLIP
                    )
                            : new FiniteState.FiniteStatePayload(
                            isDisplayViewExpanded
                                    ? R.string.last_order_waiting_for_preparation
                                    : R.string.empty,
                            R.drawable.symbol_status_seen,
                            FiniteState.FiniteStateAnimation.WAIT_OSCILLATE
                    )

            );

            // Kept for the change check above on the next render.
            finiteStateView.setTag(lastRestaurantTableOrder.wasPrepared()
                    ? R.drawable.symbol_status_prepared
                    : -1);

            final FrameLayout.LayoutParams indicatorLayoutParams = (FrameLayout.LayoutParams) indicatorView.getLayoutParams();
            ViewGroup shortCodeContainerView = (ViewGroup) shortCodeTextView.getParent();

            final int horizontalMarginStart = indicatorLayoutParams.getMarginStart();
            final int horizontalMarginEnd = indicatorLayoutParams.getMarginEnd();

            // The code container is measured with a width of at most the screen width minus the
            // indicator's side margins, and with free height. For example, a 1080 px screen with
            // 16 px margins on each side gives at most 1048 px. Only the measured height is used,
            // as the indicator's new height.
            shortCodeContainerView.measure(
                    View.MeasureSpec.makeMeasureSpec(
                            DisplayHelper.getScreenWidth() - (horizontalMarginStart + horizontalMarginEnd),
                            View.MeasureSpec.AT_MOST
                    ),
                    View.MeasureSpec.makeMeasureSpec(
                            0,
                            View.MeasureSpec.UNSPECIFIED
                    )
            );

            final int viewWidth = isDisplayViewExpanded
                    ? FrameLayout.LayoutParams.MATCH_PARENT
                    : DisplayHelper.dpToPx(this, 54);
            // The new params copy all four old margins, so only the width and height change.
            final FrameLayout.LayoutParams newIndicatorLayoutParams = new FrameLayout.LayoutParams(
                    viewWidth,
                    shortCodeContainerView.getMeasuredHeight()
            );
            newIndicatorLayoutParams.topMargin = indicatorLayoutParams.topMargin;
            newIndicatorLayoutParams.bottomMargin = indicatorLayoutParams.bottomMargin;
            newIndicatorLayoutParams.setMarginStart(horizontalMarginStart);
            newIndicatorLayoutParams.setMarginEnd(horizontalMarginEnd);

            indicatorView.setLayoutParams(newIndicatorLayoutParams);
            // A tap flips the stored expanded flag and redraws with fromUserTap true, which skips
            // the automatic expand so that a collapse holds. The listener is set again on each
            // render.
            indicatorView.setOnClickListener(v -> {
                lastRestaurantTableOrder.setDisplayViewExpanded(!lastRestaurantTableOrder.isDisplayViewExpanded());
                showLastRestaurantTableOrder(true);
            });
        }
    }

    /**
     * Every UI refresh rebuilds the action bar and the last-order indicator.
     */
    @Override
    public void updateUserInterface() {
        configureActionBar();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the bar's own selected index, which can differ from currentTabIndex after a
        // refused selection.
        outState.putInt(SELECTED_TAB_INDEX, tabBar.getSelectedItemIndex());
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Puts the saved tab back on the bar; getInt gives 0 when the key is absent.
        selectTabAtIndex(savedInstanceState.getInt(SELECTED_TAB_INDEX));
    }
}
