/*
 * Wraps a single EditText child declared in XML with a tinted clear button, added to its right in
 * a horizontal row. Attributes read in the constructor set the tint and whether the button may
 * show without focus. onFinishInflate then takes the child, builds the button and wires the
 * listeners. A text watcher and a focus listener re-run one visibility rule, and tapping the
 * button empties the field, which in turn hides the button. setEnabled passes the enabled state to
 * both children and swaps the button tint for a lightened disabled color.
 */
package ro.ixsalia.buzzey.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.SimpleTextWatcher;
import ro.ixsalia.buzzey.helpers.ColorHelper;
import ro.ixsalia.buzzey.helpers.DisplayHelper;

/**
 * Custom view which contains an EditText and a clear button.
 */
public class EditTextClearableLayout extends LinearLayout {
    private EditText editText;
    private ImageView clearButton;
    /**
     * When true, the button shows whenever text is present, even if the field has no focus.
     */
    private boolean showClearButtonWhenNotFocused;
    /**
     * Tint used while enabled; it is kept so that setEnabled(true) can restore it after the
     * disabled tint.
     */
    private int clearButtonTintColor;

    /**
     * Sets the tint color of the clear button.
     *
     * @param tintColor Int color representing the tint color of the clear button.
     */
    public void setClearButtonTintColor(@ColorInt int tintColor) {
        clearButtonTintColor = tintColor;

        // During construction this runs from loadAttributes before onFinishInflate has built the
        // button, so the color is only stored and is applied later when the button is created.
        if (clearButton != null) {
            ImageViewCompat.setImageTintList(clearButton, ColorStateList.valueOf(tintColor));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        editText.setEnabled(enabled);
        clearButton.setEnabled(enabled);

        int tintColor;
        if (enabled) {
            tintColor = clearButtonTintColor;
        } else {
            // The disabled tint comes from a color resource and is then lightened by the helper.
            tintColor = ContextCompat.getColor(getContext(), R.color.disabledColor);
            tintColor = ColorHelper.lightenColor(tintColor);
        }

        ImageViewCompat.setImageTintList(clearButton, ColorStateList.valueOf(tintColor));
    }

    public EditTextClearableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadAttributes(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        setOrientation(HORIZONTAL);

        // The field must be found first because the button, the listeners and the visibility rule
        // all read it. The last call sets the initial visibility from any text already set in XML.
        loadEditText();
        createAndAddClearButton();
        configureBehavior();
        configureClearButtonVisibility();
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.EditTextClearableLayout);

        // Indices 0 and 1 follow the attribute order in the styleable array. Attributes that are
        // absent fall back to black and to false.
        setClearButtonTintColor(attributes.getColor(0, Color.BLACK));
        showClearButtonWhenNotFocused(attributes.getBoolean(1, false));

        attributes.recycle();
    }

    private void loadEditText() {
        final int childCount = getChildCount();
        // At this point only the children inflated from XML exist, so exactly one is required; the
        // clear button is added afterwards as the second child.
        if (childCount != 1) {
            throw new IllegalArgumentException(String.format("The %s must have one child view!", getClass().getSimpleName()));
        }

        final View childView = getChildAt(0);
        final Class<? extends View> childViewClass = childView.getClass();
        // isAssignableFrom also accepts subclasses of EditText.
        if (!EditText.class.isAssignableFrom(childViewClass)) {
            throw new IllegalArgumentException(String.format("The child view is a %s, not a %s!", childViewClass.getSimpleName(), EditText.class.getSimpleName()));
        }

        editText = (EditText)childView;
    }

    private void createAndAddClearButton() {
        final Context context = getContext();

        final int horizontalMargin = DisplayHelper.dpToPx(context, 6);
        final int verticalPadding = DisplayHelper.dpToPx(context, 4);
        // The button is 16 by 24 dp with 6 dp side margins and 4 dp vertical padding, converted to
        // pixels for the current display.
        final LayoutParams layoutParams = new LayoutParams(DisplayHelper.dpToPx(context, 16), DisplayHelper.dpToPx(context, 24));
        layoutParams.setMargins(horizontalMargin, 0, horizontalMargin, 0);

        clearButton = new ImageView(context);
        clearButton.setAdjustViewBounds(true);
        clearButton.setClickable(true);
        clearButton.setFocusable(true);
        clearButton.setPadding(0, verticalPadding, 0, verticalPadding);
        clearButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The button starts hidden and is re-evaluated after inflation and on text or focus changes.
        clearButton.setVisibility(GONE);
        clearButton.setImageResource(R.drawable.symbol_icon_cancel);
        ImageViewCompat.setImageTintList(clearButton, ColorStateList.valueOf(clearButtonTintColor));

        // The button is appended after the field, so in the horizontal orientation it sits to the
        // field's right.
        addView(clearButton, layoutParams);
    }

    /**
     * Setting the text to empty fires the text watcher, which re-runs the visibility rule and
     * hides the button again.
     */
    private void configureBehavior() {
        // listen to EditText text changes
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void textChanged(String text) {
                configureClearButtonVisibility();
            }
        });

        // listen to EditText focus changes
        editText.setOnFocusChangeListener((View view, boolean hasFocus) -> configureClearButtonVisibility());

        // clear the text on clear button click
        clearButton.setOnClickListener(v -> editText.setText(""));
    }

    private void configureClearButtonVisibility() {
        final boolean textPresent = !editText.getText().toString().isEmpty();
        // The button shows only when text is present and either the flag is set or the field is
        // focused; for example, "ab" in an unfocused field with the flag false gives GONE.
        final boolean show = textPresent && (showClearButtonWhenNotFocused || editText.hasFocus());
        clearButton.setVisibility(show ? VISIBLE : GONE);
    }

    public int getClearButtonTintColor() {
        return clearButtonTintColor;
    }

    public void showClearButtonWhenNotFocused(boolean show) {
        showClearButtonWhenNotFocused = show;
    }
}
