/*
 * Shows a table's shared bill split between the people at the table: a carousel of table users,
 * the selected user's products and the still unallocated table products, with totals and a button
 * to go pay. A SplitBillDataHandler drives all loading: message 0 is the periodic refresh,
 * rescheduled 5000 ms after each answer, and message 1 reloads after the selected user changes and
 * shows a waiting dialog. Each refresh checks connectivity, fetches the users and both product
 * lists in one task, and drops its answer if the selected user changed in the meantime. The
 * adapters' row callbacks add a table product to the user or remove one from the user; polling
 * stops during that request and restarts after it. A successful payment result makes the next
 * onResume close the screen.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.bill.activity;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.WeakReferenceHandler;
import ro.ixsalia.buzzey.components.interfaces.Inactivable;
import ro.ixsalia.buzzey.components.operations.AsyncServerRequest;
import ro.ixsalia.buzzey.components.operations.Segue;
import ro.ixsalia.buzzey.helpers.NavigationHelper;
import ro.ixsalia.buzzey.helpers.WindowHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.session.activity.SessionBaseActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.adapter.SplitBillProductsAdapter;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask.AddProductToPartialBillAsyncTask;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask.ApiResponseListener;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask.GetSplitBillDataAsyncTask;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask.RemoveProductFromPartialBillAsyncTask;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.Billable;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.TableUser;
import ro.ixsalia.buzzey.views.RecyclerViewWithScroll;
import ro.ixsalia.buzzey.views.carousel.CarouselView;
import ro.ixsalia.buzzey.views.data_message.DataMessageViewLayout;

/**
 * Keeps the loaded lists and the selected user id as fields that both the activity and its static
 * handler read and write, the handler through the activity reference it is given.
 */
public class SplitBillActivity extends SessionBaseActivity {

    /**
     * Owns the fraction allocation dialog; the activity only forwards show and dismiss calls to
     * it, passing the data handler along.
     */
    private final SplitBillActivity_FractionAllocationDelegate fractionAllocationDelegate = new SplitBillActivity_FractionAllocationDelegate();

    /**
     * True until the first refresh after each onResume has shown the table-bill waiting dialog;
     * the handler clears it.
     */
    private boolean mFirstCreation = true;
    private CarouselView mUsersCarousel;
    private View fractionAllocationButtonView;
    private TextView mSelectedUserBillTextView;
    private RecyclerViewWithScroll mSelectedUserBillRecycler;
    private RecyclerViewWithScroll mTableBillRecycler;
    private TextView mUserTotalTextView;
    private TextView mTableTotalTextView;
    private View mAskForBillView;
    /**
     * Created in onCreate and set to null in onDestroy, so every use outside the handler checks
     * for null first.
     */
    private SplitBillDataHandler mSplitBillDataHandler;
    private DataMessageViewLayout dataLayout;

    /**
     * Runs the refresh cycle. It is static and reaches the activity only through the argument of
     * handleMessage; what 0 is a first or silent refresh, what 1 a refresh after the selected user
     * changed.
     */
    public static class SplitBillDataHandler extends WeakReferenceHandler {

        SplitBillDataHandler(SplitBillActivity sessionActivity) {
            super(sessionActivity);
        }

        /**
         * Narrows the generic callback to this activity type; the cast holds because the only
         * constructor takes a SplitBillActivity.
         */
        @Override
        public void handleMessage(Message msg, Inactivable activity) {
            handleMessage(msg, (SplitBillActivity) activity);
        }

