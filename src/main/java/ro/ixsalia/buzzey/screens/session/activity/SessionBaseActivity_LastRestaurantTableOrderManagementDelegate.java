/*
 * Polls the state of the last table order every five seconds on behalf of a session activity. Each
 * scheduling call clears the pending message of the previous handler, builds a new handler that
 * holds the activity through WeakReferenceHandler, and posts one delayed message. When the message
 * is handled, the code either just refreshes the UI or fetches the order state from the server,
 * plays a sound and refreshes once the order is prepared. Both paths schedule the next check.
 */
package ro.ixsalia.buzzey.screens.session.activity;

import android.os.Message;

import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.WeakReferenceHandler;
import ro.ixsalia.buzzey.helpers.AudioHelper;
import ro.ixsalia.buzzey.helpers.server_operation_helpers.ClientTableOrdersAPIHelper;
import ro.ixsalia.buzzey.screens.session.restaurant.menu.model.LastRestaurantTableOrder;

class SessionBaseActivity_LastRestaurantTableOrderManagementDelegate {

    private CheckLatestTableOrderPreparationHandler checkLatestTableOrderPreparationHandler;

    public void scheduleCheckLastRestaurantTableOrderPreparation(final SessionBaseActivity parentActivity) {
        // Removing message 0 from the old handler keeps a single pending check, so repeated calls
        // do not start parallel polls.
        if (checkLatestTableOrderPreparationHandler != null) {
            checkLatestTableOrderPreparationHandler.removeMessages(0);
        }
        checkLatestTableOrderPreparationHandler = new CheckLatestTableOrderPreparationHandler(parentActivity, this);
        // 5000 ms delay, using what = 0 to match the removeMessages(0) call above.
        checkLatestTableOrderPreparationHandler.sendEmptyMessageDelayed(0, 5000l);
    }

    private static class CheckLatestTableOrderPreparationHandler extends WeakReferenceHandler<SessionBaseActivity> {

        private final SessionBaseActivity_LastRestaurantTableOrderManagementDelegate lastRestaurantTableOrderManagementDelegate;

        CheckLatestTableOrderPreparationHandler(SessionBaseActivity parentActivity,
                                                SessionBaseActivity_LastRestaurantTableOrderManagementDelegate lastRestaurantTableOrderManagementDelegate) {
            super(parentActivity);
            this.lastRestaurantTableOrderManagementDelegate = lastRestaurantTableOrderManagementDelegate;
        }

        @Override
        public void handleMessage(Message message, SessionBaseActivity parentActivity) {
            final LastRestaurantTableOrder lastRestaurantTableOrder = LastRestaurantTableOrder.getSharedLastRestaurantTableOrder();
            // With no order (id 0 or below) or an order already prepared, there is no server call:
            // only a UI refresh and the next check. So the sound plays only on the check where a
            // fetch first finds the order prepared.
            if (lastRestaurantTableOrder.getOrderId() <= 0 ||
                    lastRestaurantTableOrder.wasPrepared()) {

                parentActivity.updateUserInterface();

                lastRestaurantTableOrderManagementDelegate.scheduleCheckLastRestaurantTableOrderPreparation(parentActivity);
                return;
            }

            ClientTableOrdersAPIHelper.getRestaurantTableOrderState(parentActivity,
                    true,
                    isTableOrderStateFetched ->  {
                        // Reads wasPrepared again from the shared object fetched above, after the
                        // state request finishes, rather than using the callback's argument.
                        boolean wasPrepared = lastRestaurantTableOrder.wasPrepared();

                    DebugLog.print("WAS LAST TABLE ORDER PREPARED " + wasPrepared);

                    if (wasPrepared) {
                        AudioHelper.playSuccessSound();

                        parentActivity.updateUserInterface();
                    }

                    // The next check is scheduled whatever the fetch result was.
                    lastRestaurantTableOrderManagementDelegate.scheduleCheckLastRestaurantTableOrderPreparation(
                            parentActivity);
                });
        }
    }
}
