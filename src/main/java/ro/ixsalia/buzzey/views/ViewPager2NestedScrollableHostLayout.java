package ro.ixsalia.buzzey.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.viewpager2.widget.ViewPager2;

import ro.ixsalia.buzzey.components.operations.When;
import ro.ixsalia.buzzey.helpers.ViewHelper;

/**
 * A {@code FrameLayout} used to properly be able to interact with scrollable views inside
 * a {@link ViewPager2} host page
 */
public class ViewPager2NestedScrollableHostLayout extends FrameLayout {

    //==============================================================================================
    // Class Properties
    //==============================================================================================

    private double touchSlop = 0.0;
    /**
     * Touch position recorded on ACTION_DOWN; ACTION_MOVE deltas are measured from it.
     */
    private double initialX = 0.0;
    private double initialY = 0.0;

    //==============================================================================================
    // Helpers
    //==============================================================================================

    /**
     * Retrieves the first child, if any
     *
     * @return Returns the first child of the current layout instance, or {@code null}, if no such
     *         child exists.
     */
    private View getChild() {
        // Only the first child is checked for scrollability; any further children are ignored.
        return getChildCount() > 0
                ? getChildAt(0)
                : null;
    }

    //==============================================================================================
    // Constructor
    //==============================================================================================

    public ViewPager2NestedScrollableHostLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    //==============================================================================================
    // Initialization
    //==============================================================================================

    private void initialize(Context context) {
        // Slop in pixels, already scaled for screen density.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    //==============================================================================================
    // Override Methods
    //==============================================================================================

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Events are observed here without changing the intercept result; only the parent's
        // disallow-intercept flag is toggled.
        handleTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    //==============================================================================================
    // Logic
    //==============================================================================================

    /**
     * Asserts whether the child can scroll in a provided direction.
     *
     * @param orientation The orientation being referred to (the value can be one of
     *                    {@link ViewPager2#ORIENTATION_HORIZONTAL} or
     *                    {@link ViewPager2#ORIENTATION_VERTICAL}).
     * @param direction The direction that is being checked. The value is negated before being
     *                  passed to the child's scroll check, so a negative value asserts whether the
     *                  child can scroll right (in case of horizontal orientation) or down (in case
     *                  of vertical orientation), and a positive value asserts the same thing for
     *                  the left or up directions.
     * @return Returns {@code true} if the child scrolls in the provided direction and {@code false}
     *         otherwise.
     */
    private boolean canChildScroll(int orientation, double direction) {
        View child = getChild();

        // The sign is flipped because a finger delta is opposite to the content direction.
        // Example: dX = -30 passes 30, asking whether the child can scroll right. The double is
        // truncated toward zero by the cast.
        return (Boolean) new When(orientation)
                .equals(ViewPager2.ORIENTATION_HORIZONTAL,
                        (child != null && child.canScrollHorizontally((int) -direction)))
                .equals(ViewPager2.ORIENTATION_VERTICAL,
                        (child != null && child.canScrollVertically((int) -direction)))
                .apply();
    }

    /**
     * The logic of doing what should be done with the {@link MotionEvent}.
     */
    private void handleTouchEvent(MotionEvent motionEvent) {
        ViewParent parent = getParent();
        // parent receives the disallow requests while viewPager2 is the nearest ViewPager2
        // ancestor. Without either, touches pass through untouched.
        ViewPager2 viewPager2 = ViewHelper.findParent(this, ViewPager2.class);

        if (parent == null || viewPager2 == null) {
            return;
        }

        int orientation = viewPager2.getOrientation();

        // don't need to do anything if child cannot scroll any more in any of the 2 directions
        if (!canChildScroll(orientation, -1) && !canChildScroll(orientation, 1)) {

            // The pager then handles the gesture as if this layout were absent.
            return;
        }

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.initialX = motionEvent.getX();
                this.initialY = motionEvent.getY();

                // The whole gesture is claimed up front so the pager cannot take it before the
                // direction is known.
                parent.requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                double dX = motionEvent.getX() - this.initialX;
                double dY = motionEvent.getY() - this.initialY;

                // Example with a horizontal pager: dX = 30, dY = 20 gives 15 and 20. With a slop
                // of 16 that counts as perpendicular.
                boolean isPagerScrolledHorizontally = orientation == ViewPager2.ORIENTATION_HORIZONTAL;
                // the difference along the pager's own orientation is halved to favour the
                // perpendicular direction
                double scaledDX = Math.abs(dX)
                        * (isPagerScrolledHorizontally ? 0.5 : 1.0);
                double scaledDY = Math.abs(dY)
                        * (isPagerScrolledHorizontally ? 1.0 : 0.5);

                // Below the slop on both axes, the claim made on ACTION_DOWN stays in force.
                if (scaledDX > touchSlop || scaledDY > touchSlop) {
                    // Equal scaled deltas count as movement along the pager. That branch is
                    // reached only once the along-axis scaled delta exceeds the slop.
                    if (isPagerScrolledHorizontally == (scaledDY > scaledDX)) {
                        // gesture is perpendicular to the pager, allow all parents to intercept
                        parent.requestDisallowInterceptTouchEvent(false);
                    }
                    else {
                        // gesture is along the pager's orientation, don't allow any parent to
                        // intercept while the current child can still scroll
                        parent.requestDisallowInterceptTouchEvent(
                                canChildScroll(orientation, isPagerScrolledHorizontally ? dX : dY));
                    }
                }

                break;
        }
    }
}
