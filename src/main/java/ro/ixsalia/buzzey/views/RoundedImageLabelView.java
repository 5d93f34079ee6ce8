/*
 * A compound label made of a bordered background, a round image and text, inflated from a layout
 * and exposed through pass-through getters and setters. Border properties go to the BorderedView,
 * image properties to the RoundedImageView and text properties to the TextView. The two-argument
 * constructor then reads XML attributes and applies them through those same setters, so code and
 * XML set values the same way. The one-argument constructor applies no attributes and keeps what
 * the layout defines.
 */
package ro.ixsalia.buzzey.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.makeramen.roundedimageview.RoundedImageView;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.drawables.BorderedDrawable;

public class RoundedImageLabelView extends FrameLayout {

    private BorderedView backgroundBorderView;
    private RoundedImageView labelImageView;
    private TextView labelTextView;

    public int getBorderColor() {
        return backgroundBorderView.getBorderColor();
    }

    public void setBorderColor(int borderColor) {
        backgroundBorderView.setBorderColor(borderColor);
    }

    public int getBorderBackgroundColor() {
        return backgroundBorderView.getBorderBackgroundColor();
    }

    public void setBorderBackgroundColor(int borderBackgroundColor) {
        backgroundBorderView.setBorderBackgroundColor(borderBackgroundColor);
    }

    public RectF getBorderWidths() {
        return backgroundBorderView.getBorderWidths();
    }

    public void setBorderWidths(@Nullable RectF borderWidths) {
        backgroundBorderView.setBorderWidths(borderWidths);
    }

    public BorderedDrawable.CornerRadii getBorderCornerRadii() {
        return backgroundBorderView.getCornerRadii();
    }

    public void setBorderCornerRadii(@Nullable BorderedDrawable.CornerRadii cornerRadii) {
        backgroundBorderView.setCornerRadii(cornerRadii);
    }

    public Drawable getImageDrawable() {
        return labelImageView.getDrawable();
    }

    public void setImage(Drawable drawable) {
        labelImageView.setImageDrawable(drawable);
    }

    public void setImage(@DrawableRes int drawableResId) {
        labelImageView.setImageResource(drawableResId);
    }

    /**
     * This returns the laid-out width, so it is 0 before the first layout and does not reflect
     * setImageDiameter until layout runs again.
     */
    public float getImageDiameter() {
        return labelImageView.getWidth();
    }

    public void setImageDiameter(float diameter) {
        // The cast means the image must sit directly inside a LinearLayout in the inflated layout.
        // The float is truncated, so 47.9 becomes 47, and width and height are set to the same
        // value.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) labelImageView.getLayoutParams();
        layoutParams.height = layoutParams.width = (int) diameter;
        labelImageView.setLayoutParams(layoutParams);
    }

    public String getText() {
        return labelTextView.getText().toString();
    }

    public void setText(CharSequence text) {
        labelTextView.setText(text);
    }

    public void setText(@StringRes int textResId) {
        labelTextView.setText(textResId);
    }

    public int getTextColor() {
        ColorStateList colorStateList = labelTextView.getTextColors();
        // An empty state set selects the colour used when no state matches, with the default
        // colour as the fallback.
        return colorStateList.getColorForState(new int[0], colorStateList.getDefaultColor());
    }

    public void setTextColor(int color) {
        labelTextView.setTextColor(color);
    }

    public void setTextColor(ColorStateList colorStateList) {
        labelTextView.setTextColor(colorStateList);
    }

    public Typeface getTextTypeface() {
        return labelTextView.getTypeface();
    }

    public void setTextTypeface(Typeface typeface) {
        labelTextView.setTypeface(typeface);
    }

    public float getTextFontSize() {
        return labelTextView.getTextSize();
    }

    public void setTextFontSize(float fontSize) {
        // The size is taken in pixels, matching what getTextFontSize returns, so reading a size
        // and writing it back leaves it unchanged.
        labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    }

    public RoundedImageLabelView(Context context) {
        super(context);
        initialize(context);
    }

    public RoundedImageLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
        loadAttributes(context, attrs);
    }

    private void initialize(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.custom_view_rounded_image_label, this, true);

        backgroundBorderView = view.findViewById(R.id.labelBackgroundBorder);
        labelImageView = view.findViewById(R.id.labelImage);
        labelTextView = view.findViewById(R.id.labelText);
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        // Attributes are read by their index within the styleable array, so the numbers below
        // depend on that array's order.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageLabelView);

        // Missing colour attributes default to 0, which is fully transparent.
        setBorderColor(array.getColor(6, 0));
        setBorderBackgroundColor(array.getColor(3, 0));
        // The RectF arguments are left, top, right and bottom, in that order.
        setBorderWidths(new RectF(
                array.getDimension(4, 0),
                array.getDimension(9, 0),
                array.getDimension(5, 0),
                array.getDimension(2, 0)
        ));
        setBorderCornerRadii(new BorderedDrawable.CornerRadii(
                array.getDimension(7, 0),
                array.getDimension(8, 0),
                array.getDimension(1, 0),
                array.getDimension(0, 0)
        ));
        // A missing image attribute yields -1 and leaves the layout's own image in place.
        int imageResourceId = array.getResourceId(11, -1);
        if (imageResourceId >= 0) {
            setImage(imageResourceId);
        }
        // With no diameter attribute, the image's width and height are both set to 0.
        setImageDiameter(array.getDimension(10, 0));
        // With no text attribute, getText returns null and the TextView shows empty text.
        setText(array.getText(12));
        int textColorResourceId = array.getResourceId(13, -1);
        if (textColorResourceId > 0) {
            setTextColor(ContextCompat.getColorStateList(context, textColorResourceId));
        }
        // The fallback of 12 is in pixels, because the value goes straight to setTextFontSize.
        setTextFontSize(array.getDimension(15, 12));
        int typefaceId = array.getResourceId(14, -1);
        if (typefaceId > 0) {
            setTextTypeface(ResourcesCompat.getFont(context, typefaceId));
        }

        // Recycling hands the array back for reuse, so it must not be read after this line.
        array.recycle();
    }
}
