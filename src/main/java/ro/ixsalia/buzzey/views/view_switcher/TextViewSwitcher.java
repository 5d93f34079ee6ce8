/*
 * Two-child fading switcher whose children must be TextView instances; getTextView and setText
 * pick the first child for index 0 and the second for any other index.
 */
package ro.ixsalia.buzzey.views.view_switcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class TextViewSwitcher extends ViewSwitcher {
    public TextViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextView getTextView(int index) {
        return (TextView) getView(index);
    }

    public void setText(int index, CharSequence txt) {
        if (index == 0) {
            ((TextView) firstView).setText(txt);
        } else {
            ((TextView) secondView).setText(txt);
        }
    }

    @Override
    protected Class<? extends View> getViewClass() {
        // Inflation throws if either child is not a TextView.
        return TextView.class;
    }
}
