/*
 * Drives the restaurant table session lifecycle for a SessionBaseActivity by reading the shared
 * RestaurantTableSession state and reacting to it in performActionsForRestaurantTableSessionState.
 * The event methods near the end each try a state transition on the shared session, log it if the
 * transition is invalid, and then call the dispatcher again, so control loops between the state
 * machine and the dispatcher until a state needs no further step. Server callbacks, alerts and the
 * confirmation timer all feed back into those event methods. One dialog field and one timer field
 * hold this delegate's only per-instance state; everything else lives in shared singletons and the
 * application object.
 */
package ro.ixsalia.buzzey.screens.session.activity;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;

import ro.ixsalia.buzzey.BuzzeyApplication;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.PersistentTimer;
import ro.ixsalia.buzzey.components.TermsAndPoliciesFragment;
import ro.ixsalia.buzzey.components.interfaces.FiniteState;
import ro.ixsalia.buzzey.helpers.AppShortcutsHelper;
import ro.ixsalia.buzzey.helpers.CrashlyticsHelper;
import ro.ixsalia.buzzey.helpers.FragmentHelper;
import ro.ixsalia.buzzey.helpers.GlideHelper;
import ro.ixsalia.buzzey.helpers.NavigationHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.helpers.location_helper.SessionLocationHelper;
import ro.ixsalia.buzzey.helpers.notifications_helper.NotificationsHelper;
import ro.ixsalia.buzzey.helpers.server_operation_helpers.ClientSessionsAPIHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.model.session_requests.CallWaiterRequest;
import ro.ixsalia.buzzey.model.user.User;
import ro.ixsalia.buzzey.screens.session.component.AppUpgradeAlert;
import ro.ixsalia.buzzey.screens.session.component.RestaurantDetailsAlert;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.fragment.BillFragment;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.BillStatus;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.BillStatusState;
import ro.ixsalia.buzzey.screens.session.restaurant.bill.model.RestaurantFeedbackProcess;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.CallWaiterCustomViewGroup;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.IRequestStateView;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.PeriodicalServerReader;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.SeenTimer;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.LastRestaurantTableOrder;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.RestaurantTableOrder;
import ro.ixsalia.buzzey.screens.table_marker_scanner.component.TableMarkerScanner;

/**
 * The delegate is tied to one activity, but some callbacks get their activity passed back to them
 * and act through that activity's own delegate rather than this instance.
 */
class SessionBaseActivity_SessionManagementDelegate {

    // View(s)
    private AppCompatDialog sessionManagementDialog;
    /**
     * Holds at most one live timer, because startConfirmationCheck stops the previous one before
     * replacing it; for kiosk users no new timer is created, so this keeps the old stopped
     * instance or stays null.
     */
    private PersistentTimer confirmationCheckTimer;

    /**
     * Static so it can run without a delegate instance. It tears down application-wide call-waiter
     * polling, the seen timer and the pending notification, resets the shared call-waiter request
     * and bill status, and clears the image cache.
     */
    static void resetRestaurantData(final AppCompatActivity activity) {
        BuzzeyApplication application = (BuzzeyApplication) activity.getApplication();
        application.setShouldShowCallWaiterTabBadge(false);
        PeriodicalServerReader periodicalServerReader = application.getPeriodicalServerReader();
        if (periodicalServerReader != null) {
            periodicalServerReader.setShouldRun(false);
            application.setPeriodicalServerReader(null);
        }
        application.setSendCallWaiterAsyncTask(null);
        SeenTimer seenTimer = application.getSeenTimer();
        if (seenTimer != null) {
            seenTimer.forceStop();
            application.setSeenTimer(null);
        }
        // The notification id is read here, before the posted reset below runs, so it still
        // belongs to the request being discarded.
        NotificationsHelper.cancelNotification(activity, CallWaiterRequest.getSharedRequest().getId());
        // Posted to the main looper, so the shared request and bill status are reset on the main
        // thread after the current message finishes, not inline.
        new Handler(Looper.getMainLooper()).post(() -> {
            CallWaiterRequest.resetSharedRequest();
            // A request id of -1 is the "no bill request" marker that the STARTED branch tests
            // before resuming the bill response handler.
            BillStatus.getInstance().setRequestId(-1);
            BillStatus.getInstance().setCurrentState(BillStatusState.NOT_SENT);
        });
        GlideHelper.clearCache(activity);
    }

