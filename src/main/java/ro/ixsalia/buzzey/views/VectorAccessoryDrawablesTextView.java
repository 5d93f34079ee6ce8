/*
 * Puts compound drawables around the text, optionally tinting them with the text colours and
 * optionally sizing them as squares matching the text height. Every change goes the same way: read
 * the four drawables currently set, change a slot or a flag, then pass them through
 * applyAccessoryDrawables, which tints when tintsDrawablesAsText is on and then sizes and installs
 * them. The XML constructor reads both flags and the initial drawables from styled attributes.
 * Text colour changes and flag changes re-run this path so the set drawables pick up the new
 * colour or sizing.
 */
package ro.ixsalia.buzzey.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.DrawableHelper;

/**
 * A fix for {@link AppCompatTextView} for the problems that arise from using vector drawables in
 * compound drawables as accessories for text views.
 */
public class VectorAccessoryDrawablesTextView extends AppCompatTextView {

    //==============================================================================================
    // Class Properties
    //==============================================================================================

    private boolean tintsDrawablesAsText = false;
    /**
     * When true, drawables get square bounds from the measured text height. When false, they keep
     * their intrinsic size. Both flags stay false unless the XML attributes or the setters change
     * them.
     */
    private boolean autoMeasuresDrawables = false;

    //==============================================================================================
    // Properties
    //==============================================================================================

    @Override
    public void setTextColor(int textColor) {
        // The current drawables are reapplied so that, with tinting on, they follow the new text
        // colour. The ColorStateList overload below does the same.
        super.setTextColor(textColor);
        reconfigureCurrentDrawables();
    }

    @Override
    public void setTextColor(ColorStateList textColor) {
        super.setTextColor(textColor);
        reconfigureCurrentDrawables();
    }

    /**
     * Drawables are reapplied only on a real change. The drawables currently set are what get
     * reprocessed.
     */
    public void setTintsDrawablesAsText(boolean tintsDrawablesAsText) {
        if (this.tintsDrawablesAsText != tintsDrawablesAsText) {
            this.tintsDrawablesAsText = tintsDrawablesAsText;
            reconfigureCurrentDrawables();
        }
    }

    public void setAutoMeasuresDrawables(boolean autoMeasuresDrawables) {
        if (this.autoMeasuresDrawables != autoMeasuresDrawables) {
            this.autoMeasuresDrawables = autoMeasuresDrawables;
            reconfigureCurrentDrawables();
        }
    }

    /**
     * The int overloads resolve a resource through AppCompatResources and forward to the Drawable
     * overload. Passing null clears that slot, and the other three slots are kept.
     */
    public void setStartDrawable(Drawable drawable) {
        setAccessoryDrawable(drawable, 0);
    }

    public void setStartDrawable(int drawable) {
        setStartDrawable(AppCompatResources.getDrawable(getContext(), drawable));
    }

    public void setEndDrawable(Drawable drawable) {
        setAccessoryDrawable(drawable, 2);
    }

    public void setEndDrawable(int drawable) {
        setEndDrawable(AppCompatResources.getDrawable(getContext(), drawable));
    }

    public void setTopDrawable(Drawable drawable) {
        setAccessoryDrawable(drawable, 1);
    }

    public void setTopDrawable(int drawable) {
        setTopDrawable(AppCompatResources.getDrawable(getContext(), drawable));
    }

    public void setBottomDrawable(Drawable drawable) {
        setAccessoryDrawable(drawable, 3);
    }

    public void setBottomDrawable(int drawable) {
        setBottomDrawable(AppCompatResources.getDrawable(getContext(), drawable));
    }

    //==============================================================================================
    // Constructor
    //==============================================================================================

    public VectorAccessoryDrawablesTextView(Context context) {
        super(context);
    }

