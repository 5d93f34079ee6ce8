package ro.ixsalia.buzzey.views.phone_number_input;

import android.content.Context;
import android.util.AttributeSet;

import com.hbb20.CountryCodePicker;

/**
 * An extended version of the {@link CountryCodePicker} class that skips the parent's handling of being detached from
 * the window.
 */
public class ExtendedCountryCodePicker extends CountryCodePicker {
    /**
     * XML inflation calls this two-argument constructor, and it is the only constructor, so the
     * picker can only be created from a layout.
     */
    public ExtendedCountryCodePicker(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Intentionally does nothing, so the parent's detach handling is not run.
     */
    @Override
    protected void onDetachedFromWindow() {}
}