    /**
     * Every transition lands here, and the current shared session state picks the single branch to
     * run. Several branches end by calling an event method that changes state and comes back here.
     */
    void performActionsForRestaurantTableSessionState(final SessionBaseActivity activity) {
        // An inactive activity only stops its timer and hides its dialog; no state action is taken
        // for it.
        if (!activity.isActive()) {
            if (confirmationCheckTimer != null) {
                confirmationCheckTimer.stop();
            }
            dismissSessionManagementDialog();
            return;
        }
        RestaurantTableSession restaurantTableSession = RestaurantTableSession.getSharedSession();
        RestaurantTableSession.State sessionState = restaurantTableSession.getState();
        DebugLog.print("----- SESSION STATE " + sessionState);
        switch (sessionState) {
            case STARTING:
                restaurantTableSessionStarting(activity);
                break;
            case STARTED:
                CrashlyticsHelper.assignCurrentRestaurant();
                dismissSessionManagementDialog();
                activity.updateUserInterface();
                // Starts the periodic check with 300000, compared with the 1000 that
                // checkPendingConfirmation passes while a confirmation is outstanding.
                startConfirmationCheck(activity, 300000);
                CallWaiterRequest.State state = CallWaiterRequest.getSharedRequest().getState();
                // Polling only restarts when a call-waiter request is outstanding or a previous
                // check or cancel failed. Any existing reader is stopped and dropped first so two
                // readers never run at once.
                if (state == CallWaiterRequest.State.SENT ||
                        state == CallWaiterRequest.State.ERROR_CHECKING ||
                        state == CallWaiterRequest.State.ERROR_CANCELLING) {
                    BuzzeyApplication application = (BuzzeyApplication) activity.getApplication();
                    PeriodicalServerReader periodicalServerReader = application.getPeriodicalServerReader();
                    if (periodicalServerReader != null) {
                        periodicalServerReader.setShouldRun(false);
                        application.setPeriodicalServerReader(null);
                    }
                    IRequestStateView requestStateView = null;
                    // The reader gets a view only when the tab content holds no fragment and its
                    // first child is a CallWaiterCustomViewGroup; otherwise it is started with
                    // null.
                    if (FragmentHelper.getCurrentFragment(activity, R.id.tabContent) == null) {
                        ViewGroup tabContent = activity.findViewById(R.id.tabContent);
                        if (tabContent != null) {
                            View view = tabContent.getChildAt(0);
                            if (view instanceof CallWaiterCustomViewGroup) {
                                requestStateView = (IRequestStateView) view;
                            }
                        }
                    }
                    PeriodicalServerReader.createAndStart(application, requestStateView);
                }
                if (BillStatus.getInstance().getRequestId() != -1) {
                    BillFragment.RequestResponseHandler.createNew();
                    BillFragment.RequestResponseHandler.startPersistedInstance();
                }
                if (restaurantTableSession.isRestaurantFeatureActive(RestaurantTableSession.RestaurantFeature.NOTIFY_ORDER_PREPARATION)) {
                    activity.lastRestaurantTableOrderManagementDelegate.scheduleCheckLastRestaurantTableOrderPreparation(activity);
                }
                if (restaurantTableSession.isRestaurantFeatureActive(RestaurantTableSession.RestaurantFeature.USER_LOCATION_CONFIRMATIONS)) {
                    // The callback re-enters through the delegate of the activity it receives.
                    // checkPendingConfirmation acts only in PENDING_CONFIRMATION, so in this
                    // STARTED branch it does nothing unless the state changed during validation.
                    SessionLocationHelper.validateCurrentLocation(baseActivity -> {
                        SessionBaseActivity sessionBaseActivity = (SessionBaseActivity) baseActivity;
                        sessionBaseActivity.sessionManagementDelegate.checkPendingConfirmation(sessionBaseActivity);
                    });
                }
                AppShortcutsHelper.AddSessionShortcuts(activity);
                break;
            case PENDING_CONFIRMATION:
                if (restaurantTableSession.isRestaurantFeatureActive(RestaurantTableSession.RestaurantFeature.USER_LOCATION_CONFIRMATIONS)) {
                    // When location confirmations are enabled, the check waits on location
                    // validation; otherwise it runs at once on this activity.
                    SessionLocationHelper.validateCurrentLocation((baseActivity) -> {
                        SessionBaseActivity sessionBaseActivity = (SessionBaseActivity) baseActivity;
                        sessionBaseActivity.sessionManagementDelegate.checkPendingConfirmation(sessionBaseActivity);
                    });
                } else {
                    checkPendingConfirmation(activity);
                }
                break;
            // A confirmed session is restarted with its own stored restaurant and table data. That
            // calls the started transition, and on dispatch the STARTED branch restarts the long
            // confirmation timer.
            case CONFIRMED:
                startedRestaurantTableSession(activity, restaurantTableSession.getRestaurantName(),
                        restaurantTableSession.getRestaurantLoyaltyPointsPercentage(),
                        restaurantTableSession.getRestaurantCurrency().getCurrencyCode(),
                        restaurantTableSession.getRestaurantFeatures(),
                        restaurantTableSession.getTableName(),
                        restaurantTableSession.getTableType());
                break;
            case NOT_STARTED:
                CrashlyticsHelper.assignCurrentRestaurant();
                // The session only starts after the current terms version is confirmed; the
                // callback casts the activity it receives and begins the STARTING transition.
                TermsAndPoliciesFragment.enforceCurrentVersionConfirmation(activity, R.id.container, (confirmedActivity) -> startRestaurantTableSession((SessionBaseActivity)confirmedActivity));
                break;
            case ERROR:
                reportSessionError(activity, restaurantTableSession.getErrorMessage());
                break;
            case CLOSING:
                restaurantTableSessionClosing(activity);
                break;
            // Runs the full teardown: shared data reset, dialogs and alert hidden, timer stopped,
            // feedback cancelled, orders cleared, shortcuts removed, then the session area is
            // popped.
            case CLOSED:
                CrashlyticsHelper.assignCurrentRestaurant();
                resetRestaurantData(activity);
                dismissSessionManagementDialog();
                TableMarkerScanner.hideConfirmationAlertForRestaurantTableSession(activity);
                if (confirmationCheckTimer != null) {
                    confirmationCheckTimer.stop();
                }
                // Cancellation is attempted only when the feedback process allows it, yet the
                // invalid-transition exception is still caught because the call declares it.
                if (RestaurantFeedbackProcess.getSharedProcess().getState().canTransitionToState(RestaurantFeedbackProcess.State.CANCELLED)) {
                    try {
                        RestaurantFeedbackProcess.getSharedProcess().processCancelled();
                    } catch (FiniteState.InvalidStateTransitionException exception) {
                        DebugLog.error("INVALID TRANSITION " + exception);
                    }
                }
                try {
                    RestaurantTableOrder.getSharedRestaurantTableOrder().clear();
                    LastRestaurantTableOrder.getSharedLastRestaurantTableOrder().clear();
                } catch (FiniteState.InvalidStateTransitionException exception) {
                    DebugLog.error("INVALID TRANSITION " + exception);
                }
                AppShortcutsHelper.RemoveSessionShortcuts(activity);
                NavigationHelper.popSessionArea(activity);
                break;
            default:
                break;
        }
    }

