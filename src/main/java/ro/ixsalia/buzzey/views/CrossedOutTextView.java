/*
 * A TextView that can show text with a strike-through line.
 */
package ro.ixsalia.buzzey.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CrossedOutTextView extends AppCompatTextView {
    public CrossedOutTextView(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCrossedOutText(CharSequence text) {
        setText(text);
        // The strike-through flag is ORed onto the existing paint flags, keeping the others. It
        // stays set, so text set later by setText is also struck through.
        setPaintFlags(getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }
}
