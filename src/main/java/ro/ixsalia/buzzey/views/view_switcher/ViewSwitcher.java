package ro.ixsalia.buzzey.views.view_switcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;

/**
 * Switches between two views by means of fading them. If you want to switch between two
 * views of custom type, create a subclass of this class, and in {@link #getViewClass()} return
 * the class of your view, so that the child views get checked and an exception is thrown
 * if they are of another type.
 */

public abstract class ViewSwitcher extends FrameLayout {
    protected View firstView;
    protected View secondView;

    public ViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // The check reads the fields that loadViews sets, so it must come second.
        loadViews();
        checkViewsClass();
    }

    public void toggle(int fadeOutDuration, int fadeInDuration) {
        // Only an alpha of exactly 0 shows the first view again. Mid-fade, a toggle always hides
        // it.
        if (firstView.getAlpha() == 0) {
            firstView.animate().alpha(1).setDuration(fadeInDuration).start();
            // Both views use the same duration so the cross-fade stays in step.
            secondView.animate().alpha(0).setDuration(fadeInDuration).start();
        }  else {
            firstView.animate().alpha(0).setDuration(fadeOutDuration).start();
            secondView.animate().alpha(1).setDuration(fadeOutDuration).start();
        }
    }

    private void loadViews() {
        // Exactly two children are required; fewer or more throw when inflation finishes.
        if (getChildCount() != 2) {
            throw new IllegalArgumentException(String.format("The %s must have two child views!",
                    this.getClass().getSimpleName()));
        }

        firstView = getChildAt(0);
        secondView = getChildAt(1);
        // Starts with only the first view visible.
        secondView.setAlpha(0);
    }

    private void checkViewsClass() {
        Class<? extends View> viewClass = getViewClass();
        Class childZeroClass = firstView.getClass();
        Class childOneClass = secondView.getClass();

        // Subclasses of the required class are accepted.
        if (!viewClass.isAssignableFrom(childZeroClass)) {
            throw new IllegalArgumentException(String.format("The %s view is a %s, not a %s!",
                    "first", childZeroClass.getSimpleName(), viewClass.getSimpleName()));
        }

        if (!viewClass.isAssignableFrom(childOneClass)) {
            throw new IllegalArgumentException(String.format("The %s view is a %s, not a %s!",
                    "second", childOneClass.getSimpleName(), viewClass.getSimpleName()));
        }
    }

    public View getView(int index) {
        // Any index other than 0 returns the second view.
        return index == 0 ? firstView : secondView;
    }

    protected Class<? extends View> getViewClass() {
        // Accepts any view; subclasses narrow this to enforce their child type.
        return View.class;
    }
}
