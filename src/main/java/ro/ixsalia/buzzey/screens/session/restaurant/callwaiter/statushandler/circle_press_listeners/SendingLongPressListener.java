/*
 * Handles a long press while the call-waiter request is being sent. It first moves the shared
 * request to cancelling. It then either cancels the pending send task or, when there is no task,
 * moves the request straight on to cancelled. It runs only when the activity exists, no fragment
 * is current in the tab container, and the container's first child is an IRequestStateView. That
 * view is redrawn after each successful state change, with a vibration if permitted.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler.circle_press_listeners;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import ro.ixsalia.buzzey.BuzzeyApplication;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.LocalAsyncTask;
import ro.ixsalia.buzzey.components.interfaces.FiniteState;
import ro.ixsalia.buzzey.helpers.FragmentHelper;
import ro.ixsalia.buzzey.helpers.RequestUpdatesVibrationHelper;
import ro.ixsalia.buzzey.model.session_requests.CallWaiterRequest;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.IRequestStateView;

public class SendingLongPressListener extends HandleCancelLongPressListener {

    public SendingLongPressListener(AppCompatActivity activity) {

        super(activity);

    }

    @Override
    public void onLongPress() {

        final AppCompatActivity activity = (AppCompatActivity) activityWeakReference.get();

        if (activity != null) {

            if (FragmentHelper.getCurrentFragment(activity, R.id.tabContent) == null) {

                final View displayedChild = ((ViewGroup) activity.findViewById(R.id.tabContent)).getChildAt(0);

                if (displayedChild instanceof IRequestStateView) {

                    final IRequestStateView requestStateCallWaiterParallaxView = (IRequestStateView) displayedChild;

                    final CallWaiterRequest sharedRequest = CallWaiterRequest.getSharedRequest();

                    try {

                        // If the state machine refuses this transition, the exception is only
                        // logged; the redraw and vibration below are skipped, but the method still
                        // goes on to the send task.
                        sharedRequest.requestCancelling();
                        requestStateCallWaiterParallaxView.displayCurrentRequestState();

                        RequestUpdatesVibrationHelper.vibrateIfPermitted();

                    } catch (FiniteState.InvalidStateTransitionException e) {

                        DebugLog.error(e.getMessage());

                    }

                    // The application object must be a BuzzeyApplication, or this cast throws
                    // ClassCastException.
                    final BuzzeyApplication application = (BuzzeyApplication) activity.getApplication();

                    final LocalAsyncTask sendCallWaiterAsyncTask = application.getSendCallWaiterAsyncTask();

                    // When a send task exists, this method does not move the request to cancelled
                    // itself; it only cancels the task.
                    if (sendCallWaiterAsyncTask != null) {

                        // Skips a task that is already cancelled, so a second long press does not
                        // call cancel on it again.
                        if (!sendCallWaiterAsyncTask.isCancelled()) {
                            sendCallWaiterAsyncTask.cancel(true);
                        }

                    } else {

                        try {

                            // Without a task, one press passes through two states, sending to
                            // cancelling and then cancelling to cancelled. Each step redraws the
                            // view and vibrates on its own.
                            sharedRequest.requestCancelled();
                            requestStateCallWaiterParallaxView.displayCurrentRequestState();

                            RequestUpdatesVibrationHelper.vibrateIfPermitted();

                        } catch (FiniteState.InvalidStateTransitionException e) {

                            DebugLog.error(e.getMessage());

                        }

                    }

                }

            }

        }

    }

}
