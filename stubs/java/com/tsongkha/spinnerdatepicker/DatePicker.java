// Stand-in for the spinner DatePicker of com.tsongkha:spinnerdatepicker, not the real library, which Maven
// Central does not serve. It wraps android.widget.DatePicker in spinner mode. The app builds it by
// reflection with (root, theme) and calls the methods below by name, so they are declared here, in this class.
package com.tsongkha.spinnerdatepicker;

import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class DatePicker extends FrameLayout {

    private final android.widget.DatePicker picker;

    /** Themes itself with themeResId and adds itself to root. */
    public DatePicker(ViewGroup root, int themeResId) {
        super(new ContextThemeWrapper(root.getContext(), themeResId));
        picker = new android.widget.DatePicker(getContext(), null, 0, 0); // no style: spinner mode
        picker.setCalendarViewShown(false);
        addView(picker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        root.addView(this);
    }

    public void setMinDate(long minDate) {
        picker.setMinDate(minDate);
    }

    public void setMaxDate(long maxDate) {
        picker.setMaxDate(maxDate);
    }

    /** month is 0-based. */
    public void updateDate(int year, int month, int dayOfMonth) {
        picker.updateDate(year, month, dayOfMonth);
    }

    public int getYear() {
        return picker.getYear();
    }

    /** 0-based. */
    public int getMonth() {
        return picker.getMonth();
    }

    public int getDayOfMonth() {
        return picker.getDayOfMonth();
    }
}
