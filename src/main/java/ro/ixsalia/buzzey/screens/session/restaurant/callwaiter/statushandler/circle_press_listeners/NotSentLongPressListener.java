/*
 * Long-press listener for states with no request out. A long press starts a call-waiter request
 * through CallWaiterRequestOperations, passing the activity and 1.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler.circle_press_listeners;

import androidx.appcompat.app.AppCompatActivity;

import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.CallWaiterRequestOperations;

public class NotSentLongPressListener extends HandleCancelLongPressListener {

    public NotSentLongPressListener(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    public void onLongPress() {

        // Unlike the cancelled-press path, the activity is not checked here, so after collection
        // null is passed on to startCallWaiterRequest.
        final AppCompatActivity activity = (AppCompatActivity) activityWeakReference.get();

        CallWaiterRequestOperations.startCallWaiterRequest(activity, 1);

    }

}
