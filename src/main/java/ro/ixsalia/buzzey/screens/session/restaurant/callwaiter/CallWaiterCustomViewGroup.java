/*
 * Renders the state of the shared call-waiter request inside a tab and keeps the helpers around it
 * in step. displayCurrentRequestState reads the state from CallWaiterRequest and picks one of ten
 * per-state handlers. When the state has changed, it cleans up the previous handler, re-inflates
 * the layout, and lets the new handler add its view and start its status animation. The same call
 * drives objects held by the application: in SENT it starts a PeriodicalServerReader and in SEEN
 * it creates or rebinds a SeenTimer. Either way, each display call points them back at this view.
 * A static reasons dialog lets the user start a request with a chosen reason type.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import java.util.List;

import ro.ixsalia.buzzey.BuzzeyApplication;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.helpers.CollectionsHelper;
import ro.ixsalia.buzzey.helpers.UserFeedbackHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.helpers.notifications_helper.NotificationsHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.model.session_requests.CallWaiterRequest;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler.IRequestStateChangeHandler;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler.RequestState0NotSentHandler;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler.RequestState1SendingHandler;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler.RequestState2ErrorSendingHandler;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler.RequestState3SentHandler;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler.RequestState4ErrorCheckingHandler;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler.RequestState5SeenHandler;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler.RequestState6ElapsedHandler;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler.RequestState7CancellingHandler;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler.RequestState8ErrorCancellingHandler;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler.RequestState9CancelledHandler;
import ro.ixsalia.buzzey.screens.side_menu.settings.model.Setting;
import ro.ixsalia.buzzey.views.CircleProgressBlockView;
import ro.ixsalia.buzzey.views.LongPressButtonAnimatedView;
import ro.ixsalia.buzzey.views.PulseView;

public class CallWaiterCustomViewGroup extends FrameLayout implements IRequestStateView {
    /**
     * Static so dismissCallWaiterRequestReasonsDialog can close it without an instance. It holds
     * only the most recently shown dialog, replaced on every click of the reasons button.
     */
    private static AppCompatDialog callWaiterRequestReasonsDialog = null;
    /**
     * Each entry pairs the request type number sent to the server with the string shown on its
     * dialog button. The dialog lists the buttons in this array's order.
     */
    private final CallWaiterReason[] callWaiterRequestReasons = new CallWaiterReason[] {
            new CallWaiterReason(9, R.string.call_waiter_reason_clean_table),
            new CallWaiterReason(10, R.string.call_waiter_reason_bring_napkins),
            new CallWaiterReason(11, R.string.call_waiter_reason_another_round)
    };

    private Context context;
    private LayoutInflater layoutInflater;
    private TextView tvStatusMessage;
    private ImageView ivStatus;

    private RequestState0NotSentHandler status0NotSentHandler;
    private RequestState1SendingHandler status1SendingHandler;
    private RequestState2ErrorSendingHandler status2ErrorSendingHandler;
    private RequestState3SentHandler status3SentHandler;
    private RequestState4ErrorCheckingHandler status4ErrorCheckingHandler;
    private RequestState5SeenHandler status5SeenHandler;
    private RequestState6ElapsedHandler status6ElapsedHandler;
    private RequestState7CancellingHandler status7CancellingHandler;
    private RequestState8ErrorCancellingHandler status8ErrorCancellingHandler;
    private RequestState9CancelledHandler status9CancelledHandler;

    /**
     * Null until initCustom's first displayCurrentRequestState call picks a handler, so the reset
     * block there is skipped on first display.
     */
    private IRequestStateChangeHandler currentRequestStateChangeHandler;

    public CallWaiterCustomViewGroup(Context context) {
        super(context);
        initCustom(context);
    }

    /**
     * Works whether no dialog exists or it is already hidden. The reference is cleared in every
     * case, so a stale dialog is never dismissed twice.
     */
    public static void dismissCallWaiterRequestReasonsDialog() {
        if (callWaiterRequestReasonsDialog != null && callWaiterRequestReasonsDialog.isShowing()) {
            callWaiterRequestReasonsDialog.dismiss();
        }
        callWaiterRequestReasonsDialog = null;
    }

    @Override
    public void displayCurrentRequestState() {
        CallWaiterRequest sharedRequest = CallWaiterRequest.getSharedRequest();
        CallWaiterRequest.State state = sharedRequest.getState();
        BuzzeyApplication application = (BuzzeyApplication) context.getApplicationContext();

        // The state shown differs from the one stored in the status message tag
        boolean dataReload = tvStatusMessage != null && !state.equals(tvStatusMessage.getTag());
        // Storing the state in the tag means a later call with the same state skips every
        // dataReload step. Handler views, pulses, dialog dismissal and reminders therefore happen
        // once per state change, while text and image are still refreshed.
        if (dataReload) {
            tvStatusMessage.setTag(state);
        }

        // Every display call rebinds an existing reader to this view, so a reader started from an
        // earlier view instance reports to the current one.
        PeriodicalServerReader periodicalServerReader = application.getPeriodicalServerReader();
        if (periodicalServerReader != null) {
            periodicalServerReader.setRequestStateView(this);
        }

        if (dataReload) {
            // A state change dismisses any open reasons dialog, because its options only make
            // sense while the request can move to SENDING.
            dismissCallWaiterRequestReasonsDialog();
        }

        // Skipped on first display: no handler has been chosen yet and the freshly inflated layout
        // needs no reset.
        if (dataReload && currentRequestStateChangeHandler != null) {
            currentRequestStateChangeHandler.cleanUp();
            ivStatus.clearAnimation();

            // Polling continues only while the request still waits on a server check (SENT,
            // ERROR_CHECKING, ERROR_CANCELLING). Any other new state stops the reader and detaches
            // it from the application, so a later SENT starts a fresh one.
            if (state != CallWaiterRequest.State.SENT
                    && state != CallWaiterRequest.State.ERROR_CHECKING
                    && state != CallWaiterRequest.State.ERROR_CANCELLING) {
                PeriodicalServerReader currentReader = application.getPeriodicalServerReader();
                if (currentReader != null) {
                    currentReader.setShouldRun(false);
                    application.setPeriodicalServerReader(null);
                }
            }

            // Only runs while ivStatus is attached. Removing all children drops views added by the
            // previous handler and any pulse. The fields are then pointed at the new widgets, and
            // the tag is set again because the old text view is discarded.
            if (ivStatus.getParent() instanceof ViewGroup) {
                removeAllViews();
                View inflatedLayout = layoutInflater.inflate(R.layout.call_waiter_view_tab_content, this, true);
                tvStatusMessage = inflatedLayout.findViewById(R.id.tvStatusMessage);
                tvStatusMessage.setTag(state);
                ivStatus = inflatedLayout.findViewById(R.id.ivStatus);
            }
        }

        int messageId = state.getMessage();
        // The SEEN message is a plurals resource, so its text is not set here. In SEEN the
        // SeenTimer is handed tvStatusMessage instead.
        if (messageId != R.plurals.call_waiter_status_seen) {
            tvStatusMessage.setText(messageId);
        }
        ivStatus.setImageResource(state.getDrawableId());

        // Looked up after a possible re-inflation, so handler views and pulses go into the current
        // layout rather than a removed one.
        FrameLayout contentCallWaiter = findViewById(R.id.contentCallWaiter);

        switch (state) {
            case NOT_SENT:
                currentRequestStateChangeHandler = status0NotSentHandler;
                break;
            case SENDING:
                currentRequestStateChangeHandler = status1SendingHandler;
                break;
            case ERROR_SENDING:
                currentRequestStateChangeHandler = status2ErrorSendingHandler;
                break;
            case SENT:
                currentRequestStateChangeHandler = status3SentHandler;
                // The pulse is added only on entering SENT, and the re-inflation on the next state
                // change removes it.
                if (dataReload) {
                    PulseView pulse = new PulseView(context);
                    contentCallWaiter.addView(pulse);
                    pulse.startPulse();
                }
                // A reader that already exists was rebound above, so one is created only when none
                // is registered.
                if (application.getPeriodicalServerReader() == null) {
                    PeriodicalServerReader.createAndStart(application, this);
                }
                break;
            case ERROR_CHECKING:
                currentRequestStateChangeHandler = status4ErrorCheckingHandler;
                break;
            case SEEN:
                // Example: 5 remaining minutes schedules a reminder 300 seconds (5 * 60) ahead,
                // keyed by the request id. It happens only on entering SEEN, only with time left,
                // and only when the reminders setting is on.
                int remainingMinutes = sharedRequest.getRemainingMinutes();
                if (remainingMinutes > 0 && dataReload && Setting.isSettingActive(context, Setting.PersistenceKeys.SEND_CALL_WAITER_NOTIFICATION_REMINDERS)) {
                    NotificationsHelper.scheduleNotification(
                            context,
                            sharedRequest.getId(),
                            R.string.call_waiter_notification_title,
                            R.string.call_waiter_notification_message,
                            remainingMinutes * 60
                    );
                }

                currentRequestStateChangeHandler = status5SeenHandler;

                // The timer is kept on the application so it outlives this view. An existing timer
                // is rebound to the current activity, view and text view rather than recreated.
                // The cast requires this view to be built with an Activity context.
                SeenTimer seenTimer = application.getSeenTimer();
                if (seenTimer == null) {
                    application.setSeenTimer(new SeenTimer((Activity) context, this, sharedRequest.getPromisedTime(), tvStatusMessage));
                } else {
                    seenTimer.setActivity((Activity) context);
                    seenTimer.setRequestStateView(this);
                    seenTimer.setTvStatusMessage(tvStatusMessage);
                }
                break;
            case ELAPSED:
                // This cast requires an AppCompatActivity context.
                UserFeedbackHelper.checkAskingForInitialAppFeedback((AppCompatActivity) context);
                currentRequestStateChangeHandler = status6ElapsedHandler;
                break;
            case CANCELLING:
                currentRequestStateChangeHandler = status7CancellingHandler;
                break;
            case ERROR_CANCELLING:
                currentRequestStateChangeHandler = status8ErrorCancellingHandler;
                break;
            case CANCELLED:
                currentRequestStateChangeHandler = status9CancelledHandler;
                break;
            default:
                // A state without a case is only logged, and currentRequestStateChangeHandler
                // keeps its previous value.
                DebugLog.print("call_waiter", "displayCurrentRequestState() called with: callWaiterStatus = " + state);
        }

        // The reasons button is made visible only when the restaurant enables multiple reasons and
        // the request could move to SENDING now. Otherwise its visibility is left as inflated, and
        // the click listener is re-set on every call.
        if (RestaurantTableSession.getSharedSession().isRestaurantFeatureActive(RestaurantTableSession.RestaurantFeature.MULTIPLE_CALL_WAITER_REASONS)
            && state.canTransitionToState(CallWaiterRequest.State.SENDING)) {
            View multipleCallWaiterReasonsButtonContainer = findViewById(R.id.multipleCallWaiterReasonsButtonContainer);
            multipleCallWaiterReasonsButtonContainer.setVisibility(View.VISIBLE);

            View multipleCallWaiterReasonsButton = findViewById(R.id.multipleCallWaiterReasonsButton);
            multipleCallWaiterReasonsButton.setOnClickListener(view -> {
                // One button per reason, each starting a request with that reason's type through
                // CallWaiterRequestOperations. A Cancel option with no action is appended after
                // them.
                List<DialogHelper.DialogButtonOption> dialogButtonOptions = CollectionsHelper.map(callWaiterRequestReasons, callWaiterReason -> {
                    return new DialogHelper.DialogButtonOptionBuilder()
                            .setTitle(callWaiterReason.getLabelId())
                            .setButtonAction(() -> {
                                CallWaiterRequestOperations.startCallWaiterRequest((AppCompatActivity) context, callWaiterReason.getRequestType());
                            })
                            .build();
                });
                dialogButtonOptions.add(new DialogHelper.DialogButtonOptionBuilder()
                        .setTitle(R.string.cancel)
                        .build());

                // The shown dialog is kept in the static field so a later state change or an
                // outside caller can dismiss it.
                callWaiterRequestReasonsDialog = DialogHelper.showMessageDialog(context, dialogBuilder -> {
                        return dialogBuilder.setTitle(R.string.call_waiter_reasons_title)
                                .setMessage(null)
                                .setDialogType(DialogHelper.DialogType.INFO)
                                .setDialogCancellable(true)
                                .setDialogButtonOptions(dialogButtonOptions.toArray(new DialogHelper.DialogButtonOption[0]))
                        ;
                });
                if (callWaiterRequestReasonsDialog != null) {
                    // With the three reasons, size() - 1 is 3, the index of the Cancel option
                    // appended last.
                    DialogHelper.addButtonSeparator(callWaiterRequestReasonsDialog, dialogButtonOptions.size() - 1);
                }
            });
        }

        // Runs once per state change: the chosen handler's view is placed in contentCallWaiter and
        // its animation runs on ivStatus.
        if (dataReload) {
            View requestStateView = currentRequestStateChangeHandler.createRequestStateView();
            contentCallWaiter.addView(requestStateView);

            currentRequestStateChangeHandler.createAndStartAnimation(ivStatus);

            // Only a circular progress view is tied to the SeenTimer, which then feeds it. The
            // timer is started once; later state displays only refresh its text.
            if (requestStateView instanceof CircleProgressBlockView) {
                CircleProgressBlockView circleProgress = (CircleProgressBlockView) requestStateView;
                SeenTimer seenTimer = application.getSeenTimer();
                if (seenTimer != null) {
                    seenTimer.setTimerListener(circleProgress);
                    circleProgress.forceStart();
                    if (!seenTimer.isStarted()) {
                        seenTimer.startTimer();
                    } else {
                        seenTimer.refreshText();
                    }
                }
            }
        }
    }

    /**
     * Shows the long-press button with its animation only while it is GONE, so repeated calls
     * don't replay the animation.
     */
    @Override
    public void displayInfoView() {
        LongPressButtonAnimatedView longPressButtonAnimatedView = (LongPressButtonAnimatedView) findViewById(R.id.longPressButtonAnimatedView);
        if (longPressButtonAnimatedView.getVisibility() == View.GONE) {
            longPressButtonAnimatedView.showAnimated();
        }
    }

    /**
     * The handlers must exist before displayCurrentRequestState runs, because it assigns one of
     * them. The screen density goes to four of the handlers.
     */
    private void initCustom(Context context) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);

        View inflatedLayout = layoutInflater.inflate(R.layout.call_waiter_view_tab_content, this, true);
        tvStatusMessage = inflatedLayout.findViewById(R.id.tvStatusMessage);
        ivStatus = inflatedLayout.findViewById(R.id.ivStatus);

        float scale = getResources().getDisplayMetrics().density;

        status0NotSentHandler = new RequestState0NotSentHandler(context, scale);
        status1SendingHandler = new RequestState1SendingHandler(context);
        status2ErrorSendingHandler = new RequestState2ErrorSendingHandler(context, scale);
        status3SentHandler = new RequestState3SentHandler(context);
        status4ErrorCheckingHandler = new RequestState4ErrorCheckingHandler(context, scale);
        status5SeenHandler = new RequestState5SeenHandler(context);
        status6ElapsedHandler = new RequestState6ElapsedHandler(context);
        status7CancellingHandler = new RequestState7CancellingHandler(context);
        status8ErrorCancellingHandler = new RequestState8ErrorCancellingHandler(context, scale);
        status9CancelledHandler = new RequestState9CancelledHandler(context);

        // On this first display the tag is still null, so dataReload is true and the chosen
        // handler's view and animation are added, but no cleanup runs.
        displayCurrentRequestState();

        LongPressButtonAnimatedView.loadFrames(context, null);
    }

}
