/*
 * Shows the current restaurant table's bill and keeps it up to date by polling the server from
 * main-thread handlers, all of which use message code 0. While the shared session is STARTED or
 * PENDING_CONFIRMATION, WholeBillHandler reloads the live table bill every 5 seconds. When the
 * StatusView reports state 3, showPaidViews swaps that polling for BillDetailsHandler, which
 * fetches the session bill details once; on success it starts HistoryBillHandler, which then polls
 * the paid bill's products every 5 seconds. resetSession asks the server to reset the paid bill
 * and, on success, showBillViews switches back to live-bill polling. RequestResponseHandler is
 * held by the application rather than the fragment and checks the pay-bill request response every
 * second, while BillStatus and RestaurantTableSession singletons hold the state every part reads.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.bill.fragment;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import ro.ixsalia.buzzey.BuzzeyApplication;
import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.WeakReferenceHandler;
import ro.ixsalia.buzzey.components.interfaces.Inactivable;
import ro.ixsalia.buzzey.components.interfaces.runnables.TwoParametersRunnable;
import ro.ixsalia.buzzey.components.operations.AsyncServerRequest;
import ro.ixsalia.buzzey.components.operations.Segue;
import ro.ixsalia.buzzey.helpers.FormattingHelper;
import ro.ixsalia.buzzey.helpers.NavigationHelper;
import ro.ixsalia.buzzey.helpers.UserFeedbackHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.helpers.location_helper.SessionLocationHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.model.session_bill.SessionBillDetails;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.activity.PayActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.activity.RestaurantFeedbackRatingActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.activity.SplitBillActivity;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.adapter.BillAdapter;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask.ApiResponseListener;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask.CancelRequestAsyncTask;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask.GetHistoryBillProductsAsyncTask;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask.GetRequestResponseAsyncTask;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask.GetSessionBillDetailsAsyncTask;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask.GetTableBillAsyncTask;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask.PayBillAsyncTask;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.asynctask.ResetSessionBillPaidAsyncTask;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.BillStatus;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.BillStatusState;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.RestaurantFeedbackProcess;
import ro.ixsalia.buzzey.screens.side_menu.settings.model.Setting;
import ro.ixsalia.buzzey.views.RecyclerViewWithScroll;
import ro.ixsalia.buzzey.views.StatusView;
import ro.ixsalia.buzzey.views.data_message.DataMessageViewLayout;

/**
 * Implements Inactivable by reporting whether the fragment is between onResume and onPause, so
 * code holding the fragment can tell if it is in the foreground.
 */
public class BillFragment extends Fragment implements Inactivable {
    private RecyclerViewWithScroll mRecyclerView;
    private BillAdapter mBillAdapter;
    /**
     * Bill rows shown by the adapter, kept as a raw List. Null means nothing has been loaded yet,
     * which makes performPreloadOperations show its waiting dialog. The whole-bill poller sets it
     * back to null whenever the session is not active.
     */
    private List mLatestBillItems;

    private DataMessageViewLayout dataLayout;

    private StatusView mStatusView;
    private View mPayLayout, mCancelRequest, mPaidLayout, mViewCurrentBill;
    private TextView mThanksForDining, mPointsEarned;

    /**
     * Each handler below drives one polling loop with message 0. A null field means that loop is
     * not running, and several methods test for null before creating a new one.
     */
    private WholeBillHandler mWholeBillHandler;

    private BillDetailsHandler mBillDetailsHandler;
    private HistoryBillHandler mHistoryBillHandler;
    /**
     * Filled by BillDetailsHandler on success. HistoryBillHandler reads its id to request the paid
     * bill's products.
     */
    private SessionBillDetails mSessionBillDetails;

    /**
     * Set true in onResume and false in onPause, then returned by isActive().
     */
    private boolean isActive = false;

    /**
     * Waiting dialog shown while the bill first loads or while a reset runs. Every success or
     * failure path of the loaders goes through dismissBillLoadingDialog.
     */
    private AppCompatDialog billLoadingDialog;
    /**
     * Kept so onPause can close a cancel-request or new-payment confirmation that is still open.
     */
    private AppCompatDialog requestOperationDialog;

    /**
     * Public so a caller can show the waiting dialog before the view exists. It does nothing once
     * items are loaded. The text depends on BillStatus: COMPLETED or SEEN show the "your bill"
     * message, and every other state shows the "table bill" message.
     */
    public void performPreloadOperations(@NonNull final FragmentActivity activity) {
        if (mLatestBillItems == null) {
            final BillStatusState currentState = BillStatus.getInstance().getCurrentState();
            billLoadingDialog = DialogHelper.showWaitingDialog(activity, currentState != BillStatusState.COMPLETED && currentState != BillStatusState.SEEN ? R.string.retrieving_table_bill : R.string.retrieving_your_bill);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bill_fragment, container, false);

        // Without an activity the layout is returned unwired, because the adapter, dialogs and
        // navigation all need an activity.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) {
            return v;
        }

