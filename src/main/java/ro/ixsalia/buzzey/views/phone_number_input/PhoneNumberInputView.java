package ro.ixsalia.buzzey.views.phone_number_input;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.res.ResourcesCompat;

import com.hbb20.CountryCodePicker;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber.PhoneNumber;

import java.util.Locale;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;
import ro.ixsalia.buzzey.helpers.KeyboardHelper;
import ro.ixsalia.buzzey.helpers.LanguageHelper;
import ro.ixsalia.buzzey.helpers.ReflectionHelper;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;

/**
 * Phone number input made of a country picker and a number field. The picker is linked to the
 * field to build the full international number.
 */
public class PhoneNumberInputView extends LinearLayout {
    /**
     * Static, so callers can dismiss an open dialog without holding the view. There is one slot
     * for all instances, so a newer dialog replaces the reference to an older one.
     */
    private static AppCompatDialog phoneNumberValidationDialog;
    private static Dialog countryCodeDialog;

    private String currentCountryNameCode;
    private boolean isFocusingPhoneNumberField;

    private OneParameterRunnable countryChangedRunnable;
    private OneParameterRunnable phoneNumberValidatedRunnable;

    private ExtendedCountryCodePicker countryCodePicker;
    private EditText phoneNumberField;

    private int countryCodePickerFontSize;
    private Typeface countryCodePickerTypeface;

