/*
 * Text view that narrows itself to its widest laid-out line when its width is not fixed, trimming
 * space left on the right when text wraps.
 */
package ro.ixsalia.buzzey.views;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TightTextView extends AppCompatTextView {

    public TightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        // Only non-exact widths are adjusted, and only downward: a measured 300 px, a widest line
        // of 250.4 px and 16 px of compound padding give 251 + 16 = 267, so the view is remeasured
        // with AT_MOST 267.
        if (widthMode != MeasureSpec.EXACTLY) {
            Layout layout = getLayout();
            if (layout != null) {
                int width = (int) Math.ceil(getMaximumLineWidth(layout)) +
                        getCompoundPaddingLeft() +
                        getCompoundPaddingRight();
                if (width < getMeasuredWidth()) {
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), heightMeasureSpec);
                }
            }
        }
    }

    /**
     * Returns 0 for a layout with no lines.
     */
    private float getMaximumLineWidth(Layout layout) {
        float maxWidth = 0.0f;
        int lineCount = layout.getLineCount();

        for (int i = 0; i < lineCount; i++) {
            maxWidth = Math.max(maxWidth, layout.getLineWidth(i));
        }

        return maxWidth;
    }
}