        final RestaurantTableSession sharedSession = RestaurantTableSession.getSharedSession();

        // Only the first creation shows the dialog and sets up the list. The isShowing check
        // prevents a second dialog when performPreloadOperations was already called from outside.
        if (mLatestBillItems == null) {
            if (billLoadingDialog == null || !billLoadingDialog.isShowing()) {
                performPreloadOperations(activity);
            }
            // The adapter is built on this empty list, so the screen starts with no rows until the
            // first poll answers.
            mLatestBillItems = new ArrayList();
        }

        dataLayout = v.findViewById(R.id.dataLayout);

        mRecyclerView = v.findViewById(R.id.recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);

        OverScrollDecoratorHelper.setUpOverScroll(mRecyclerView, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);

        // A new adapter is made on every view creation. It gets the list kept from earlier, so
        // rows loaded before a view recreation are passed in again.
        mBillAdapter = new BillAdapter(activity, mLatestBillItems);
        mRecyclerView.setAdapter(mBillAdapter);

        mStatusView = v.findViewById(R.id.status_view);
        // The status view reports an int code. 1 shows the pay area and the cancel button, 0 shows
        // pay but hides cancel and view-bill, 3 means paid and switches to the paid screens, and
        // any other value hides both pay and cancel.
        mStatusView.setCancelButtonVisibilityListener(cancelButtonVisibilityState -> {
            if (cancelButtonVisibilityState == 1) {
                mPayLayout.setVisibility(View.VISIBLE);
                // The tag works as a "cancel button should be visible" flag. It is set to
                // "Visible" only once, and configureCancelRequestButton reads it later to restore
                // visibility after a data message is toggled.
                if (mCancelRequest.getTag() == null) {
                    mCancelRequest.setVisibility(View.VISIBLE);
                    mCancelRequest.setTag("Visible");
                }
            } else if (cancelButtonVisibilityState == 0) {
                mPayLayout.setVisibility(View.VISIBLE);
                mViewCurrentBill.setVisibility(View.INVISIBLE);
                mCancelRequest.setVisibility(View.INVISIBLE);
                mCancelRequest.setTag(null);
            } else if (cancelButtonVisibilityState == 3) {
                mPayLayout.setVisibility(View.VISIBLE);
                mCancelRequest.setVisibility(View.INVISIBLE);
                mCancelRequest.setTag(null);
                mViewCurrentBill.setVisibility(View.VISIBLE);
                // Stops live-bill polling and starts the bill-details fetch. showPaidViews guards
                // against starting a second details loop if state 3 is reported again.
                showPaidViews();
                // With post-payment feedback enabled, a NOT_SENT feedback process opens the rating
                // screen and SENT moves on to the app feedback checks. Any other feedback state
                // does nothing here.
                if (sharedSession.isRestaurantFeatureActive(RestaurantTableSession.RestaurantFeature.CLIENT_FEEDBACK_AFTER_PAYMENT)) {
                    RestaurantFeedbackProcess sharedProcess = RestaurantFeedbackProcess.getSharedProcess();
                    switch (sharedProcess.getState()) {
                        case NOT_SENT:
                            NavigationHelper.navigateToActivity(activity, RestaurantFeedbackRatingActivity.class);
                            break;
                        case SENT:
                            checkAskingForAppFeedback(activity);
                            break;
                    }
                } else {
                    checkAskingForAppFeedback(activity);
                }
            } else {
                mPayLayout.setVisibility(View.INVISIBLE);
                mCancelRequest.setVisibility(View.INVISIBLE);
                mCancelRequest.setTag(null);
            }
        });

        mPayLayout = v.findViewById(R.id.pay_layout);
        mCancelRequest = v.findViewById(R.id.cancelRequestButton);
        mPaidLayout = v.findViewById(R.id.paid_layout);
        mThanksForDining = v.findViewById(R.id.thanks_message);
        mPointsEarned = v.findViewById(R.id.points_earned);
        mViewCurrentBill = v.findViewById(R.id.orderAgainButton);

        final View mSplitBillButton = v.findViewById(R.id.splitBillButton);
        // Despite its name, this flag comes from the
        // DONT_PAY_BILL_WHEN_APPROVING_PAY_BILL_REQUESTS feature. When that feature is active the
        // split button is removed from the layout.
        final boolean isSplitBillFeatureDisabled = sharedSession.isRestaurantFeatureActive(RestaurantTableSession.RestaurantFeature.DONT_PAY_BILL_WHEN_APPROVING_PAY_BILL_REQUESTS);
        if (isSplitBillFeatureDisabled) {
            mSplitBillButton.setVisibility(View.GONE);
        } else {
            mSplitBillButton.setOnClickListener(view -> goToSplitBillActivity());
        }

