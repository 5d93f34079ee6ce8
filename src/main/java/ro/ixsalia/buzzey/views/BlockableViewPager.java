/*
 * A ViewPager whose swiping can be turned off at runtime, and which swallows the
 * IllegalArgumentException that its parent's touch handling can throw.
 */
package ro.ixsalia.buzzey.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class BlockableViewPager extends ViewPager {
    public BlockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * When false, both touch methods return false without calling the parent, so the pager neither
     * swipes nor takes touches from its children.
     */
    private boolean isPagingEnabled = true;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Ignore IllegalArgumentException thrown by the underlying ViewPager
        try {
            return this.isPagingEnabled && super.onTouchEvent(event);
        } catch (IllegalArgumentException ignored) {}
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Ignore IllegalArgumentException thrown by the underlying ViewPager
        try {
            return this.isPagingEnabled && super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException ignored) {}
        return false;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.isPagingEnabled = pagingEnabled;
    }

}
