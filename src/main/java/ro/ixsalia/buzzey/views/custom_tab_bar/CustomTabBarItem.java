/*
 * A single tab consisting of an image, a label and an optional badge, inflated from a layout into
 * this frame. Its background colour and border are given to an inner bordered view. The owning tab
 * bar passes in colour, font and size, and calls configureItemBorder with the item's position.
 * That call records whether the item is selected and redraws the badge, because the badge's
 * outline colour depends on the selection. The badge shows either a text or a number, text first;
 * NaN stands for no number.
 */
package ro.ixsalia.buzzey.views.custom_tab_bar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.drawables.BorderedBadgeDrawable;
import ro.ixsalia.buzzey.components.drawables.BorderedDrawable;
import ro.ixsalia.buzzey.helpers.DisplayHelper;
import ro.ixsalia.buzzey.helpers.FormattingHelper;
import ro.ixsalia.buzzey.views.BorderedView;

public class CustomTabBarItem extends FrameLayout {

    // BEGIN Properties
    private BorderedView itemBorderedView;
    private ImageView itemImageView;
    private TextView itemTextView;

    /**
     * Shown only while a badge text or number is set.
     */
    private ImageView badgeImageView;
    /**
     * Updated only by configureItemBorder; it picks the badge outline colour.
     */
    private boolean isSelected = false;
    private String badgeText = null;
    /**
     * NaN means no number is set; a real number is formatted into badge text when no text is set.
     */
    private double badgeNumber = Double.NaN;
    // END Properties

    // BEGIN Property set methods
    public Drawable getImageDrawable() {
        return this.itemImageView.getDrawable();
    }

    public void setImage(Drawable value) {
        this.itemImageView.setImageDrawable(value);
    }

    public void setImage(int value) {
        this.itemImageView.setImageResource(value);
    }

    public String getText() {
        return this.itemTextView.getText().toString();
    }

    public void setText(String value) {
        this.itemTextView.setText(value);
    }

    public void setText(int value) {
        this.itemTextView.setText(value);
    }

    /**
     * Setting text clears any number so the two never compete; null text hides the badge.
     */
    public void setBadgeText(String value) {
        this.badgeText = value;

        this.badgeNumber = Double.NaN;

        this.configureBadge();
    }

    public void setBadgeText(int value) {
        this.setBadgeText(this.getResources().getString(value));
    }

    /**
     * Clears text so the number is what gets shown, and NaN hides the badge again.
     */
    public void setBadgeNumber(double value) {
        this.badgeText = null;

        this.badgeNumber = value;

        this.configureBadge();
    }

    public void setBadgeNumber(int value) {
        this.setBadgeNumber((double) value);
    }

    public int getForegroundColor() {
        ColorStateList colorStateList = this.itemTextView.getTextColors();
        // Reads the colour for the empty state set, falling back to the list default.
        return colorStateList.getColorForState(new int[]{}, colorStateList.getDefaultColor());
    }

    /**
     * The same colour tints the icon through a colour filter, so image and label match.
     */
    public void setForegroundColor(int value) {
        this.itemTextView.setTextColor(value);
        this.itemImageView.setColorFilter(value);
    }

    public int getBackgroundColor() {
        return this.itemBorderedView.getBorderBackgroundColor();
    }

    /**
     * The frame itself stays transparent and the colour goes to the inner bordered view, so the
     * view that draws the border also draws the fill.
     */
    @Override
    public void setBackgroundColor(int value) {
        super.setBackgroundColor(Color.TRANSPARENT);
        this.itemBorderedView.setBorderBackgroundColor(value);
    }

    public Typeface getTextFont() {
        return this.itemTextView.getTypeface();
    }

    public void setTextFont(Typeface value) {
        this.itemTextView.setTypeface(value);
    }

    public float getTextSize() {
        return this.itemTextView.getTextSize();
    }