        final View mPayWholeBillButton = v.findViewById(R.id.payWholeBillButton);
        mPayWholeBillButton.setOnClickListener(view -> goToPayActivity());

        // Removes any pending poll from a handler kept from an earlier view, so the replaced
        // handler cannot fire one more fetch.
        if (mWholeBillHandler != null) {
            mWholeBillHandler.removeMessages(0);
        }
        mWholeBillHandler = new WholeBillHandler(this);

        // Swaps in a fresh application-wide response handler after stopping the old one's pending
        // messages. It is not started until onResume.
        RequestResponseHandler.createNew();

        BillStatus.getInstance().setCurrentState(BillStatus.getInstance().getCurrentState());
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        isActive = true;

        // Runs the cancel once a location, possibly null, is known. A request id of -1 means no
        // server request exists, so the state goes straight to CANCELLED. Otherwise it becomes
        // CANCELLING, and the cancel task is sent only if the internet check passes.
        TwoParametersRunnable<AppCompatActivity, Location> runnable = (localActivity, localLocation) -> {
            if (BillStatus.getInstance().getRequestId() != -1) {
                BillStatus.getInstance().setCurrentState(BillStatusState.CANCELLING);
                AsyncServerRequest.checkInternetAccess(localActivity, canExecute -> {
                    if ((boolean) canExecute) {
                        new CancelRequestAsyncTask(localActivity, localLocation).execute();
                    }
                });
            } else {
                BillStatus.getInstance().setCurrentState(BillStatusState.CANCELLED);
            }
        };
        // Cancelling is allowed only while a request is SENDING, SENT, APPROVED, PROCESSING, or in
        // one of the two error states. In any other state the action does nothing.
        Runnable cancelBillRequestRunnable = () -> {
            final BillStatusState currentState = BillStatus.getInstance().getCurrentState();
            if (currentState == BillStatusState.SENDING || currentState == BillStatusState.SENT || currentState == BillStatusState.APPROVED || currentState == BillStatusState.PROCESSING || currentState == BillStatusState.ERROR_CHECKING || currentState == BillStatusState.ERROR_CANCELLING) {
                final RestaurantTableSession sharedSession = RestaurantTableSession.getSharedSession();
                // A location is requested only when the restaurant uses location confirmations.
                // Otherwise the cancel runs at once with a null location.
                boolean canGetLocation = sharedSession.isRestaurantFeatureActive(RestaurantTableSession.RestaurantFeature.USER_LOCATION_CONFIRMATIONS);
                if (canGetLocation) {
                    SessionLocationHelper.obtainCurrentLocation(runnable);
                } else {
                    runnable.run((AppCompatActivity) activity, null);
                }
            }
        };

        // This setting chooses how the cancel and view-bill buttons are triggered: a tap that
        // opens a two-option confirmation dialog, or a hold gesture. The listeners are set again
        // on every resume, so changing the setting takes effect on return.
        if (Setting.isSettingActive(activity, Setting.PersistenceKeys.USE_CONFIRMATION_DIALOGS)) {

            // A touch listener that returns false does not consume the event, so the click
            // listener below still fires. It also replaces any touch listener set on this view
            // before.
            mCancelRequest.setOnTouchListener((view, motionEvent) -> false);

            mCancelRequest.setOnClickListener(view -> {
                requestOperationDialog = DialogHelper.showTwoOptionsDialog(
                        activity,
                        optionsBuilder -> {
                            return optionsBuilder
                                    .setTitle(R.string.cancel_request_dialog_title)
                                    .setMessage(R.string.cancel_request_dialog_message)
                                    .setDialogType(DialogHelper.DialogType.NOTICE)
                                    .setFirstOption(new DialogHelper.DialogButtonOptionBuilder()
                                            .setTitle(R.string.cancel_request_dialog_button)
                                            .setButtonAction(cancelBillRequestRunnable)
                                            .build()
                                    )
                                    .setSecondOption(new DialogHelper.DialogButtonOptionBuilder()
                                            .setTitle(R.string.dismiss)
                                            .build()
                                    );
                        }
                );
            });

            mViewCurrentBill.setOnTouchListener((view, motionEvent) -> false);

            mViewCurrentBill.setOnClickListener(view -> {
                requestOperationDialog = DialogHelper.showTwoOptionsDialog(
                        activity,
                        optionsBuilder -> {
                            return optionsBuilder
                                    .setTitle(R.string.make_new_payment_dialog_title)
                                    .setMessage(R.string.make_new_payment_dialog_message)
                                    .setDialogType(DialogHelper.DialogType.NOTICE)
                                    .setFirstOption(new DialogHelper.DialogButtonOptionBuilder()
                                            .setTitle(R.string.make_new_payment_dialog_button)
                                            .setButtonAction(this::resetSession)
                                            .build()
                                    )
                                    .setSecondOption(new DialogHelper.DialogButtonOptionBuilder()
                                            .setTitle(R.string.dismiss)
                                            .build()
                                    );
                        }
                );
            });

        } else {

            // Clears the tap listener left from the dialog mode, so only the hold action can
            // trigger the cancel.
            mCancelRequest.setOnClickListener(null);
            DialogHelper.triggerHoldActionDialog(
                    activity,
                    R.string.hold_to_cancel_request_message,
                    mCancelRequest,
                    cancelBillRequestRunnable
            );

            mViewCurrentBill.setOnClickListener(null);

            DialogHelper.triggerHoldActionDialog(
                    activity,
                    R.string.hold_to_make_new_payment_message,
                    mViewCurrentBill,
                    this::resetSession
            );
        }