        public void handleMessage(Message msg, SplitBillActivity activity) {
            // While the user carousel is still moving, the same message is posted again a frame
            // later, so the refresh waits until scrolling stops and the list is not replaced under
            // the user's finger.
            if (activity.mUsersCarousel.isScrolling()) {
                sendEmptyMessageDelayed(msg.what, 16);
            } else {
                final int what = msg.what;
                AsyncServerRequest.checkInternetAccess(activity, (hasInternet) -> {
                    if ((Boolean) hasInternet) {
                        // The first refresh after a resume takes precedence over what 1 when
                        // choosing the dialog text.
                        if (activity.mFirstCreation) {
                            activity.mFirstCreation = false;
                            activity.dismissWaitingDialog();
                            activity.mWaitingDialog = DialogHelper.showWaitingDialog(activity, R.string.retrieving_table_bill);
                        } else if (what == 1) {
                            activity.dismissWaitingDialog();
                            activity.mWaitingDialog = DialogHelper.showWaitingDialog(activity, R.string.retrieving_user_bill);
                        }

                        // Captured before the request so the answer can be matched against the
                        // user who is selected when it arrives.
                        final int requestedUserId = activity.mSelectedUserId;
                        GetSplitBillDataAsyncTask task = new GetSplitBillDataAsyncTask(requestedUserId, new ApiResponseListener() {

                            // Applies the user list and reports whether the bills in the same
                            // answer may be shown. It returns false when the selection changed
                            // while the request ran (the carousel listener and
                            // didSelectedUserLeave, which change mSelectedUserId, also send
                            // message 1), when the carousel is scrolling (the refresh is posted
                            // again in 16 ms), or when the selected user left the table (message 1
                            // reloads for the fallback user).
                            private boolean handleUsers(Object _users) {
                                if (requestedUserId != activity.mSelectedUserId) {
                                    return false;
                                }
                                if (activity.mUsersCarousel.isScrolling()) {
                                    sendEmptyMessageDelayed(what, 16);
                                    return false;
                                }

                                List users = (List) _users;

                                activity.mTableUsers = users;
                                activity.mUsersCarousel.setUsers(activity.mTableUsers);

                                // didSelectedUserLeave also moves the carousel selection; only
                                // when the user is still present are the header and button state
                                // refreshed here.
                                boolean didLeave = activity.didSelectedUserLeave();
                                if (didLeave) {
                                    sendEmptyMessage(1);
                                } else {
                                    activity.selectedUserChanged();
                                }

                                return !didLeave;
                            }

                            @Override
                            public void onSuccess(Object _data) {
                                // Hides any earlier error message before the lists are updated.
                                activity.toggleContentVisibility();

                                Object[] data = (Object[]) _data;
                                if (!handleUsers(data[0])) {
                                    return;
                                }

                                // These casts rely on the task placing lists in slots 1 and 2 on
                                // success.
                                activity.mUserBill = (List) data[1];
                                activity.mTableBill = (List) data[2];

                                SplitBillProductsAdapter userAdapter = (SplitBillProductsAdapter) activity.mSelectedUserBillRecycler.getAdapter();
                                SplitBillProductsAdapter tableAdapter = (SplitBillProductsAdapter) activity.mTableBillRecycler.getAdapter();

                                if (userAdapter == null || tableAdapter == null) return;

                                userAdapter.updateList(activity.mUserBill);
                                tableAdapter.updateList(activity.mTableBill);

                                // Posted rather than called directly, so the dialog closes on a
                                // later main-thread pass, after the new lists were handed to the
                                // adapters.
                                activity.mSelectedUserBillRecycler.post(activity::dismissWaitingDialog);

                                // A row id set by a successful add is highlighted and scrolled to
                                // on the recycler's queue, then reset to -1 so later polls leave
                                // the scroll position alone.
                                if (activity.mScrollToUserProductRowId > -1) {
                                    activity.mSelectedUserBillRecycler.post(() -> {
                                        userAdapter.setSelectedProductRowId(activity.mScrollToUserProductRowId);
                                        activity.mSelectedUserBillRecycler.smoothScrollToPosition(userAdapter.getItemWithId(activity.mScrollToUserProductRowId));
                                        activity.mScrollToUserProductRowId = -1;
                                    });
                                }

                                // Same for a row just removed from the user, which is now expected
                                // back in the table list.
                                if (activity.mScrollToTableProductRowId > -1) {
                                    activity.mTableBillRecycler.post(() -> {
                                        tableAdapter.setSelectedProductRowId(activity.mScrollToTableProductRowId);
                                        activity.mTableBillRecycler.smoothScrollToPosition(tableAdapter.getItemWithId(activity.mScrollToTableProductRowId));
                                        activity.mScrollToTableProductRowId = -1;
                                    });
                                }

                                // Runs after both lists are set, since the totals read mUserBill
                                // and mTableBill.
                                activity.calculateTotals();

                                // Polling continues only while the activity reports itself active;
                                // onResume starts it again.
                                if (activity.isActive()) {
                                    sendEmptyMessageDelayed(0, 5000);
                                }
                            }

                            @Override
                            public void onError(Object _data) {
                                activity.dismissWaitingDialog();

                                if (_data == null) {
                                    return;
                                }

                                Object[] data = (Object[]) _data;
                                String message = null;
                                // The first slot holding a String supplies the server message; for
                                // example, with a List in slot 0 and a String in slot 1, slot 1 is
                                // used.
                                if (data[0] instanceof String) {
                                    message = (String) data[0];
                                } else if (data[1] instanceof String) {
                                    message = (String) data[1];
                                } else if (data[2] instanceof String) {
                                    message = (String) data[2];
                                }

                                // The callback given here repeats the refresh with message 0; the
                                // rest of this branch runs only when checkUserAuthentication
                                // returns true.
                                if (AsyncServerRequest.checkUserAuthentication(activity, Constants.Api.GET_SESSION_USERS, message, () -> {
                                    sendEmptyMessage(0);
                                })) {
                                    boolean gotUsers = true;
                                    // An empty user list counts as missing, so handleUsers below
                                    // only ever receives a non-empty list.
                                    if (data[0] == null || !(data[0] instanceof List) || ((List) data[0]).size() == 0) {
                                        gotUsers = false;
                                    }

                                    boolean gotUserProducts = true;
                                    if (data[1] == null || !(data[1] instanceof List)) {
                                        gotUserProducts = false;
                                    }

                                    boolean gotUnallocatedProducts = true;
                                    if (data[2] == null || !(data[2] instanceof List)) {
                                        gotUnallocatedProducts = false;
                                    }

                                    // the last missing part of the data decides which message is shown
                                    int dataMessageToShow = -1;
                                    if (!gotUnallocatedProducts) {
                                        dataMessageToShow = R.string.error_could_not_get_unallocated_products;
                                    } else if (!gotUserProducts) {
                                        dataMessageToShow = R.string.error_can_not_get_user_products;
                                    } else if (!gotUsers) {
                                        dataMessageToShow = R.string.error_can_not_get_table_users;
                                    }

                                    // Even when a product list failed, an arrived user list still
                                    // updates the carousel, under the same stale, scrolling and
                                    // left checks.
                                    if (gotUsers) {
                                        if (!handleUsers(data[0])) {
                                            return;
                                        }
                                    }

                                    activity.toggleContentVisibility(dataMessageToShow);

                                    if (activity.isActive()) {
                                        sendEmptyMessageDelayed(0, 5000);
                                    }
                                }

                            }
                        });
                        task.execute(activity);
                    } else {
                        // Offline, the user-products error is shown and a new check is scheduled
                        // in 5000 ms, without the isActive check that the other branches make.
                        activity.dismissWaitingDialog();
                        activity.toggleContentVisibility(R.string.error_can_not_get_user_products);

                        sendEmptyMessageDelayed(0, 5000);
                    }
                });
            }
        }
    }

