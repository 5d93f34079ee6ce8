/*
 * Shows a dialog that lists language codes as rows with a flag and a translated name, followed by
 * a Cancel button, and passes the chosen code to the caller's action. Only one selector dialog is
 * kept, in a static field, and showing a new one dismisses the previous one first. The row
 * builders are public so other screens can reuse the flag and name lookup.
 */
package ro.ixsalia.buzzey.helpers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.res.ResourcesCompat;

import com.hbb20.CCPCountry;

import java.util.List;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.components.drawables.BorderedDrawable;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;
import ro.ixsalia.buzzey.helpers.dialog_helper.DialogHelper;
import ro.ixsalia.buzzey.views.RoundedImageLabelView;

public abstract class LanguageSelectionHelper {

    //region Variables
    // views
    private static AppCompatDialog languageSelectorDialog;
    //endregion

    public static void showLanguageSelectorDialog(Context context, String wantedLanguageTitle, List<String> languages, OneParameterRunnable<String> action) {
        // One option per code, in list order, each running the caller's action with its own code.
        List<DialogHelper.DialogButtonOption> dialogButtonOptions = CollectionsHelper.map(languages, language -> new DialogHelper.DialogButtonOptionBuilder()
                .setButtonCustomSubview(createLanguageItemView(context, language))
                .setButtonAction(() -> action.run(language))
                .build());

        // Cancel carries no action and is added last, after every language.
        dialogButtonOptions.add(new DialogHelper.DialogButtonOptionBuilder()
                .setTitle(R.string.cancel)
                .build());

        // Dismisses any earlier selector so at most one is open.
        hideLanguageSelectorDialog();

        languageSelectorDialog = DialogHelper.showMessageDialog(context, builder -> builder.setTitle(wantedLanguageTitle)
                .setMessage(null)
                .setDialogType(DialogHelper.DialogType.INFO)
                .setDialogCancellable(true)
                .setDialogButtonOptions(dialogButtonOptions.toArray(new DialogHelper.DialogButtonOption[0])));

        // showMessageDialog may return null, and then no separator is added.
        if (languageSelectorDialog != null) {
            // The index given is that of Cancel; with three languages there are four options and
            // the index is 3.
            DialogHelper.addButtonSeparator(languageSelectorDialog, dialogButtonOptions.size() - 1);
        }
    }

    public static void hideLanguageSelectorDialog() {
        if (languageSelectorDialog != null && languageSelectorDialog.isShowing()) {
            languageSelectorDialog.dismiss();
        }
        // The reference is dropped even when the dialog had already closed.
        languageSelectorDialog = null;
    }

    public static RoundedImageLabelView createLanguageItemView(Context context, String languageCode) {
        RoundedImageLabelView languageItem = new RoundedImageLabelView(context);
        languageItem.setImage(imageForLanguageCode(languageCode));
        languageItem.setText(languageNameForLanguageCode(context, languageCode));

        // Border and image sizes are converted from dp to pixels; getDimension below already
        // returns pixels.
        float borderSize = DisplayHelper.dpToPx(context, 2);
        float borderRadius = DisplayHelper.dpToPx(context, 25);
        float textSize = context.getResources().getDimension(R.dimen.text_regular);
        float imageSize = DisplayHelper.dpToPx(context, 25);

        languageItem.setBorderWidths(new RectF(borderSize, borderSize, borderSize, borderSize));
        languageItem.setBorderCornerRadii(new BorderedDrawable.CornerRadii(borderRadius, borderRadius, borderRadius, borderRadius));
        languageItem.setImageDiameter(imageSize);
        languageItem.setTextColor(Color.WHITE);
        languageItem.setTextFontSize(textSize);
        languageItem.setTextTypeface(ResourcesCompat.getFont(context, R.font.lato_regular));
        // The row is not clickable or focusable; the click is handled by the button action set in
        // showLanguageSelectorDialog.
        languageItem.setClickable(false);
        languageItem.setFocusable(false);
        languageItem.setFocusableInTouchMode(false);

        return languageItem;
    }

    public static int imageForLanguageCode(String languageCode) {
        // English is shown with the flag of "gb"; any other language code is used directly as a
        // country code, so "ro" stays "ro".
        String countryCode = languageCode.equals("en") ? "gb" : languageCode;

        // Only the country code is filled in; the country is built just to obtain its flag
        // drawable id.
        CCPCountry defaultCountry = new CCPCountry(countryCode, "", "", -99);
        return defaultCountry.getFlagID();
    }

    public static String languageNameForLanguageCode(Context context, String languageCode) {
        // The name is looked up through TextHelper by passing the code together with the prefix
        // "menu_languages_".
        return TextHelper.findStringResourceValue(languageCode, "menu_languages_", context);
    }
}