    /**
     * Pixels are used because the tab bar supplies sizes read as pixel dimensions.
     */
    public void setTextSize(float value) {
        this.itemTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, value);
    }
    // END Property set methods

    // BEGIN Constructor
    public CustomTabBarItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.initialize(context);
        this.loadAttributes(context, attrs);
    }
    // END Constructor

    // BEGIN Accessory methods
    public void configureItemBorder(int itemIndex, int selectedIndex, int totalItems) {
        int radius = DisplayHelper.dpToPx(this.getContext(), 10);
        int padding = DisplayHelper.dpToPx(this.getContext(), 3);

        boolean isFirstItem = itemIndex == 0;
        boolean isLastItem = itemIndex == totalItems - 1;
        boolean isSelected = itemIndex == selectedIndex;
        this.isSelected = isSelected;
        boolean isPreviousSelected = itemIndex == selectedIndex - 1;
        boolean isNextSelected = itemIndex == selectedIndex + 1;

        int borderLeft = isFirstItem && isSelected || isNextSelected ? padding : 0;
        int borderTop = isSelected ? 0 : padding;
        int borderRight = isLastItem && isSelected || isPreviousSelected ? padding : 0;
        int borderBottom = 0;
        int topLeftRadius = isNextSelected ? radius : 0;
        int topRightRadius = isPreviousSelected ? radius : 0;
        int bottomRightRadius = 0;
        int bottomLeftRadius = 0;

        this.itemBorderedView.setBorderWidths(new RectF(borderLeft, borderTop, borderRight, borderBottom));
        this.itemBorderedView.setCornerRadii(new BorderedDrawable.CornerRadii(topLeftRadius, topRightRadius, bottomRightRadius, bottomLeftRadius));

        // Redrawn after isSelected changes so the badge outline matches the new state.
        this.configureBadge();
    }
    // END Accessory methods

    // BEGIN Private methods

    private void initialize(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // The layout is attached to this frame, so the returned view is this item and the lookups
        // below search its children.
        View view = layoutInflater.inflate(R.layout.custom_view_tabbar_item, this, true);

        // Initialize views
        this.itemBorderedView = view.findViewById(R.id.itemBorder);
        this.itemImageView = view.findViewById(R.id.itemImage);
        this.itemTextView = view.findViewById(R.id.itemText);

        // Initialize views associated with badge
        this.badgeImageView = view.findViewById(R.id.itemBadgeImage);
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomTabBarItem);

        // Item image property
        int itemImage = typedArray.getResourceId(0, -1);
        // The default of -1 means no image attribute was set, and then the layout's image stays.
        if (itemImage >= 0) {
            this.itemImageView.setImageResource(itemImage);
        }

        // A missing text attribute leaves the label empty.
        this.itemTextView.setText(typedArray.getText(1));

        typedArray.recycle();
    }

    private void configureBadge() {
        String text = this.badgeText;
        // Text wins over the number; the number is formatted only when no text is set.
        if (text == null && !Double.isNaN(this.badgeNumber)) {
            text = FormattingHelper.getFormattedString(this.badgeNumber);
        }

        this.badgeImageView.setVisibility(text == null ? GONE : VISIBLE);

        if (text != null) {
            Context context = this.getContext();

            float borderWidth = DisplayHelper.dpToPx(context, 1.5f);
            float textPadding = DisplayHelper.dpToPx(context, 3.0f);
            float textSize = context.getResources().getDimension(R.dimen.text_xsmall);

            BorderedBadgeDrawable drawable = new BorderedBadgeDrawable();
            // A black outline is used on the selected tab and a white one elsewhere; the badge is
            // always a red fill with bold white text.
            drawable.setBorderColor(this.isSelected ? Color.BLACK : Color.WHITE);
            drawable.setBorderWidth(borderWidth);
            drawable.setBadgeText(text);
            drawable.setBadgeTextColor(Color.WHITE);
            drawable.setBadgeTextSize(textSize);
            drawable.setBadgeTextTypeface(Typeface.DEFAULT_BOLD);
            drawable.setBadgeTextPadding(textPadding);
            drawable.setBadgeColor(Color.RED);

            this.badgeImageView.setImageDrawable(drawable);
        }
    }
    // END Private methods

    // BEGIN Public methods
    public double getBadgeNumber() {
        return this.badgeNumber;
    }

    public String getBadgeText() {
        return this.badgeText;
    }
    // END Public methods
}