    /**
     * Only this constructor reads the styled attributes. A view built from a Context alone starts
     * with no accessories and with both flags false.
     */
    public VectorAccessoryDrawablesTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
    }

    //==============================================================================================
    // Initialization
    //==============================================================================================

    /**
     * Called at initialization.
     *
     * Retrieves the accessory drawables at initialization.
     */
    private void loadAttributes(Context context, AttributeSet attrs) {

        // The TypedArray must be recycled, which happens at the end once every value has been
        // read.
        TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.VectorAccessoryDrawablesTextView);

        AccessoryDrawables accessoryDrawables = new AccessoryDrawables();

        // From Lollipop on, drawables are read straight from the TypedArray. The indices map to
        // start, end, top and bottom as the assignments show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            accessoryDrawables.drawableStart = typedArray.getDrawable(3);
            accessoryDrawables.drawableEnd = typedArray.getDrawable(2);
            accessoryDrawables.drawableTop = typedArray.getDrawable(4);
            accessoryDrawables.drawableBottom = typedArray.getDrawable(1);
        }
        else {
            // Before Lollipop, only resource ids are read and resolved through AppCompatResources,
            // with -1 meaning the attribute is unset. Unset slots stay null.
            int drawableStartId = typedArray.getResourceId(3, -1);
            int drawableEnd = typedArray.getResourceId(2, -1);
            int drawableTop = typedArray.getResourceId(4, -1);
            int drawableBottom = typedArray.getResourceId(1, -1);

            if (drawableStartId != -1) {
                accessoryDrawables.drawableStart =
                        AppCompatResources.getDrawable(context, drawableStartId);
            }
            if (drawableEnd != -1) {
                accessoryDrawables.drawableEnd =
                        AppCompatResources.getDrawable(context, drawableEnd);
            }
            if (drawableTop != -1) {
                accessoryDrawables.drawableTop =
                        AppCompatResources.getDrawable(context, drawableTop);
            }
            if (drawableBottom != -1) {
                accessoryDrawables.drawableBottom =
                        AppCompatResources.getDrawable(context, drawableBottom);
            }
        }

        // The flags are set before applyAccessoryDrawables so that tinting and sizing already
        // apply to the initial drawables.
        this.tintsDrawablesAsText = typedArray.getBoolean(5, false);

        this.autoMeasuresDrawables = typedArray.getBoolean(0, false);

        applyAccessoryDrawables(accessoryDrawables);

        // No value from the TypedArray may be read after this call.
        typedArray.recycle();
    }

    //==============================================================================================
    // Helpers
    //==============================================================================================

    /**
     * Retrieves all the current accessory drawables of the current {@link TextView}
     * instance.
     *
     * @return Returns a {@link AccessoryDrawables} instance with all the current accessory
     *         drawables.
     */
    private AccessoryDrawables getCurrentAccessoryDrawables() {
        AccessoryDrawables accessoryDrawables = new AccessoryDrawables();

        // Relative order is start, top, end, bottom. That order sets which holder field each array
        // index fills.
        Drawable[] drawables = getCompoundDrawablesRelative();

        if (drawables.length > 0) {
            accessoryDrawables.drawableStart = drawables[0];
        }
        if (drawables.length > 1) {
            accessoryDrawables.drawableTop = drawables[1];
        }
        if (drawables.length > 2) {
            accessoryDrawables.drawableEnd = drawables[2];
        }
        if (drawables.length > 3) {
            accessoryDrawables.drawableBottom = drawables[3];
        }

        return accessoryDrawables;
    }

    /**
     * Reconfigures all of the current accessory drawables, based on the current TextView instance's
     * configuration such that it correctly uses the new accessory drawables.
     */
    private void reconfigureCurrentDrawables() {
        // No slot changes here. The current drawables are simply fed back through tinting and
        // sizing under the present flags and text colour.
        AccessoryDrawables accessoryDrawables = getCurrentAccessoryDrawables();
        applyAccessoryDrawables(accessoryDrawables);
    }

    /**
     * Sets an accessory drawable.
     *
     * @param index 0 for start, 1 for top, 2 for end and 3 for bottom.
     */
    private void setAccessoryDrawable(Drawable drawable, int index) {
        AccessoryDrawables accessoryDrawables = getCurrentAccessoryDrawables();

        // The index follows the relative array order, so 1 is top and 2 is end. An index outside 0
        // to 3 changes no slot, but the drawables are still reapplied.
        switch (index) {
            case 0: {
                accessoryDrawables.drawableStart = drawable;
                break;
            }
            case 2: {
                accessoryDrawables.drawableEnd = drawable;
                break;
            }
            case 1: {
                accessoryDrawables.drawableTop = drawable;
                break;
            }
            case 3: {
                accessoryDrawables.drawableBottom = drawable;
                break;
            }
        }

        applyAccessoryDrawables(accessoryDrawables);
    }

    /**
     * Applies a set of accessory drawables with the current TextView instance.
     */
    private void applyAccessoryDrawables(AccessoryDrawables drawables) {
        // Tinting rewrites the holder's fields in place before sizing. The sized and installed
        // drawables are therefore the tinted results.
        if (this.tintsDrawablesAsText) {
            drawables = getTintedAccessoryDrawables(drawables);
        }

        if (this.autoMeasuresDrawables) {
            measureAccessoryDrawables(drawables);
            // This variant keeps the bounds that measureAccessoryDrawables just set instead of
            // resetting them.
            setCompoundDrawablesRelative(drawables.drawableStart, drawables.drawableTop,
                    drawables.drawableEnd, drawables.drawableBottom);
        }
        else {
            // This variant sets each drawable's bounds to its intrinsic width and height before
            // installing it.
            setCompoundDrawablesRelativeWithIntrinsicBounds(drawables.drawableStart,
                    drawables.drawableTop, drawables.drawableEnd, drawables.drawableBottom);
        }
    }

    /**
     * Constructs a new set of accessory drawables by tinting all the drawables in the provided
     * instance.
     *
     * @return Returns the same instance as the one given, with each one of the drawables tinted.
     */
    private AccessoryDrawables getTintedAccessoryDrawables(AccessoryDrawables drawables) {
        // All four slots get the same text ColorStateList, so drawables change colour with the
        // same view states as the text. Null slots are skipped.
        ColorStateList colorStateList = getTextColors();

        if (drawables.drawableStart != null) {
            drawables.drawableStart =
                    DrawableHelper.getTintedDrawable(drawables.drawableStart, colorStateList);
        }
        if (drawables.drawableEnd != null) {
            drawables.drawableEnd =
                    DrawableHelper.getTintedDrawable(drawables.drawableEnd, colorStateList);
        }
        if (drawables.drawableTop != null) {
            drawables.drawableTop =
                    DrawableHelper.getTintedDrawable(drawables.drawableTop, colorStateList);
        }
        if (drawables.drawableBottom != null) {
            drawables.drawableBottom =
                    DrawableHelper.getTintedDrawable(drawables.drawableBottom, colorStateList);
        }

        return drawables;
    }

    /**
     * Measures the accessory drawables, so that when they are added, they are given an intrinsic
     * bounds instead of having all the space taken by the vector.
     */
    private void measureAccessoryDrawables(AccessoryDrawables drawables) {
        // Measuring with both dimensions UNSPECIFIED gives the height the view wants on its own,
        // with no limit from a parent.
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The content height excludes vertical padding. For example, a measured height of 48 with
        // 8 top and 8 bottom padding gives 32, so each drawable gets 32 by 32 bounds at its
        // origin.
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

        if (drawables.drawableStart != null) {
            drawables.drawableStart.setBounds(0, 0, height, height);
        }
        if (drawables.drawableEnd != null) {
            drawables.drawableEnd.setBounds(0, 0, height, height);
        }
        if (drawables.drawableTop != null) {
            drawables.drawableTop.setBounds(0, 0, height, height);
        }
        if (drawables.drawableBottom != null) {
            drawables.drawableBottom.setBounds(0, 0, height, height);
        }
    }

    //==============================================================================================
    // Internal Classes
    //==============================================================================================

    /**
     * A class used to simply transport multiple drawables.
     */
    private static class AccessoryDrawables {

        /**
         * Any field may be null, which means that side has no drawable.
         */
        Drawable drawableStart = null;
        Drawable drawableEnd = null;
        Drawable drawableTop = null;
        Drawable drawableBottom = null;
    }
}
