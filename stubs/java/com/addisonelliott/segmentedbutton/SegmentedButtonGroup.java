// Stand-in for SegmentedButtonGroup of com.addisonelliott:segmentedbutton, not the real library, which Maven
// Central does not serve: a horizontal LinearLayout whose child views (from XML) are the segments. Tapping a
// child selects it (shown as selected) and tells the listener its position.
package com.addisonelliott.segmentedbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SegmentedButtonGroup extends LinearLayout {

    public interface OnPositionChangedListener {
        void onPositionChanged(int position);
    }

    private OnPositionChangedListener onPositionChangedListener;
    private int position = 0;

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setOnClickListener(view -> setPosition(indexOfChild(view), true));
        updateSelection();
    }

    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        this.onPositionChangedListener = listener;
    }

    /** animate is accepted for the callers; the selection changes at once. */
    public void setPosition(int position, boolean animate) {
        if (position == this.position) return;
        this.position = position;
        updateSelection();
        if (onPositionChangedListener != null) onPositionChangedListener.onPositionChanged(position);
    }

    public int getPosition() {
        return position;
    }

    private void updateSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }
}