        // onPause removes pending messages but keeps the handlers, so each loop that still exists
        // is restarted here with an immediate poll.
        if (mWholeBillHandler != null) {
            mWholeBillHandler.sendEmptyMessage(0);
        }

        // Replaces the application-wide handler and sends it message 0 straight away, starting the
        // one-second response polling.
        RequestResponseHandler.createNew();
        RequestResponseHandler.startPersistedInstance();

        if (mBillDetailsHandler != null) {
            mBillDetailsHandler.sendEmptyMessage(0);
        }

        if (mHistoryBillHandler != null) {
            mHistoryBillHandler.sendEmptyMessage(0);
        }

        // Scrolls to the last row if the list is long enough to scroll.
        bringTableViewFooterInView();

        // A pay task prepared elsewhere is run at most once, when it has not yet been executed.
        // The user account is reloaded first, and if that fails the pending task is dropped
        // instead of executed.
        final PayBillAsyncTask instance = PayBillAsyncTask.getInstance();
        if (instance != null && !instance.wasExecuted()) {
            // The state is set to SENDING before the account reload, so the status view shows the
            // request as in progress while the reload runs.
            BillStatus.getInstance().setCurrentState(BillStatusState.SENDING);
            AsyncServerRequest.reloadUserAccount(activity, canExecute -> {
                if ((boolean) canExecute) {
                    instance.execute(activity);
                } else {
                    PayBillAsyncTask.clearInstance();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        isActive = false;

        // Closes any open dialogs and stops every polling loop while the fragment is paused. The
        // handler objects stay so onResume can restart them.
        dismissBillLoadingDialog();

        if (requestOperationDialog != null && requestOperationDialog.isShowing()) {
            requestOperationDialog.dismiss();
        }

        if (mWholeBillHandler != null) {
            mWholeBillHandler.removeMessages(0);
        }

        if (mBillDetailsHandler != null) {
            mBillDetailsHandler.removeMessages(0);
        }

        if (mHistoryBillHandler != null) {
            mHistoryBillHandler.removeMessages(0);
        }
    }

    @Override
    public void onDestroyView() {
        // Unlike onPause, this also nulls the handlers. After the view is recreated only the
        // whole-bill handler is rebuilt in onCreateView, and the paid-state handlers come back
        // only through showPaidViews.
        if (mStatusView != null) {
            mStatusView.destroy();
        }
        if (mWholeBillHandler != null) {
            mWholeBillHandler.removeMessages(0);
            mWholeBillHandler = null;
        }

        if (mBillDetailsHandler != null) {
            mBillDetailsHandler.removeMessages(0);
            mBillDetailsHandler = null;
        }

        if (mHistoryBillHandler != null) {
            mHistoryBillHandler.removeMessages(0);
            mHistoryBillHandler = null;
        }
        super.onDestroyView();
    }

    private void dismissBillLoadingDialog() {
        if (billLoadingDialog != null && billLoadingDialog.isShowing()) {
            billLoadingDialog.dismiss();
        }
    }

    /**
     * Shows the given message with a "see menu" action that opens the menu tab. allowRetry is
     * false for empty-bill messages and true for load errors. The cancel button's visibility is
     * then restored from its tag.
     */
    private void toggleContentVisibility(int messageId, boolean allowRetry) {
        dataLayout.toggleDataMessage(messageId, R.string.see_menu, view -> {
            final AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity != null) {
                NavigationHelper.navigateToMenuTab(activity);
            }
        }, allowRetry);

        configureCancelRequestButton();
    }

    /**
     * The no-argument toggle is used after each successful load. It is always followed by
     * restoring the cancel button from its tag.
     */
    private void toggleContentVisibility() {
        dataLayout.toggleDataMessage();

        configureCancelRequestButton();
    }

    /**
     * The scroll is posted so it runs after the list has been laid out. isAdded is checked because
     * the post may run after the fragment is detached.
     */
    private void bringTableViewFooterInView() {
        if (mRecyclerView.isRecyclerScrollable()) {
            mRecyclerView.post(() -> {
                if (isAdded()) {
                    final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        mRecyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                    }
                }
            });
        }
    }

    /**
     * The tag set by the status listener is the only flag read here: a non-null tag means the
     * button is visible, and null means it is invisible.
     */
    private void configureCancelRequestButton() {
        mCancelRequest.setVisibility(mCancelRequest.getTag() != null ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Moves from live-bill polling to the paid state. The whole-bill handler is stopped and
     * dropped, and a details handler is created and sent a message only if none exists, so a
     * repeated paid report does not start a second fetch.
     */
    private void showPaidViews() {
        mPaidLayout.setVisibility(View.VISIBLE);
        if (mWholeBillHandler != null) {
            mWholeBillHandler.removeMessages(0);
            mWholeBillHandler = null;
        }
        if (mBillDetailsHandler == null) {
            mBillDetailsHandler = new BillDetailsHandler(this);
            mBillDetailsHandler.sendEmptyMessage(0);
        }
    }

    /**
     * The reverse of showPaidViews. It clears the paid texts and rows, sets the adapter to mode 0,
     * stops and drops both paid-state handlers, and starts a fresh whole-bill handler with an
     * immediate poll.
     */
    private void showBillViews() {
        mPaidLayout.setVisibility(View.GONE);
        mThanksForDining.setText("");
        mPointsEarned.setText("");
        mBillAdapter.setMode(0);
        if (mLatestBillItems != null) {
            mLatestBillItems.clear();
        }
        mBillAdapter.clearList();
        if (mBillDetailsHandler != null) {
            mBillDetailsHandler.removeMessages(0);
            mBillDetailsHandler = null;
        }
        if (mHistoryBillHandler != null) {
            mHistoryBillHandler.removeMessages(0);
            mHistoryBillHandler = null;
        }
        if (mWholeBillHandler != null) {
            mWholeBillHandler.removeMessages(0);
        }
        mWholeBillHandler = new WholeBillHandler(this);
        mWholeBillHandler.sendEmptyMessage(0);
    }

    /**
     * History polling is stopped before the reset request, so it cannot repaint paid rows while
     * the server resets the bill.
     */
    private void resetSession() {
        if (mHistoryBillHandler != null) {
            mHistoryBillHandler.removeMessages(0);
            mHistoryBillHandler = null;
        }

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        billLoadingDialog = DialogHelper.showWaitingDialog(activity, R.string.resetting_table_bill);

        new ResetSessionBillPaidAsyncTask(new ApiResponseListener() {
            @Override
            public void onSuccess(Object object) {
                // The response can arrive after the fragment is detached. In that case the UI is
                // left alone.
                if (!isAdded()) return;

                dismissBillLoadingDialog();
                showBillViews();
            }

            @Override
            public void onError(Object object) {}
        }).execute();
    }

    private void checkAskingForAppFeedback(@NonNull final AppCompatActivity activity) {
        // Both the app review check and the initial app feedback check are offered each time this
        // runs.
        UserFeedbackHelper.checkAskingForAppReview(activity);
        UserFeedbackHelper.checkAskingForInitialAppFeedback(activity);
    }

    private void goToSplitBillActivity() {
        Segue.getSharedSegue().performSegue(() -> {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                NavigationHelper.navigateToActivity(activity, SplitBillActivity.class);
            }
        });
    }

    private void goToPayActivity() {
        Segue.getSharedSegue().performSegue(() -> {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                // Passes the adapter's current total as the amount to pay for the whole bill.
                PayActivity.show(activity, activity.findViewById(android.R.id.content), false, mBillAdapter.getTotalPrice(), null);
            }
        });
    }

    @Override
    public boolean isActive() {
        return isActive;
    }

    /**
     * A one-shot loader for the paid session's bill details that retries every 5 seconds on
     * failure. On success it fills the thank-you and loyalty texts, shows the paid layout, and
     * hands over to HistoryBillHandler.
     */
    private static class BillDetailsHandler extends WeakReferenceHandler<BillFragment> {

        BillDetailsHandler(BillFragment strongReference) {
            super(strongReference);
        }

        @Override
        public void handleMessage(Message msg, BillFragment weakReference) {
            final BillFragment billFragment = weakReference;
            final FragmentActivity activity = billFragment.getActivity();
            if (activity == null) {
                return;
            }

            // With no internet the request is skipped, and the same error UI and 5-second retry as
            // a server error are used.
            AsyncServerRequest.checkInternetAccess(activity, canExecute -> {
                if ((boolean) canExecute) {

                    new GetSessionBillDetailsAsyncTask(new ApiResponseListener() {
                        @Override
                        public void onSuccess(Object object) {
                            if (!billFragment.isAdded()) {
                                return;
                            }

                            // Cancels any retry that is still queued, because the details are now
                            // known.
                            removeMessages(0);

                            billFragment.mSessionBillDetails = (SessionBillDetails) object;

                            final Context appContext = billFragment.getActivity();
                            if (appContext != null) {
                                final String appName = appContext.getString(R.string.app_name);
                                // The thank-you string is formatted with the app name inserted.
                                billFragment.mThanksForDining.setText(String.format(appContext.getString(R.string.thanks_for_dining), appName));
                                final double pointsEarned = billFragment.mSessionBillDetails.getPointsEarned();
                                // Loyalty points are shown only for non-kiosk users with a
                                // positive amount. For example, 0 points or a kiosk user leave the
                                // text empty.
                                if (!User.getSharedUser().isKioskUser() && pointsEarned > 0) {
                                    billFragment.mPointsEarned.setText(FormattingHelper.getFormattedPluralizedAmountString(
                                            appContext,
                                            R.plurals.loyalty_points_earned,
                                            pointsEarned
                                    ));
                                } else {
                                    billFragment.mPointsEarned.setText("");
                                }
                            }

                            billFragment.toggleContentVisibility();

                            billFragment.mPaidLayout.setVisibility(View.VISIBLE);
                            billFragment.mViewCurrentBill.setVisibility(View.VISIBLE);

                            // History polling is started only once, because mHistoryBillHandler
                            // stays set until showBillViews or resetSession clears it.
                            if (billFragment.mHistoryBillHandler == null) {
                                billFragment.mHistoryBillHandler = new HistoryBillHandler(billFragment);
                                billFragment.mHistoryBillHandler.sendEmptyMessage(0);
                            }
                        }

                        @Override
                        public void onError(Object object) {
                            if (!billFragment.isAdded()) {
                                return;
                            }

                            billFragment.dismissBillLoadingDialog();

                            // NOT_SENT means no pay request exists, so a failed details call
                            // returns to the live table bill instead of retrying.
                            if (BillStatus.getInstance().getCurrentState() == BillStatusState.NOT_SENT) {
                                billFragment.showBillViews();
                            } else {
                                billFragment.toggleContentVisibility(R.string.error_could_not_obtain_bill_details, true);

                                billFragment.mPaidLayout.setVisibility(View.GONE);
                                billFragment.mViewCurrentBill.setVisibility(View.INVISIBLE);
                                // Hides the paid views and tries the details call again after 5
                                // seconds.
                                sendEmptyMessageDelayed(0, 5000L);
                            }
                        }
                    }).execute();

                } else {
                    billFragment.dismissBillLoadingDialog();
                    billFragment.toggleContentVisibility(R.string.error_could_not_obtain_bill_details, true);

                    billFragment.mPaidLayout.setVisibility(View.GONE);
                    billFragment.mViewCurrentBill.setVisibility(View.INVISIBLE);
                    sendEmptyMessageDelayed(0, 5000L);
                }
            });
        }
    }

    /**
     * Polls the paid bill's product list every 5 seconds, using the id from the session bill
     * details. It keeps polling after errors as well as after successes.
     */
    private static class HistoryBillHandler extends WeakReferenceHandler<BillFragment> {

        HistoryBillHandler(BillFragment strongReference) {
            super(strongReference);
        }

        @Override
        public void handleMessage(Message msg, BillFragment weakReference) {
            final BillFragment billFragment = weakReference;
            final FragmentActivity activity = billFragment.getActivity();
            if (activity == null) {
                return;
            }

            // BillDetailsHandler is still referenced only on the first run, so this block runs
            // once. It drops that reference, puts the adapter in mode 1, and clears the live-bill
            // rows before history rows arrive.
            if (billFragment.mBillDetailsHandler != null) {
                billFragment.mBillDetailsHandler = null;

                billFragment.mBillAdapter.setMode(1);
                if (billFragment.mLatestBillItems != null) {
                    billFragment.mLatestBillItems.clear();
                }
                billFragment.mBillAdapter.clearList();
            }

            new GetHistoryBillProductsAsyncTask(billFragment.mSessionBillDetails.getId(), new ApiResponseListener() {
                @Override
                public void onSuccess(Object object) {
                    if (!billFragment.isAdded()) {
                        return;
                    }

                    billFragment.dismissBillLoadingDialog();
                    billFragment.toggleContentVisibility();

                    billFragment.mPaidLayout.setVisibility(View.VISIBLE);
                    billFragment.mViewCurrentBill.setVisibility(View.VISIBLE);

                    billFragment.mLatestBillItems = (List) object;
                    // The view scrolls to the footer only when updateList returns true.
                    if (billFragment.mBillAdapter.updateList(billFragment.mLatestBillItems)) {
                        billFragment.bringTableViewFooterInView();
                    }
                    sendEmptyMessageDelayed(0, 5000L);
                }

                @Override
                public void onError(Object object) {
                    if (!billFragment.isAdded()) {
                        return;
                    }

                    billFragment.dismissBillLoadingDialog();

                    // The rest runs only when checkUserAuthentication returns true. The runnable
                    // it receives re-sends message 0 for an immediate retry.
                    if (AsyncServerRequest.checkUserAuthentication(activity, Constants.Api.GET_HISTORY_BILL_PRODUCTS, (String) object, () -> sendEmptyMessage(0))) {
                        // The empty-bill case is recognised by comparing the error text with the
                        // localized resource. It clears the rows and shows the message without a
                        // retry option.
                        if (object != null && object.equals(billFragment.getString(R.string.error_your_bill_empty))) {
                            if (billFragment.mLatestBillItems != null) {
                                billFragment.mLatestBillItems.clear();
                            }
                            billFragment.mBillAdapter.clearList();
                            billFragment.toggleContentVisibility(R.string.error_your_bill_empty, false);
                        } else {
                            billFragment.toggleContentVisibility(R.string.error_could_not_obtain_bill_products, true);
                        }
                        billFragment.mPaidLayout.setVisibility(View.GONE);
                        billFragment.mViewCurrentBill.setVisibility(View.INVISIBLE);
                        // Polling continues after either error, hiding the paid views until a
                        // later success shows them again.
                        sendEmptyMessageDelayed(0, 5000L);
                    }
                }
            }).execute();
        }
    }

    /**
     * Polls the live table bill. While the session is STARTED or PENDING_CONFIRMATION it fetches
     * every 5 seconds. In any other session state it sets the items to null and checks again every
     * second, so the preload dialog appears when the session becomes active.
     */
    private static class WholeBillHandler extends WeakReferenceHandler<BillFragment> {

        WholeBillHandler(BillFragment strongReference) {
            super(strongReference);
        }

        @Override
        public void handleMessage(Message msg, BillFragment weakReference) {
            final BillFragment billFragment = weakReference;

            switch (msg.what) {
                case 0:
                    final FragmentActivity activity = billFragment.getActivity();
                    if (activity == null) {
                        return;
                    }

                    final RestaurantTableSession.State currentSessionState = RestaurantTableSession.getSharedSession().getState();
                    if (currentSessionState == RestaurantTableSession.State.STARTED || currentSessionState == RestaurantTableSession.State.PENDING_CONFIRMATION) {
                        // Shows the waiting dialog only when the items are null. That happens on
                        // the first load, or on the first active tick after an inactive period
                        // reset them.
                        billFragment.performPreloadOperations(activity);

                        AsyncServerRequest.checkInternetAccess(activity, canExecute -> {
                            if ((boolean) canExecute) {
                                new GetTableBillAsyncTask(new ApiResponseListener() {
                                    @Override
                                    public void onSuccess(Object object) {
                                        if (!billFragment.isAdded()) {
                                            return;
                                        }

                                        billFragment.dismissBillLoadingDialog();
                                        billFragment.toggleContentVisibility();

                                        billFragment.mLatestBillItems = (List) object;
                                        if (billFragment.mBillAdapter.updateList(billFragment.mLatestBillItems)) {
                                            billFragment.bringTableViewFooterInView();
                                        }

                                        sendEmptyMessageDelayed(0, 5000L);
                                    }

                                    @Override
                                    public void onError(Object object) {
                                        billFragment.dismissBillLoadingDialog();

                                        final RestaurantTableSession.State currentSessionState = RestaurantTableSession.getSharedSession().getState();
                                        // If the fragment is detached or the session has stopped
                                        // being active, the next poll is scheduled without
                                        // touching the UI. That next tick then takes the
                                        // inactive-session branch.
                                        if (!billFragment.isAdded() || (currentSessionState != RestaurantTableSession.State.STARTED && currentSessionState != RestaurantTableSession.State.PENDING_CONFIRMATION)) {
                                            sendEmptyMessageDelayed(0, 5000L);
                                            return;
                                        }

                                        // When authentication handling returns false, no 5-second
                                        // poll is scheduled here. Polling continues only if the
                                        // given runnable re-sends message 0.
                                        if (!AsyncServerRequest.checkUserAuthentication(activity, Constants.Api.GET_RESTAURANT_TABLE_BILL, (String) object, () -> sendEmptyMessage(0))) {
                                            return;
                                        }

                                        // An empty table bill matches the localized empty-bill
                                        // text. It gets a new empty list and a message without a
                                        // retry option, and any other error offers a retry.
                                        if (object != null && object.equals(billFragment.getString(R.string.error_table_bill_empty))) {
                                            billFragment.mLatestBillItems = new ArrayList();
                                            billFragment.mBillAdapter.clearList();
                                            billFragment.toggleContentVisibility(R.string.error_table_bill_empty, false);
                                        } else {
                                            billFragment.toggleContentVisibility(R.string.error_can_not_get_table_products, true);
                                        }
                                        sendEmptyMessageDelayed(0, 5000L);

                                    }
                                }).execute(activity);
                            } else {
                                billFragment.dismissBillLoadingDialog();
                                // Without internet the rows are emptied and a retryable error is
                                // shown, then the next attempt is made in 5 seconds.
                                billFragment.mLatestBillItems = new ArrayList();
                                billFragment.mBillAdapter.clearList();
                                billFragment.toggleContentVisibility(R.string.error_can_not_get_table_products, true);
                                sendEmptyMessageDelayed(0, 5000L);
                            }
                        });
                    } else {
                        billFragment.dismissBillLoadingDialog();
                        // Example: the session is NOT_STARTED, so the items become null and this
                        // repeats every second. Once the session is STARTED, the next tick shows
                        // the preload dialog and begins the 5-second fetches.
                        billFragment.mLatestBillItems = null;
                        sendEmptyMessageDelayed(0, 1000L);
                    }
                    break;
            }
        }
    }

    /**
     * The handler runs on the main looper and is stored on the application object, so its polling
     * can continue after this fragment's view is gone. Only the instance currently stored there
     * acts on its messages.
     */
    public static class RequestResponseHandler extends Handler {

        /**
         * The constructor is private, so instances come only from createNew, which also registers
         * them on the application.
         */
        private RequestResponseHandler() {
            super(Looper.getMainLooper());
        }

        /**
         * The old instance's pending messages are removed before the new one replaces it, so two
         * instances never keep polling together.
         */
        public static void createNew() {
            stopPersistedInstance();
            ((BuzzeyApplication) BuzzeyApplication.getAppContext()).setPayBillRequestResponseHandler(new RequestResponseHandler());
        }

        public static RequestResponseHandler getPersistedInstance() {
            return ((BuzzeyApplication) BuzzeyApplication.getAppContext()).getPayBillRequestResponseHandler();
        }

        public static void startPersistedInstance() {
            final Handler instance = getPersistedInstance();
            if (instance != null) {
                instance.sendEmptyMessage(0);
            }
        }

        public static void stopPersistedInstance() {
            final Handler instance = getPersistedInstance();
            if (instance != null) {
                instance.removeMessages(0);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            final BuzzeyApplication application = (BuzzeyApplication) BuzzeyApplication.getAppContext();

            final RestaurantTableSession sharedSession = RestaurantTableSession.getSharedSession();
            final RestaurantTableSession.State currentState = sharedSession.getState();
            // Polling continues only for the stored instance, and only when the session is neither
            // CLOSED nor NOT_STARTED. A STARTED or PENDING_CONFIRMATION session also needs an
            // unexpired timeout or a kiosk user. Example: a STARTED session whose timeout has
            // expired, for a non-kiosk user, is not rescheduled, so polling stops.
            if (this.equals(application.getPayBillRequestResponseHandler()) && currentState != RestaurantTableSession.State.CLOSED && currentState != RestaurantTableSession.State.NOT_STARTED && ((currentState != RestaurantTableSession.State.STARTED && currentState != RestaurantTableSession.State.PENDING_CONFIRMATION) || !sharedSession.isSessionTimeoutExpired() || User.getSharedUser().isKioskUser())) {
                // A request id of -1 means no pay request has been created yet. The handler waits
                // and checks again in one second.
                if (BillStatus.getInstance().getRequestId() == -1) {
                    DebugLog.print("pay_bill", "Bill is not created, canceling request");
                    sendEmptyMessageDelayed(0, 1000L);
                } else {
                    // Each successful response schedules the next check one second later. An error
                    // schedules nothing, so polling resumes only when startPersistedInstance is
                    // called again.
                    new GetRequestResponseAsyncTask(new ApiResponseListener() {
                        @Override
                        public void onSuccess(Object object) {
                            sendEmptyMessageDelayed(0, 1000L);
                        }

                        @Override
                        public void onError(Object object) {}
                    }).execute();
                }
            }
        }
    }
}