    /**
     * Bundle key built from the class: String.valueOf on a Class gives "class " plus its full
     * name, followed here by the suffix.
     */
    private static final String SELECTED_USER_ID =
            String.valueOf(SplitBillActivity.class) + ".SELECTED_USER_ID";

    private List mUserBill;
    private List mTableBill;
    private List mTableUsers;

    /**
     * Id of the user whose bill is shown; it starts as the signed-in user and is changed by the
     * carousel, by state restore and when that user leaves the table.
     */
    private int mSelectedUserId;
    private AppCompatDialog mWaitingDialog;
    /**
     * The selected user's total from the last calculateTotals, passed to PayActivity.
     */
    private double mUserTotalDouble;
    /**
     * Set by an OK payment result and read in onResume, which runs after the result is delivered,
     * to leave the screen.
     */
    private boolean mShouldClose;
    /**
     * Row ids to highlight and scroll to after the next successful refresh; -1 means none.
     */
    private int mScrollToUserProductRowId = -1;
    private int mScrollToTableProductRowId = -1;
    /**
     * Registered in a field initializer, which runs during construction, before the activity is
     * started, as the result API requires.
     */
    private final ActivityResultLauncher paymentActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    mShouldClose = true;
                }
            }
    );

    /**
     * Defaults the selection to the signed-in user; onRestoreInstanceState may replace it before
     * the first refresh in onResume.
     */
    public SplitBillActivity() {
        mSelectedUserId = User.getSharedUser().getUserId();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.bill_activity_split_bill);


        // The on-screen arrow goes through the dispatcher, so it takes the same path as system
        // back, including onBackPressedCallback.
        findViewById(R.id.back).setOnClickListener((v) -> {
            getOnBackPressedDispatcher().onBackPressed();
        });

        fractionAllocationButtonView = findViewById(R.id.fractionAllocationButtonView);
        fractionAllocationButtonView.setOnClickListener((v) -> showAllocationDialog());
        dataLayout = findViewById(R.id.dataLayout);

        mUsersCarousel = findViewById(R.id.carousel_users);
        // Pending polls are removed both before and after the 150 ms delay, so no what-0 refresh
        // for the old user runs in between; the id is set first, then the header is updated, then
        // message 1 requests the new bill.
        mUsersCarousel.setOnItemSelectedListener((tableUserId, position) -> {
            if (tableUserId != mSelectedUserId) {
                DebugLog.print("pay_bill", "User with id " + tableUserId + " selected");

                if (mSplitBillDataHandler != null) {
                    mSplitBillDataHandler.removeMessages(0);
                }

                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    mSelectedUserId = tableUserId;

                    selectedUserChanged();
                    if (mSplitBillDataHandler != null) {
                        mSplitBillDataHandler.removeMessages(0);
                        mSplitBillDataHandler.sendEmptyMessage(1);
                    }
                }, 150);
            }
        });

        mSelectedUserBillTextView = findViewById(R.id.selected_user);
        mSelectedUserBillRecycler = findViewById(R.id.selected_user_recycler);
        mSelectedUserBillRecycler.setItemAnimator(null);
        mSelectedUserBillRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        OverScrollDecoratorHelper.setUpOverScroll(mSelectedUserBillRecycler, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);
        // Rows in the user list call removeProductFromUser and rows in the table list call
        // addProductToUser, each with the tapped row id.
        mSelectedUserBillRecycler.setAdapter(new SplitBillProductsAdapter(this, new ArrayList<>(), this::removeProductFromUser));

        mTableBillRecycler = findViewById(R.id.remaining_products_recycler);
        mTableBillRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        OverScrollDecoratorHelper.setUpOverScroll(mTableBillRecycler, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);
        mTableBillRecycler.setAdapter(new SplitBillProductsAdapter(this, new ArrayList<>(), this::addProductToUser));

        mUserTotalTextView = findViewById(R.id.user_total);
        mTableTotalTextView = findViewById(R.id.table_total);

        mAskForBillView = findViewById(R.id.askButton);
        mAskForBillView.setOnClickListener((v) -> askForBill());

        // The height from the layout is kept as the ask button's full height for the show and hide
        // animation in selectedUserChanged.
        mAskForBillViewHeight = mAskForBillView.getLayoutParams().height;

        if (mSplitBillDataHandler != null) {
            mSplitBillDataHandler.removeMessages(0);
        }

        mSplitBillDataHandler = new SplitBillDataHandler(this);

        // Registered with this activity as lifecycle owner, so the dispatcher drops it on destroy;
        // onResume removes it earlier before closing.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the selected user id survives recreation; the lists are fetched again on resume.
        outState.putInt(SELECTED_USER_ID, mSelectedUserId);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mSelectedUserId = savedInstanceState.getInt(SELECTED_USER_ID);
    }

    @Override
    public void onResume() {
        super.onResume();

        // After a successful payment the screen closes instead of refreshing; the callback is
        // removed first so it does not take this back press.
        if (mShouldClose) {
            setIsGoingBack(true);
            onBackPressedCallback.remove();
            getOnBackPressedDispatcher().onBackPressed();
        } else if (mSplitBillDataHandler != null) {
            // Each resume starts one immediate refresh that shows the table-bill waiting dialog.
            mFirstCreation = true;
            mSplitBillDataHandler.sendEmptyMessage(0);
        }
        WindowHelper.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.backgroundPurple), true);
    }

    @Override
    public void onPause() {
        // Only what-0 messages are cleared; a pending message 1 stays queued.
        if (mSplitBillDataHandler != null) {
            mSplitBillDataHandler.removeMessages(0);
        }
        if (isGoingBack()) {
            NavigationHelper.animateNavigatingAwayFromActivity(this);
        }
        // Both dialogs are closed while the activity's window still exists.
        dismissWaitingDialog();
        dismissBillAllocationDialog();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // After destruction the field is null, which the add and remove callbacks check before
        // sending new refreshes.
        super.onDestroy();

        if (mSplitBillDataHandler != null) {
            mSplitBillDataHandler.removeMessages(0);
            mSplitBillDataHandler = null;
        }
    }

    private void showAllocationDialog() {
        fractionAllocationDelegate.showAllocationDialog(this, mSplitBillDataHandler);
    }

    private void dismissBillAllocationDialog() {
        fractionAllocationDelegate.dismissBillAllocationDialog();
    }

    /**
     * Does nothing when no dialog was shown or it is already closed.
     */
    private void dismissWaitingDialog() {
        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
            mWaitingDialog.dismiss();
        }
    }

    /**
     * The white arrow goes with the loaded content and the black one with the message view, as the
     * two toggleContentVisibility overloads pair them.
     */
    private void toggleBackArrowColor(boolean useWhite) {
        ImageView backIcon = findViewById(R.id.back);

        if (useWhite) {
            backIcon.setImageResource(R.drawable.symbol_arrow_left_white);
        } else {
            backIcon.setImageResource(R.drawable.symbol_arrow_left_black);
        }
    }

    public void toggleContentVisibility(int messageResId) {
        toggleBackArrowColor(false);

        dataLayout.toggleDataMessage(messageResId, true);
    }

    public void toggleContentVisibility() {
        toggleBackArrowColor(true);
        dataLayout.toggleDataMessage();
    }
    private int mAskForBillViewHeight;

    /**
     * Looks up the selected user in the fresh user list. If absent, it falls back to the first
     * user and returns true; either way the carousel selection is set to the found or fallback
     * user. Example: selected id 7 and list ids 3 and 5 give mSelectedUserId 3 and true.
     */
    private boolean didSelectedUserLeave() {
        TableUser tableUser = null;
        for (TableUser user : (List<TableUser>) mTableUsers) {
            if (user.getId() == mSelectedUserId) {
                tableUser = user;

                break;
            }
        }

        boolean didLeave = false;
        if (tableUser == null) {
            tableUser = (TableUser) mTableUsers.get(0);
            mSelectedUserId = tableUser.getId();
            didLeave = true;
        }

        mUsersCarousel.selectItem(tableUser);

        return didLeave;
    }

    /**
     * Applies the per-user state: only the signed-in user's own bill is editable and shows the ask
     * button.
     */
    private void selectedUserChanged() {
        boolean selectedUserIsMe = mSelectedUserId == User.getSharedUser().getUserId();

        SplitBillProductsAdapter userAdapter = (SplitBillProductsAdapter) mSelectedUserBillRecycler.getAdapter();
        SplitBillProductsAdapter tableAdapter = (SplitBillProductsAdapter) mTableBillRecycler.getAdapter();

        if (userAdapter == null || tableAdapter == null) return;

        userAdapter.setEnabled(selectedUserIsMe);
        tableAdapter.setEnabled(selectedUserIsMe);

        mSelectedUserBillTextView.setText(getString(selectedUserIsMe ? R.string.your_bill : R.string.selected_user_bill));

        // The fraction button is hidden for other users, and for the own bill unless the session
        // feature ALLOW_FRACTIONAL_BILLS is active.
        boolean shouldHideFractionAllocationButton = !selectedUserIsMe;
        if (selectedUserIsMe && !RestaurantTableSession.getSharedSession().isRestaurantFeatureActive(RestaurantTableSession.RestaurantFeature.ALLOW_FRACTIONAL_BILLS)) {
            shouldHideFractionAllocationButton = true;
        }

        fractionAllocationButtonView.setVisibility(shouldHideFractionAllocationButton ? View.GONE : View.VISIBLE);

        // the ask button is only animated when it is fully in the state opposite to the wanted one
        ViewGroup.LayoutParams layoutParamsOverlay = mAskForBillView.getLayoutParams();
        int startHeight = selectedUserIsMe ? 0 : mAskForBillViewHeight;
        if (layoutParamsOverlay.height != startHeight) {
            return;
        }

        // Runs from startHeight to the opposite end: with a full height of 120, the own bill
        // animates 0 to 120 and another user's bill 120 to 0.
        ValueAnimator animator = ValueAnimator.ofInt(startHeight, mAskForBillViewHeight - startHeight);
        animator.addUpdateListener((valueAnimator) -> {
            int val = (Integer) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = mAskForBillView.getLayoutParams();
            layoutParams.height = val;
            mAskForBillView.setLayoutParams(layoutParams);
        });
        animator.setDuration(500);
        animator.start();
    }

    /**
     * Each total is the sum of quantity times price; for example, 2 × 12.5 plus 1 × 8 gives 33.0,
     * formatted in the restaurant currency.
     */
    private void calculateTotals() {
        double total = 0;
        for (Billable billable : (List<Billable>) mUserBill) {
            total += billable.getQuantity() * billable.getPrice();
        }

        mUserTotalDouble = total;
        mUserTotalTextView.setText(RestaurantTableSession.getSharedSession().getRestaurantCurrency().formattedAmount(this, total));

        total = 0;
        for (Billable billable : (List<Billable>) mTableBill) {
            total += billable.getQuantity() * billable.getPrice();
        }

        mTableTotalTextView.setText(RestaurantTableSession.getSharedSession().getRestaurantCurrency().formattedAmount(this, total));

        // Asking for the bill needs a positive own total and the own bill on screen.
        mAskForBillView.setEnabled(mUserTotalDouble > 0 && mSelectedUserId == User.getSharedUser().getUserId());
    }

    /**
     * Moves a tapped table product to the signed-in user's partial bill. Polling stops during the
     * request so no refresh replaces the lists; success triggers an immediate refresh that scrolls
     * to the row, and failure resumes polling after 5000 ms.
     */
    private void addProductToUser(int userProductRowId) {
        Segue.getSharedSegue().performSegue(() -> {
            if (mSplitBillDataHandler != null) {
                mSplitBillDataHandler.removeMessages(0);
            }

            dismissWaitingDialog();
            mWaitingDialog = DialogHelper.showWaitingDialog(this, R.string.adding_product);

            new AddProductToPartialBillAsyncTask(userProductRowId, new ApiResponseListener() {
                @Override
                public void onSuccess(Object _data) {
                    mScrollToUserProductRowId = userProductRowId;
                    if (mSplitBillDataHandler != null) {
                        mSplitBillDataHandler.sendEmptyMessage(0);
                    }
                    toggleContentVisibility();
                }

                @Override
                public void onError(Object _data) {
                    if (mSplitBillDataHandler != null) {
                        mSplitBillDataHandler.sendEmptyMessageDelayed(0, 5000);
                    }

                    dismissWaitingDialog();

                    // When checkUserAuthentication returns true the add error is shown; the
                    // callback passed to it repeats this same add.
                    if (AsyncServerRequest.checkUserAuthentication(SplitBillActivity.this, Constants.Api.ADD_PRODUCT_TO_PARTIAL_BILL,
                            _data instanceof String ? (String) _data : null, () -> {
                                addProductToUser(userProductRowId);
                            })) {
                        toggleContentVisibility(R.string.error_add_product_to_user);
                    }
                }
            }).execute(new Context[0]);
        });
    }

    /**
     * Mirror of addProductToUser: returns a product from the user's bill to the table, and the
     * following refresh scrolls the table list to that row.
     */
    private void removeProductFromUser(int tableProductRowId) {
        Segue.getSharedSegue().performSegue(() -> {
            if (mSplitBillDataHandler != null) {
                mSplitBillDataHandler.removeMessages(0);
            }

            dismissWaitingDialog();
            mWaitingDialog = DialogHelper.showWaitingDialog(this, R.string.removing_product);

            new RemoveProductFromPartialBillAsyncTask(tableProductRowId, new ApiResponseListener() {
                @Override
                public void onSuccess(Object _data) {
                    mScrollToTableProductRowId = tableProductRowId;
                    if (mSplitBillDataHandler != null) {
                        mSplitBillDataHandler.sendEmptyMessage(0);
                    }
                    toggleContentVisibility();

                }

                @Override
                public void onError(Object _data) {
                    if (mSplitBillDataHandler != null) {
                        mSplitBillDataHandler.sendEmptyMessageDelayed(0, 5000);
                    }

                    dismissWaitingDialog();

                    if (AsyncServerRequest.checkUserAuthentication(SplitBillActivity.this, Constants.Api.REMOVE_PRODUCT_FROM_PARTIAL_BILL,
                            _data instanceof String ? (String) _data : null, () -> {
                                removeProductFromUser(tableProductRowId);
                            })) {
                        toggleContentVisibility(R.string.error_remove_product_from_user);
                    }
                }
            }).execute(new Context[0]);
        });
    }

    /**
     * Opens payment with the current user total; an OK result through
     * paymentActivityResultLauncher then closes this screen on resume.
     */
    private void askForBill() {
        Segue.getSharedSegue().performSegue(() -> {
            PayActivity.show(SplitBillActivity.this, findViewById(R.id.root), true, mUserTotalDouble, paymentActivityResultLauncher);
        });

    }


}
