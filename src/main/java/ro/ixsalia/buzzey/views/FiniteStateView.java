/*
 * Shows a status as an image and a text inflated from one layout, with getters and setters that
 * forward text color, typeface and size to the inner TextView. What to show comes from a
 * FiniteState payload, which writes onto both inner views itself. When the view is created from
 * XML, styled attributes set the text color, font and size after the layout is inflated; the
 * code-only constructor skips them.
 */
package ro.ixsalia.buzzey.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.FiniteState;
import ro.ixsalia.buzzey.helpers.AnimationHelper;

public class FiniteStateView extends FrameLayout {
    private ImageView statusImageView;
    private TextView statusTextView;

    public String getStatusText() {
        return statusTextView.getText().toString();
    }

    public Drawable getStatusImageResource() {
        return statusImageView.getDrawable();
    }

    public @ColorInt int getTextColor() {
        final ColorStateList colorStateList = statusTextView.getTextColors();

        // An empty state set asks for the color used when no state applies, falling back to the
        // list's default color.
        return colorStateList.getColorForState(new int[] {}, colorStateList.getDefaultColor());
    }

    public void setTextColor(@ColorInt int color) {
        statusTextView.setTextColor(color);
    }

    public void setTextColor(ColorStateList colorStateList) {
        statusTextView.setTextColor(colorStateList);
    }

    public Typeface getTextTypeface() {
        return statusTextView.getTypeface();
    }

    public void setTextTypeface(Typeface typeface) {
        statusTextView.setTypeface(typeface);
    }

    public float getTextFontSize() {
        // TextView reports its text size in pixels.
        return statusTextView.getTextSize();
    }

    public void setTextFontSize(float size) {
        // The size is in pixels. This matches getTextFontSize, which returns pixels.
        statusTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public FiniteStateView(@NonNull Context context) {
        super(context);

        initialize(context);
    }

    public FiniteStateView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(context);
        // Inflation comes first because the attribute setters write to statusTextView.
        loadAttributes(context, attrs);
    }

    public void showFiniteStateWithPayload(FiniteState.FiniteStatePayload payload) {
        // The payload decides the text, the image and any animation; this view only hands over its
        // two inner views.
        payload.showOnStatusTextView(statusTextView, statusImageView);
    }

    public void clearFiniteStateAnimation() {
        // This stops whatever animation a payload started on the image.
        AnimationHelper.clearViewAnimation(statusImageView);
    }

    private void initialize(Context context) {
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        final View contentView = layoutInflater.inflate(R.layout.custom_view_status, this, true);

        statusImageView = contentView.findViewById(R.id.statusImage);
        statusTextView = contentView.findViewById(R.id.statusText);
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.FiniteStateView);

        // The default of -1 marks a missing attribute, so only real resource ids above zero change
        // the color or the font.
        final int colorId = attributes.getResourceId(0, -1);
        if (colorId > 0) {
            setTextColor(ContextCompat.getColorStateList(context, colorId));
        }
        // getDimension returns pixels, matching setTextFontSize; when the attribute is absent, the
        // default 12 is used as 12 px, so the size is always set.
        setTextFontSize(attributes.getDimension(2, 12));
        final int fontId = attributes.getResourceId(1, -1);
        if (fontId > 0) {
            setTextTypeface(ResourcesCompat.getFont(context, fontId));
        }

        attributes.recycle();
    }
}