    public PhoneNumberInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
        // Must follow initialize: the attribute setters use the picker and field found there.
        loadAttributes(context, attrs);
    }

    public static void dismissPhoneNumberValidationDialog() {
        if (phoneNumberValidationDialog != null && phoneNumberValidationDialog.isShowing()) {
            phoneNumberValidationDialog.dismiss();
        }
        // Cleared even when the dialog is not showing, so a later call never dismisses a stale
        // dialog.
        phoneNumberValidationDialog = null;
    }

    public static void dismissCountryCodePickerDialog() {
        if (countryCodeDialog != null && countryCodeDialog.isShowing()) {
            countryCodeDialog.dismiss();
        }
        countryCodeDialog = null;
    }

    /**
     * Empty input brings up the keyboard and reports null. Otherwise the user confirms the
     * formatted number: confirming reports the full number, and editing reports null.
     */
    public void validateInputPhoneNumber() {
        Context context = getContext();
        Editable phoneNumberEditable = phoneNumberField.getText();

        if (phoneNumberEditable.toString().isEmpty()) {
            KeyboardHelper.showKeyboard(phoneNumberField);
            if (phoneNumberValidatedRunnable != null) {
                phoneNumberValidatedRunnable.run(null);
            }
        } else {
            KeyboardHelper.hideKeyboard(phoneNumberField);
            // Any earlier confirmation dialog is closed first, so only one is tracked in the
            // static field.
            dismissPhoneNumberValidationDialog();
            phoneNumberValidationDialog = DialogHelper.showDialog(context,
                    dialogBuilder -> dialogBuilder.setTitle(R.string.phone_number_input_confirm_number_title)
                            .setMessage(String.format(context.getString(R.string.phone_number_input_confirm_number_label), getFormattedInternationalPhoneNumber()))
                            .setDialogType(DialogHelper.DialogType.WARNING)
                            .addDialogButtonOption(new DialogHelper.DialogButtonOptionBuilder().setTitle(R.string.phone_number_input_confirm_number_button).setButtonAction(() -> {
                                phoneNumberValidationDialog = null;
                                if (phoneNumberValidatedRunnable != null) {
                                    phoneNumberValidatedRunnable.run(getInternationalPhoneNumber());
                                }
                            }).build())
                            .addDialogButtonOption(new DialogHelper.DialogButtonOptionBuilder().setTitle(R.string.phone_number_input_edit_number_button).setButtonAction(() -> {
                                phoneNumberValidationDialog = null;
                                // The keyboard is requested 300 ms later rather than while the
                                // dialog is still closing.
                                phoneNumberField.postDelayed(() -> {
                                    KeyboardHelper.showKeyboard(phoneNumberField);
                                }, 300);

                                if (phoneNumberValidatedRunnable != null) {
                                    phoneNumberValidatedRunnable.run(null);
                                }
                            }).build()));
        }
    }

    /**
     * Gets the hint shown when no phone number is entered in the {@link #phoneNumberField}.
     *
     * @return the hint associated to the {@link #phoneNumberField}.
     */
    public String getHint() {
        CharSequence hint = phoneNumberField.getHint();
        return hint != null ? hint.toString() : null;
    }

    /**
     * Sets the hint shown when no phone number is entered in the {@link #phoneNumberField}.
     *
     * @param hintString the hint associated to the {@link #phoneNumberField}.
     */
    public void setHint(String hintString) {
        phoneNumberField.setHint(hintString);
    }

    /**
     * Sets the hint shown when no phone number is entered in the {@link #phoneNumberField}.
     *
     * @param hintStringResource the hint string resource associated to the {@link #phoneNumberField}.
     */
    public void setHint(int hintStringResource) {
        phoneNumberField.setHint(hintStringResource);
    }

    /**
     * Gets the phone number input by the user with the country calling code, prefixed by a plus "+" sign.
     *
     * @return the international phone number (with the country code).
     */
    public String getInternationalPhoneNumber() {
        // This depends on the number field being registered with the picker in initialize.
        return countryCodePicker.getFullNumberWithPlus();
    }

    /** The selected country calling code with a plus "+" sign: the start of the international phone number. */
    public String getSelectedCountryCodeWithPlus() {
        return countryCodePicker.getSelectedCountryCodeWithPlus();
    }

    /**
     * Sets the plain phone number (without the country code).
     *
     * @param phoneNumber the phone number to set.
     */
    public void setPhoneNumber(String phoneNumber) {
        // Parsed at once, so a preset number is normalized without waiting for focus loss. Text
        // that fails to parse stays as typed.
        phoneNumberField.setText(phoneNumber);
        parsePhoneNumber(phoneNumberField.getContext());
    }

    /**
     * Constructs a standard phone number format given the current country calling code and the inputted phone number,
     * separated by spaces.
     *
     * @return the formatted entire phone number (with country code).
     */
    public String getFormattedInternationalPhoneNumber() {
        // The field text is joined as typed: code "+40" and text "712 345 678" give "+40 712 345
        // 678".
        return countryCodePicker.getSelectedCountryCodeWithPlus() + " " + phoneNumberField.getText();
    }

    /**
     * Gets the font color used to render the {@link #phoneNumberField}.
     *
     * @return the text color associated to the {@link #phoneNumberField}.
     */
    public int getTextColor() {
        ColorStateList colors = phoneNumberField.getTextColors();
        // The empty state set asks for the color with no state, falling back to the default color.
        return colors.getColorForState(new int[]{}, colors.getDefaultColor());
    }

    /**
     * Sets the font color used to render the {@link #phoneNumberField}.
     *
     * @param color the text color associated to the {@link #phoneNumberField}.
     */
    public void setTextColor(int color) {
        phoneNumberField.setTextColor(color);
    }

    /**
     * Gets the typeface used to render the {@link #phoneNumberField}.
     *
     * @return the text typeface associated to the {@link #phoneNumberField}.
     */
    public Typeface getTextTypeface() {
        return phoneNumberField.getTypeface();
    }

    /**
     * Sets the typeface used to render the {@link #phoneNumberField}.
     *
     * @param typeface the typeface associated to the {@link #phoneNumberField}.
     */
    public void setTextTypeface(Typeface typeface) {
        phoneNumberField.setTypeface(typeface);
    }

    /**
     * Gets the font size used to render the {@link #phoneNumberField}.
     *
     * @return the font size associated to the {@link #phoneNumberField}.
     */
    public float getTextFontSize() {
        return phoneNumberField.getTextSize();
    }

    /**
     * Sets the font size used to render the {@link #phoneNumberField}.
     *
     * @param size the font size associated to the {@link #phoneNumberField}.
     */
    public void setTextFontSize(float size) {
        // Pixels, matching getTextSize and the dimension read in loadAttributes, so a get followed
        // by a set keeps the size.
        phoneNumberField.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * Gets the label color used to render the {@link #countryCodePicker}.
     *
     * @return the label color associated to the {@link #countryCodePicker}.
     */
    public int getLabelColor() {
        return countryCodePicker.getContentColor();
    }

    /**
     * Sets the label color used to render the {@link #countryCodePicker}.
     *
     * @param color the label color associated to the {@link #countryCodePicker}.
     */
    public void setLabelColor(int color) {
        countryCodePicker.setContentColor(color);
    }

    /**
     * Sets the label typeface used to render the {@link #countryCodePicker}.
     *
     * @param typeface the label typeface associated to the {@link #countryCodePicker}.
     */
    public void setLabelTypeface(Typeface typeface) {
        countryCodePickerTypeface = typeface;
        countryCodePicker.setTypeFace(countryCodePickerTypeface);
    }

    /**
     * Sets the label font size used to render the {@link #countryCodePicker}.
     *
     * @param size the label font size associated to the {@link #countryCodePicker}.
     */
    public void setLabelFontSize(float size) {
        // The fraction is dropped first, so 12.7 acts as 12. Flag and arrow then scale from it: 12
        // gives a flag of 18 and an arrow of 24.
        countryCodePickerFontSize = (int) size;
        countryCodePicker.setFlagSize((int) (1.5 * countryCodePickerFontSize));
        countryCodePicker.setTextSize(countryCodePickerFontSize);
        countryCodePicker.setArrowSize(2 * countryCodePickerFontSize);
    }

    /**
     * Checks whether the view is enabled, based on the state of the {@link #countryCodePicker}.
     *
     * @return {@code true} if the view is enabled, {@code false} otherwise.
     */
    @Override
    public boolean isEnabled() {
        // Only the picker is read. setEnabled keeps the picker and the field in step, so the
        // picker stands for the whole view.
        return countryCodePicker.isEnabled();
    }

    /**
     * Sets the clickability on the view. Enabling this will change the state of the {@link CountryCodePicker} and the
     * {@link #phoneNumberField}.
     *
     * @param enabled {@code true} if the view has to be clickable, {@code false} otherwise.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // The picker's clickability is set apart from its enabled state, so both are changed
        // together.
        countryCodePicker.setCcpClickable(enabled);
        countryCodePicker.setEnabled(enabled);
        phoneNumberField.setEnabled(enabled);
    }

    /**
     * Inflates the custom view and loads the layout views.
     *
     * @param context the context in which the view should be initialized.
     */
    private void initialize(Context context) {
        configureFocus();

        // Runs before the layout is inflated, so the added language exists before the picker is
        // created.
        configureRomanianLanguageAvailability(context);

        View phoneNumberInputView = LayoutInflater.from(context).inflate(R.layout.custom_view_phone_number_input, this, true);
        countryCodePicker = phoneNumberInputView.findViewById(R.id.country_code_picker);
        phoneNumberField = phoneNumberInputView.findViewById(R.id.phone_number_field);

        configureCountryCodePickerTranslations(context);

        // Skipped in the layout editor preview. Without this link, the picker's full number and
        // setFullNumber have no field to work with.
        if (!this.isInEditMode()) {
            countryCodePicker.registerCarrierNumberEditText(phoneNumberField);
        }

        countryCodePicker.setOnCountryChangeListener(() -> {
            String newCountryNameCode = countryCodePicker.getSelectedCountryNameCode();
            // currentCountryNameCode starts null, so the first change only records the country.
            // Later callbacks notify only when the code really differs.
            if (currentCountryNameCode != null && !currentCountryNameCode.equals(newCountryNameCode) && countryChangedRunnable != null) {
                countryChangedRunnable.run(newCountryNameCode);
            }
            currentCountryNameCode = newCountryNameCode;
        });

        countryCodePicker.setDialogEventsListener(new CountryCodePicker.DialogEventsListener() {
            @Override
            public void onCcpDialogOpen(Dialog dialog) {
                // The field gains focus while the country dialog is open and loses it when the
                // dialog closes. Losing focus reparses the number under the selected country.
                phoneNumberField.requestFocus();
                // Kept so dismissCountryCodePickerDialog can close it from outside the view.
                countryCodeDialog = dialog;
            }

            @Override
            public void onCcpDialogDismiss(DialogInterface dialogInterface) {
                phoneNumberField.clearFocus();
                countryCodeDialog = null;
            }

            @Override
            public void onCcpDialogCancel(DialogInterface dialogInterface) {
                phoneNumberField.clearFocus();
                countryCodeDialog = null;
            }
        });

        phoneNumberField.setOnFocusChangeListener((view, focused) -> {
            if (!focused) {
                // Reformats when the field loses focus.
                parsePhoneNumber(context);
            }
        });

        phoneNumberField.setOnEditorActionListener((textView, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                validateInputPhoneNumber();
                // Returning true consumes Done, so the default editor action does not also run.
                return true;
            }
            return false;
        });
    }

    /**
     * Configures the focus and any focusing behavior for the entire view.
     */
    private void configureFocus() {
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        // Focusing the container brings up the keyboard for the number field. The flag set here
        // keeps the matching focus loss from hiding it again.
        this.setOnFocusChangeListener((view, focused) -> {
            if (focused) {
                isFocusingPhoneNumberField = true;
                KeyboardHelper.showKeyboard(phoneNumberField);
            } else {
                if (!isFocusingPhoneNumberField) {
                    KeyboardHelper.hideKeyboard(phoneNumberField);
                }
                isFocusingPhoneNumberField = false;
            }
        });
    }

    /**
     * Adds Romanian to the Country Code Picker languages when the configuration language is Romanian.
     *
     * @param context the context where the view is created.
     */
    private void configureRomanianLanguageAvailability(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // Locale.US keeps the uppercase comparison independent of the device locale.
        if (LanguageHelper.getConfigurationLanguageCode(configuration).toUpperCase(Locale.US).equals("RO")) {
            ReflectionHelper.addEnumValue(CountryCodePicker.Language.class, "ROMANIAN", 37, "ro");
        }
    }

    /**
     * Configures the translated values for the Country Code Picker dialogs.
     *
     * @param context the context where the Country Code Picker is created.
     */
    private void configureCountryCodePickerTranslations(Context context) {
        countryCodePicker.setCustomDialogTextProvider(new CountryCodePicker.CustomDialogTextProvider() {
            @Override
            public String getCCPDialogTitle(CountryCodePicker.Language language, String s) {
                // Texts come from app resources, so the language and default text passed in are
                // ignored.
                return getContext().getString(R.string.phone_number_input_country_search_title);
            }

            @Override
            public String getCCPDialogSearchHintText(CountryCodePicker.Language language, String s) {
                return getContext().getString(R.string.phone_number_input_country_search_hint);
            }

            @Override
            public String getCCPDialogNoResultACK(CountryCodePicker.Language language, String s) {
                return getContext().getString(R.string.phone_number_input_country_search_no_result_found);
            }
        });
    }

    /**
     * Formats the inputted phone number in a valid international format.
     *
     * @param context the context where the phone number is being parsed.
     */
    private void parsePhoneNumber(Context context) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.createInstance(context);
        String currentCountryNameCode = countryCodePicker.getSelectedCountryNameCode();

        try {
            // The selected country is the default region, used when the text carries no leading
            // "+".
            PhoneNumber phoneNumber = phoneUtil.parse(phoneNumberField.getText().toString(), currentCountryNameCode);
            String formattedNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            // The picker receives the number in international form, including its country code.
            countryCodePicker.setFullNumber(formattedNumber);
        } catch (NumberParseException ignored) {
            //no need to format if it can't be parsed
        }
    }

    /**
     * Loads the custom layout attributes (hint, label style and phone number text style) if any custom values have been
     * given.
     *
     * @param context        the context in which this view is being called.
     * @param viewAttributes the custom view attributes passed to this {@link View}.
     */
    private void loadAttributes(Context context, AttributeSet viewAttributes) {
        // Raw indexes 0 to 7 must match the attribute positions in
        // R.styleable.PhoneNumberInputView. Changing that attribute set can shift them.
        TypedArray typedArray = context.obtainStyledAttributes(viewAttributes, R.styleable.PhoneNumberInputView);
        setHint(typedArray.getString(0));
        // A missing number attribute passes null, which leaves the field empty. Parsing the empty
        // text then fails quietly.
        setPhoneNumber(typedArray.getString(4));

        // Missing colors fall back to transparent, and missing sizes to 12 pixels.
        setLabelColor(typedArray.getColor(1, Color.TRANSPARENT));
        setLabelFontSize(typedArray.getDimension(3, 12));

        int labelTypefaceId = typedArray.getResourceId(2, -1);
        // A missing font gives the -1 default. Real resource ids are positive, so only an actual
        // font is loaded.
        if (labelTypefaceId > 0) {
            setLabelTypeface(ResourcesCompat.getFont(context, labelTypefaceId));
        }

        setTextColor(typedArray.getColor(5, Color.TRANSPARENT));
        setTextFontSize(typedArray.getDimension(7, 12));

        int phoneNumberTypefaceId = typedArray.getResourceId(6, -1);
        if (phoneNumberTypefaceId > 0) {
            setTextTypeface(ResourcesCompat.getFont(context, phoneNumberTypefaceId));
        }

        // Recycled only after every value has been read.
        typedArray.recycle();
    }

    public OneParameterRunnable getCountryChangedRunnable() {
        return countryChangedRunnable;
    }

    public void setCountryChangedRunnable(OneParameterRunnable countryChangedRunnable) {
        this.countryChangedRunnable = countryChangedRunnable;
    }

    /**
     * Returns the truncated size stored by setLabelFontSize, not the value that was passed in.
     */
    public float getLabelFontSize() {
        return countryCodePickerFontSize;
    }

    public Typeface getLabelTypeface() {
        return countryCodePickerTypeface;
    }

    public OneParameterRunnable getPhoneNumberValidatedRunnable() {
        return phoneNumberValidatedRunnable;
    }

    public void setPhoneNumberValidatedRunnable(OneParameterRunnable<String> phoneNumberValidatedRunnable) {
        this.phoneNumberValidatedRunnable = phoneNumberValidatedRunnable;
    }
}