    // Current Table Session Actions
    private void restaurantTableSessionStarting(final SessionBaseActivity activity) {
        dismissSessionManagementDialog();
        // The waiting dialog replaces any earlier one and stays up until a later branch dismisses
        // or replaces it.
        sessionManagementDialog = DialogHelper.showWaitingDialog(activity, R.string.opening_session);

        RestaurantTableSession restaurantTableSession = RestaurantTableSession.getSharedSession();
        ClientSessionsAPIHelper.startClientSession(
                activity,
                restaurantTableSession.getRestaurantId(),
                restaurantTableSession.getTableId(),
                (restaurantName, restaurantLoyaltyPointsPercentage, restaurantCurrency,
                 restaurantFeatures, tableName, tableType, requiredAppVersion, errorMessage) -> {
                    // A server error moves the session to ERROR, and the dispatcher then shows the
                    // retryable error dialog.
                    if (errorMessage != null) {
                        reportErrorForRestaurantTableSession(activity, errorMessage);
                    } else {
                        // When an upgrade alert is shown, only the waiting dialog is dismissed and
                        // the session stays in STARTING. The alert's action closes the session
                        // through the delegate of the activity passed back.
                        if (AppUpgradeAlert.showIfRequired(requiredAppVersion, (baseActivity) -> {
                            SessionBaseActivity sessionBaseActivity = (SessionBaseActivity) baseActivity;
                            sessionBaseActivity.sessionManagementDelegate.closeRestaurantTableSession(sessionBaseActivity);
                        })) {
                            dismissSessionManagementDialog();
                        } else {
                            User sharedUser = User.getSharedUser();
                            if (sharedUser.isKioskUser()) {
                                // Kiosk users never get location confirmations; the feature is
                                // removed before the array copy below, so the copy excludes it as
                                // well.
                                restaurantFeatures.remove(RestaurantTableSession.RestaurantFeature.USER_LOCATION_CONFIRMATIONS.getServerName());
                            }
                            // The array snapshot is taken once and reused by both start paths,
                            // including the deferred alert callback.
                            String[] restaurantFeaturesArray = restaurantFeatures.toArray(new String[0]);

                            // A restaurant id above 0 from app-link navigation means the session
                            // came from a link. That is refused unless the restaurant allows it,
                            // and the error dialog's button closes the session.
                            if (NavigationHelper.handleAppLinkNavigation(activity).getRestaurantId() > 0 &&
                                    !restaurantFeatures.contains(RestaurantTableSession.RestaurantFeature.ALLOW_OPENING_SESSIONS_FROM_LINKS.getServerName())) {
                                dismissSessionManagementDialog();
                                sessionManagementDialog = DialogHelper.showErrorMessageDialog(
                                        activity,
                                        (builder) -> builder.setMessage(R.string.opening_session_from_app_links_forbidden)
                                                .setDialogButtonAction(() -> closeRestaurantTableSession(activity))
                                );
                            } else {
                                if (restaurantFeatures.contains(
                                        RestaurantTableSession.RestaurantFeature.RESTAURANT_DETAILS_ALERT.getServerName())) {
                                    boolean cardPaymentsActive = restaurantFeatures.contains(
                                            RestaurantTableSession.RestaurantFeature.CARD_PAYMENTS.getServerName());
                                    // With the details alert enabled, the session is only marked
                                    // started when the alert's callback fires, and it runs on the
                                    // delegate of the activity handed to that callback.
                                    RestaurantDetailsAlert.show(restaurantName,
                                            restaurantLoyaltyPointsPercentage,
                                            cardPaymentsActive,
                                            baseActivity -> {
                                                SessionBaseActivity sessionBaseActivity = (SessionBaseActivity) baseActivity;
                                                sessionBaseActivity.sessionManagementDelegate.startedRestaurantTableSession(sessionBaseActivity,
                                                        restaurantName,
                                                        restaurantLoyaltyPointsPercentage,
                                                        restaurantCurrency,
                                                        restaurantFeaturesArray,
                                                        tableName,
                                                        tableType);
                                            });
                                } else {
                                    startedRestaurantTableSession(activity,
                                            restaurantName,
                                            restaurantLoyaltyPointsPercentage,
                                            restaurantCurrency,
                                            restaurantFeaturesArray,
                                            tableName,
                                            tableType);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Retry restarts from the STARTING transition and cancel goes through closing, so the error
     * dialog leaves the session either way.
     */
    private void reportSessionError(final SessionBaseActivity activity, final String errorMessage) {
        DebugLog.error("-- Error: " + errorMessage);
        dismissSessionManagementDialog();
        sessionManagementDialog = DialogHelper.showRetryableErrorMessageDialog(activity, (builder) -> builder
                .setTitle(R.string.opening_session_error_title)
                .setMessage(errorMessage)
                .setOnRetry(() -> startRestaurantTableSession(activity))
                .setOnCancel(() -> closeRestaurantTableSession(activity)));
    }

    /**
     * Each call replaces the previous timer, so the interval passed last wins. Kiosk users get no
     * timer at all after the old one is stopped.
     */
    private void startConfirmationCheck(final SessionBaseActivity activity, final long interval) {
        if (confirmationCheckTimer != null) {
            confirmationCheckTimer.stop();
        }
        User sharedUser = User.getSharedUser();
        if (!sharedUser.isKioskUser()) {
            confirmationCheckTimer = PersistentTimer.getTimerThatFiresThenRuns(() -> {
                RestaurantTableSession restaurantTableSession = RestaurantTableSession.getSharedSession();
                RestaurantTableSession.State sessionState = restaurantTableSession.getState();
                DebugLog.print("Check Session: " +
                        restaurantTableSession.getLastInteractionDateTime() + " " +
                        Seconds.secondsBetween(restaurantTableSession.getLastInteractionDateTime(), LocalDateTime.now()).getSeconds());
                // Closes when the session timeout has expired, or when a pending confirmation has
                // also passed its confirmation-closed timeout.
                if (restaurantTableSession.isSessionTimeoutExpired() ||
                        (sessionState == RestaurantTableSession.State.PENDING_CONFIRMATION &&
                                restaurantTableSession.isConfirmationClosedTimeoutExpired())) {
                    closeRestaurantTableSession(activity);
                } else if (restaurantTableSession.isConfirmationTimeoutExpired()) {
                    // Backdates the last interaction by 3600 seconds (one hour) before asking for
                    // confirmation; the next tick then evaluates the timeout checks against that
                    // backdated time.
                    restaurantTableSession.setLastInteractionDateTime(LocalDateTime.now().minusSeconds(3600));
                    shouldConfirmRestaurantTableSession(activity);
                } else if (sessionState == RestaurantTableSession.State.CONFIRMED) {
                    performActionsForRestaurantTableSessionState(activity);
                }
            }, "CONFIRMATION_CHECK_TIMER", interval);
        }
    }

    /**
     * Acts only in PENDING_CONFIRMATION. It refreshes the UI, switches the timer to the short
     * interval and checks whether the table marker is in range.
     */
    private void checkPendingConfirmation(final SessionBaseActivity activity) {
        RestaurantTableSession restaurantTableSession = RestaurantTableSession.getSharedSession();
        RestaurantTableSession.State sessionState = restaurantTableSession.getState();
        if (sessionState == RestaurantTableSession.State.PENDING_CONFIRMATION) {
            activity.updateUserInterface();
            startConfirmationCheck(activity, 1000);
            TableMarkerScanner.checkIfMarkerInRange(activity,
                    restaurantTableSession.getRestaurantId(),
                    restaurantTableSession.getTableId(),
                    null,
                    null,
                    isInRange -> {
                        if (isInRange) {
                            // Confirming does not dispatch by itself; the next confirmation-timer
                            // tick sees CONFIRMED and calls the dispatcher.
                            confirmRestaurantTableSession();
                        } else {
                            // Out of range, the confirmation alert is shown, and its action closes
                            // the session.
                            TableMarkerScanner.showConfirmationAlertForRestaurantTableSession(activity, () -> closeRestaurantTableSession(activity));
                        }
                    });
        }
    }

    /**
     * The close result is ignored: once the server call reports back, the session always moves to
     * CLOSED and the dispatcher tears it down.
     */
    private void restaurantTableSessionClosing(final SessionBaseActivity activity) {
        dismissSessionManagementDialog();
        sessionManagementDialog = DialogHelper.showWaitingDialog(activity, R.string.closing_session);
        ClientSessionsAPIHelper.closeClientSession(
                activity,
                result -> closedRestaurantTableSession(activity)
        );
    }

    // Helper(s)
    private void dismissSessionManagementDialog() {
        // The field is not cleared after dismissal, so later calls check isShowing to avoid
        // dismissing a dialog twice.
        if (sessionManagementDialog != null && sessionManagementDialog.isShowing()) {
            sessionManagementDialog.dismiss();
        }
    }

    // Events
    private void startRestaurantTableSession(final SessionBaseActivity activity) {
        // Each event method below follows the same pattern: try the transition, log an invalid
        // one, then dispatch on whatever state the session is now in.
        try {
            RestaurantTableSession.getSharedSession().sessionStarting();
        } catch (FiniteState.InvalidStateTransitionException exception) {
            DebugLog.error("INVALID TRANSITION " + exception);
        }
        // Dispatch runs even if the transition failed, so the branch for the unchanged state runs
        // again.
        performActionsForRestaurantTableSessionState(activity);
    }

    private void reportErrorForRestaurantTableSession(final SessionBaseActivity activity, final String errorMessage) {
        try {
            RestaurantTableSession.getSharedSession().sessionError(errorMessage);
        } catch (FiniteState.InvalidStateTransitionException exception) {
            DebugLog.error("INVALID TRANSITION " + exception);
        }
        performActionsForRestaurantTableSessionState(activity);
    }

    private void startedRestaurantTableSession(final SessionBaseActivity activity,
                                               final String restaurantName,
                                               final int restaurantLoyaltyPointsPercentage,
                                               final String restaurantCurrencyCode,
                                               final String[] restaurantFeatures,
                                               final String tableName,
                                               final RestaurantTableSession.TableType tableType) {
        try {
            RestaurantTableSession.getSharedSession().sessionStartedWithRestaurantName(restaurantName,
                    restaurantLoyaltyPointsPercentage,
                    restaurantCurrencyCode,
                    restaurantFeatures,
                    tableName,
                    tableType);
        } catch (FiniteState.InvalidStateTransitionException exception) {
            DebugLog.error("INVALID TRANSITION " + exception);
        }
        performActionsForRestaurantTableSessionState(activity);
    }

    private void shouldConfirmRestaurantTableSession(final SessionBaseActivity activity) {
        try {
            RestaurantTableSession.getSharedSession().sessionPendingConfirmation();
        } catch (FiniteState.InvalidStateTransitionException exception) {
            DebugLog.error("INVALID TRANSITION " + exception);
        }
        performActionsForRestaurantTableSessionState(activity);
    }

    /**
     * Unlike the other events, this one does not dispatch; the confirmation timer picks up the new
     * state on its next tick.
     */
    private void confirmRestaurantTableSession() {
        try {
            RestaurantTableSession.getSharedSession().sessionConfirmed();
        } catch (FiniteState.InvalidStateTransitionException exception) {
            DebugLog.error("INVALID TRANSITION " + exception);
        }
    }

    /**
     * Package-private because callbacks from other components reach it through an activity's
     * sessionManagementDelegate field.
     */
    void closeRestaurantTableSession(final SessionBaseActivity activity) {
        try {
            RestaurantTableSession.getSharedSession().sessionClosing();
        } catch (FiniteState.InvalidStateTransitionException exception) {
            DebugLog.error("INVALID TRANSITION " + exception);
        }
        performActionsForRestaurantTableSessionState(activity);
    }

    private void closedRestaurantTableSession(final SessionBaseActivity activity) {
        try {
            RestaurantTableSession.getSharedSession().sessionClosed();
        } catch (FiniteState.InvalidStateTransitionException exception) {
            DebugLog.error("INVALID TRANSITION " + exception);
        }
        performActionsForRestaurantTableSessionState(activity);
    }
}
