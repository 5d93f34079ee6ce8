/*
 * Drives the table order flow for TableOrderPaymentActivity. Each pass reads the shared order
 * state and then uploads, polls again, cancels, resets after an error or closes the screen, guided
 * by the activity's should* flags. The upload can wait for a location fix and reports errors
 * through the activity's dialogs. On success it marks the payment as started and runs another
 * pass. A poll fires one second after being scheduled, fetches the state from the server and
 * compares it with the state read before the request. A change vibrates, plays a sound and redraws
 * the UI, and every reply leads to another pass, so polling stops only in states that don't
 * reschedule it.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.activity;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.WeakReferenceHandler;
import ro.ixsalia.buzzey.components.interfaces.FiniteState;
import ro.ixsalia.buzzey.components.interfaces.Inactivable;
import ro.ixsalia.buzzey.components.interfaces.runnables.TwoParametersRunnable;
import ro.ixsalia.buzzey.helpers.AudioHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.helpers.location_helper.SessionLocationHelper;
import ro.ixsalia.buzzey.helpers.server_operation_helpers.ClientTableOrdersAPIHelper;
import ro.ixsalia.buzzey.model.session.RestaurantTableSession;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.RestaurantTableOrder;

// table order state management for TableOrderPaymentActivity
public class TableOrderPaymentActivity_TableOrderStateManagementDelegate {

    /**
     * Holds only the latest handler. Scheduling removes the previous handler's pending tick, so a
     * new schedule replaces it rather than adding a second one.
     */
    private UpdateTableOrderStateHandler updateTableOrderStateHandler;

    /**
     * shouldUpdateOrderStateUI is false when a poll returned the same state, so the UI and its
     * animations aren't restarted every second.
     */
    void performActionsForTableOrderState(TableOrderPaymentActivity context, boolean shouldUpdateOrderStateUI) {
        DebugLog.print("table_order_payment", "TABLE ORDER STATE " + RestaurantTableOrder.getSharedRestaurantTableOrder().getState());
        if (shouldUpdateOrderStateUI) context.showTableOrderState();
        var restaurantTableSession = RestaurantTableSession.getSharedSession();
        var restaurantTableOrder = RestaurantTableOrder.getSharedRestaurantTableOrder();

        switch(restaurantTableOrder.getState()) {
            case EMPTY:
            case NOT_PLACED: {
                // After upload, EMPTY/NOT_PLACED means the server has not placed the order yet.
                // Polling continues unless the user asked to cancel.
                if (context.shouldUploadOrder()) {
                    uploadTableOrder(context);
                } else {
                    DebugLog.print("table_order_payment", "TABLE ORDER WAS UPLOADED");
                    handleOrderCancellation(context);
                }
                break;
            }
            case PLACED: {
                DebugLog.print("table_order_payment", "TABLE ORDER WAS PLACED");
                if (restaurantTableSession.getTableType() == RestaurantTableSession.TableType.KIOSK) {
                    handleOrderCancellation(context);
                } else {
                    context.dismissTableOrderPaymentDialog();
                    // A placed order on a regular table is polled further only when the restaurant
                    // notifies preparation, so the screen can move on to PREPARED.
                    if (restaurantTableSession.isRestaurantFeatureActive(RestaurantTableSession.RestaurantFeature.NOTIFY_ORDER_PREPARATION)) scheduleUpdateTableOrderState(context);
                }
                break;
            }
            case CANCELLED: {
                context.dismissTableOrderPaymentDialog();
                // The screen closes here only after a cancellation confirmed by the user. A
                // cancellation coming from elsewhere leaves the CANCELLED status on screen.
                if (context.shouldCancelOrderAndDismissScreen()) context.dismissScreen();
                break;
            }
            case PAID: {
                context.dismissTableOrderPaymentDialog();
                if (restaurantTableSession.isRestaurantFeatureActive(RestaurantTableSession.RestaurantFeature.NOTIFY_ORDER_PREPARATION)) scheduleUpdateTableOrderState(context);
                break;
            }
            case PREPARED: {
                context.dismissTableOrderPaymentDialog();
                break;
            }
            case ERROR: {
                if (context.shouldResetOrderAndDismissScreen()) {
                    try {
                        // Moving back to NOT_PLACED lets the order be edited and sent again. A
                        // rejected transition is only logged, and the screen closes anyway.
                        restaurantTableOrder.tableOrderNotPlaced();
                    } catch (FiniteState.InvalidStateTransitionException invalidStateTransitionException) {
                        DebugLog.error(invalidStateTransitionException.getMessage());
                    }
                    context.dismissScreen();
                }
                break;
            }
        }
    }

    /**
     * The upload step is built as a runnable that takes the activity and a location. With
     * USER_LOCATION_CONFIRMATIONS it is passed to the location helper; otherwise it runs at once
     * with a null location.
     */
    public void uploadTableOrder(TableOrderPaymentActivity context) {
        var restaurantTableSession = RestaurantTableSession.getSharedSession();

        TwoParametersRunnable obtainCurrentLocationRunnable = (activity, location) -> {
            ((TableOrderPaymentActivity) activity).showTableOrderPaymentWaitingDialog(R.string.table_order_payment_uploading);
            ClientTableOrdersAPIHelper.uploadRestaurantTableOrder(((TableOrderPaymentActivity) activity), (Location) location, requestDataObject -> {
                // The reply is null on success, otherwise a pair. Its first part is the dialog
                // message and its second part is checked for "placed".
                @SuppressWarnings("unchecked") Pair<String, String> errorPair = (Pair<String, String>) requestDataObject;
                ((TableOrderPaymentActivity) activity).dismissTableOrderPaymentDialog();
                if (errorPair != null) {
                    // handle upsync errors
                    if (!SessionLocationHelper.handleCoordinatesError(errorPair.first, errorPair.second, activityInstance -> ((TableOrderPaymentActivity) activityInstance).uploadTableOrder())) {
                        // An error mentioning "placed" turns uploads off, runs a state pass at
                        // once and offers only Dismiss. Otherwise uploads stay on: Retry runs a
                        // pass that uploads again, and Cancel closes the screen.
                        boolean shouldDismissErrorDialog = errorPair.second.contains("placed");
                        ((TableOrderPaymentActivity) activity).setShouldUploadOrder(!shouldDismissErrorDialog);
                        if (shouldDismissErrorDialog) ((TableOrderPaymentActivity) activity).performActionsForTableOrderState();
                        var buttonOptions = new ArrayList<>(Collections.singletonList(new DialogHelper.DialogButtonOptionBuilder().setTitle(shouldDismissErrorDialog ? R.string.dismiss : R.string.retry).setButtonAction(() -> {
                            if (!shouldDismissErrorDialog) ((TableOrderPaymentActivity) activity).performActionsForTableOrderState();
                        }).build()));
                        if (!shouldDismissErrorDialog) buttonOptions.add(new DialogHelper.DialogButtonOptionBuilder().setTitle(R.string.cancel).setButtonAction(() -> ((TableOrderPaymentActivity) activity).dismissScreen()).build());
                        ((TableOrderPaymentActivity) activity).showTableOrderPaymentErrorDialog(errorPair.first, buttonOptions.toArray(new DialogHelper.DialogButtonOption[0]));
                    }
                } else {
                    // Marking the payment as started stops onResume from uploading the same order
                    // again.
                    RestaurantTableOrder.getSharedRestaurantTableOrder().toggleDidStartPayment(true);
                    ((TableOrderPaymentActivity) activity).setShouldUploadOrder(false);
                    ((TableOrderPaymentActivity) activity).performActionsForTableOrderState();
                }
            });
        };

        if (restaurantTableSession.isRestaurantFeatureActive(RestaurantTableSession.RestaurantFeature.USER_LOCATION_CONFIRMATIONS)) {
            // the location request is triggered after a short delay
            new Handler(Looper.getMainLooper()).postDelayed(() -> SessionLocationHelper.obtainCurrentLocation(obtainCurrentLocationRunnable), 500L);
        } else {
            obtainCurrentLocationRunnable.run(context, null);
        }
    }

    private void handleOrderCancellation(TableOrderPaymentActivity context) {
        // Cancellation happens only after the user confirmed it; otherwise the order keeps being
        // polled.
        if (context.shouldCancelOrderAndDismissScreen()) {
            cancelTableOrder(context);
        } else {
            scheduleUpdateTableOrderState(context);
        }
    }

    private void cancelTableOrder(TableOrderPaymentActivity context) {
        // The state is captured before the request so that handleTableOrderStateChange can tell
        // whether the cancel changed it.
        var tableOrderState = RestaurantTableOrder.getSharedRestaurantTableOrder().getState();
        ClientTableOrdersAPIHelper.cancelRestaurantTableOrder(context, requestDataObject -> {
            var errorMessage = (String) requestDataObject;
            context.dismissTableOrderPaymentDialog();
            if (errorMessage != null) {
                context.showTableOrderPaymentErrorDialog(errorMessage, new DialogHelper.DialogButtonOptionBuilder().setTitle(R.string.dismiss).setButtonAction(() -> {
                    try {
                        // After a failed cancel, Dismiss still forces the local order to
                        // CANCELLED. Because the cancel flag is set, the following pass then
                        // closes the screen.
                        RestaurantTableOrder.getSharedRestaurantTableOrder().tableOrderCancelled();
                    } catch (FiniteState.InvalidStateTransitionException invalidStateTransitionException) {
                        DebugLog.error(invalidStateTransitionException.getMessage());
                    }
                    handleTableOrderStateChange(context, tableOrderState);
                }).build());
            } else {
                handleTableOrderStateChange(context, tableOrderState);
            }
        });
    }

    private void scheduleUpdateTableOrderState(TableOrderPaymentActivity context) {
        // Message id 0 is the only tick used. The delay is 1000 ms.
        if (updateTableOrderStateHandler != null) updateTableOrderStateHandler.removeMessages(0);
        updateTableOrderStateHandler = new UpdateTableOrderStateHandler(context, this);
        updateTableOrderStateHandler.sendEmptyMessageDelayed(0, 1_000);
    }

    /**
     * Compares the current state with the state from before the request. For example, PLACED
     * becoming PREPARED vibrates, plays the success sound and redraws. An unchanged state skips
     * the feedback and the redraw, but still runs the actions, which usually schedule the next
     * poll.
     */
    private void handleTableOrderStateChange(TableOrderPaymentActivity context, RestaurantTableOrder.State previousOrderState) {
        var newTableOrderState = RestaurantTableOrder.getSharedRestaurantTableOrder().getState();
        var tableOrderStateJustChanged = newTableOrderState != previousOrderState;
        if (tableOrderStateJustChanged) {
            AudioHelper.vibrate(context);

            switch (newTableOrderState) {
                case PAID:
                case PREPARED: AudioHelper.playSuccessSound(); break;
                case CANCELLED:
                case ERROR: AudioHelper.playFailureSound(); break;
                case PLACED: {
                    // A placed order plays the success sound on regular tables and a beep on
                    // kiosks, where it can still be cancelled.
                    if (RestaurantTableSession.getSharedSession().getTableType() == RestaurantTableSession.TableType.REGULAR) AudioHelper.playSuccessSound();
                    else AudioHelper.playBeepSound();
                    break;
                }
            }
        }

        performActionsForTableOrderState(context, tableOrderStateJustChanged);
    }

    // Handler static implementations hold a weak reference to their parent components, preventing a possible memory leak
    // which might occur otherwise if the handler holds a direct reference to the Activity and lives longer than it.
    private static class UpdateTableOrderStateHandler extends WeakReferenceHandler {

        @NonNull
        private final TableOrderPaymentActivity_TableOrderStateManagementDelegate tableOrderStateManagementDelegate;

        UpdateTableOrderStateHandler(@NonNull TableOrderPaymentActivity context,
                                     @NonNull TableOrderPaymentActivity_TableOrderStateManagementDelegate tableOrderStateManagementDelegate) {
            super(context);
            this.tableOrderStateManagementDelegate = tableOrderStateManagementDelegate;
        }

        @Override
        public void handleMessage(Message message, Inactivable inactivable) {
            // The weak-reference base class passes its parent as an Inactivable, which is cast
            // back to the activity here.
            handleMessage(message, (TableOrderPaymentActivity) inactivable);
        }

        public void handleMessage(Message message, @NonNull TableOrderPaymentActivity context) {
            var tableOrderState = RestaurantTableOrder.getSharedRestaurantTableOrder().getState();
            // The reply itself is unused. The new state is read from the shared order inside
            // handleTableOrderStateChange and compared with the state captured just before the
            // request.
            ClientTableOrdersAPIHelper.getRestaurantTableOrderState(context, false, requestDataObject -> tableOrderStateManagementDelegate.handleTableOrderStateChange(context, tableOrderState));
        }
    }
}
