/*
 * Two-child fading switcher whose children must be ImageView instances; setDrawable sets the image
 * on the first child for index 0 and on the second for any other index.
 */
package ro.ixsalia.buzzey.views.view_switcher;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ImageViewSwitcher extends ViewSwitcher {
    public ImageViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawable(int index, Drawable d) {
        if (index == 0) {
            ((ImageView) firstView).setImageDrawable(d);
        } else {
            ((ImageView) secondView).setImageDrawable(d);
        }
    }

    @Override
    protected Class<? extends View> getViewClass() {
        // Checked against both children after inflation, so a child that is not an ImageView
        // throws.
        return ImageView.class;
    }
}
