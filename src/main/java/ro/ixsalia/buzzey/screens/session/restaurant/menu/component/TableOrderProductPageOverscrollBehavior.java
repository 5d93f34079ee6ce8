/*
 * Adds vertical bounce overscroll to a RecyclerView and watches the overscroll offset. Once a pull
 * past either end reaches 35 dp, it finds the list's ancestor with id root and lets it intercept
 * touches again, so that ancestor can take over the gesture.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.component;

import android.content.Context;
import android.view.ViewParent;

import androidx.recyclerview.widget.RecyclerView;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.helpers.ViewHelper;

public abstract class TableOrderProductPageOverscrollBehavior {

    public static void configureOverscroll(Context context, RecyclerView recyclerView) {
        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, OverScrollDecoratorHelper.ORIENTATION_VERTICAL)
                .setOverScrollUpdateListener((decor, state, offset) -> {
                    // The offset's sign depends on which end is pulled, so the absolute value
                    // makes both ends count the same.
                    int offsetPX = Math.abs((int)offset);
                    int offsetDP = DisplayHelper.pxToDp(context, offsetPX);

                    // Smaller pulls do nothing; the check runs on every offset update, so the
                    // release below can repeat while the pull stays past the threshold.
                    if (offsetDP >= 35) {
                        ViewParent view = ViewHelper.findParent(recyclerView, R.id.root);
                        if (view != null) {
                            // Passing false undoes any earlier disallow request, so the root
                            // ancestor can intercept the following touch events.
                            view.requestDisallowInterceptTouchEvent(false);
                        }
                    }
                });
    }
}
