/*
 * Base class for the call-waiter long-press listeners. It holds the activity through a weak
 * reference and handles the cancelled long press, while each subclass supplies onLongPress. On a
 * cancelled press it asks the request-state view to show its info view. This happens only when the
 * activity still exists, no fragment is current in the tab container, and that container's first
 * child implements IRequestStateView.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.statushandler.circle_press_listeners;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.FragmentHelper;
import ro.ixsalia.buzzey.screens.session.restaurant.callwaiter.IRequestStateView;
import ro.ixsalia.buzzey.views.LongPressView;

public abstract class HandleCancelLongPressListener implements LongPressView.LongPressListener {

    /**
     * Weak, so that a listener held by a view does not keep the activity alive; get() can return
     * null afterwards, so each user must expect null.
     */
    final WeakReference activityWeakReference;

    HandleCancelLongPressListener(AppCompatActivity activity) {

        activityWeakReference = new WeakReference<>(activity);

    }

    @Override
    public void onCancelLongPress() {

        final AppCompatActivity activity = (AppCompatActivity) activityWeakReference.get();

        if (activity != null) {

            // Does nothing while a fragment is current in the tab container; it acts only when
            // there is none.
            if (FragmentHelper.getCurrentFragment(activity, R.id.tabContent) == null) {

                final View displayedChild = ((ViewGroup) activity.findViewById(R.id.tabContent)).getChildAt(0);

                if (displayedChild instanceof IRequestStateView) {
                    ((IRequestStateView) displayedChild).displayInfoView();
                }

            }

        }

    }

}
