/*
 * Handles the interface-language setting, shown as a tappable purple language item instead of the
 * base Setting view. A tap climbs from the item to its row and its RecyclerView to find the
 * OptionViewHolder, then opens a picker over the languages in BuildConfig.TRANSLATIONS_ARRAY.
 * After a pick, the value goes out through the holder, the list is redrawn and the language is
 * applied to the app; on Android 13 and later it is also set as the app's system language.
 */
package ro.ixsalia.buzzey.screens.side_menu.settings.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Locale;

import ro.ixsalia.buzzey.BuildConfig;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.DataPersistenceHelper;
import ro.ixsalia.buzzey.helpers.LanguageHelper;
import ro.ixsalia.buzzey.helpers.LanguageSelectionHelper;
import ro.ixsalia.buzzey.helpers.ViewHelper;
import ro.ixsalia.buzzey.model.option.OptionViewHolder;
import ro.ixsalia.buzzey.views.RoundedImageLabelView;

public class LanguageSetting extends Setting
{
    /**
     * Static read for callers that have no Setting instance. It falls back to the device language
     * code, e.g. "en", the same default initializeSettingsList uses.
     */
    public static String getSettingValue(Context context)
    {
        return (String) DataPersistenceHelper.getValue(context, Setting.getSettingKeyString(Setting.PersistenceKeys.INTERFACE_LANGUAGE), Locale.getDefault().getLanguage());
    }

    /**
     * Writes only the stored value; a LanguageSetting that already exists keeps its old cached
     * value until it is built again.
     */
    public static void setSettingValue(Context context, String newValue)
    {
        DataPersistenceHelper.setValue(context, Setting.getSettingKeyString(Setting.PersistenceKeys.INTERFACE_LANGUAGE), newValue);
    }

    protected LanguageSetting(Context context, PersistenceKeys settingKey, int settingName, Object defaultValue)
    {
        super(context, settingKey, settingName, defaultValue);
    }

    @Override
    public View getDisplayView(Context context)
    {
        // The value is cast to String, which holds because this key stores a language code.
        RoundedImageLabelView languageItem = LanguageSelectionHelper.createLanguageItemView(context, (String) getValue());
        languageItem.setBackgroundResource(R.color.backgroundPurple);
        languageItem.setTextColor(ContextCompat.getColorStateList(context, R.color.press_selector_white));

        // Making the item clickable and focusable lets it take taps and show the press colours
        // from the text colour selector.
        languageItem.setClickable(true);
        languageItem.setFocusable(true);
        languageItem.setFocusableInTouchMode(true);

        languageItem.setOnClickListener(view ->
        {
            // The click starts on the item view, so the code climbs to the row view with id root
            // and then to its RecyclerView. getChildViewHolder expects a direct child of that
            // RecyclerView, so the row root must be that child; if any step fails, the tap does
            // nothing.
            ViewGroup viewGroupContainer = ViewHelper.findParent(view, R.id.root);
            if (viewGroupContainer != null)
            {
                RecyclerView optionsRecycler = ViewHelper.findParent(viewGroupContainer, RecyclerView.class);
                if (optionsRecycler != null)
                {
                    OptionViewHolder optionViewHolder = (OptionViewHolder) optionsRecycler.getChildViewHolder(viewGroupContainer);
                    if (optionViewHolder != null)
                    {
                        editOption(context, optionViewHolder);
                    }
                }
            }
        });

        return languageItem;
    }

    @Override
    public boolean showsSeparator()
    {
        return false;
    }

    @Override
    public void editOption(Context context, OptionViewHolder optionViewHolder)
    {
        LanguageSelectionHelper.showLanguageSelectorDialog(context,
                                                           context.getString(R.string.settings_interface_language),
                                                           Arrays.asList(BuildConfig.TRANSLATIONS_ARRAY),
                                                           selectedLanguage ->
                                                           {
                                                               // Sends the pick through the holder to the adapter's
                                                               // change callback; in SettingsActivity that callback
                                                               // stores it with Setting.setValue.
                                                               optionViewHolder.invokeWithValue(selectedLanguage);

                                                               RecyclerView parentRecycler = ViewHelper.findParent(optionViewHolder.itemView,
                                                                                                                   RecyclerView.class);
                                                               if (parentRecycler != null)
                                                               {
                                                                   RecyclerView.Adapter parentRecyclerAdapter = parentRecycler.getAdapter();
                                                                   if (parentRecyclerAdapter != null)
                                                                   {
                                                                       // A full redraw rebuilds this row's display view, so
                                                                       // it shows the new language.
                                                                       parentRecyclerAdapter.notifyDataSetChanged();
                                                                   }
                                                               }

                                                               // The per-app system language is set only from
                                                               // TIRAMISU (API 33); older versions get only the
                                                               // applyCurrentLanguageToApp step below.
                                                               if (android.os.Build.VERSION.SDK_INT >=
                                                                       android.os.Build.VERSION_CODES.TIRAMISU)
                                                               {
                                                                   LanguageHelper.setCurrentAppSystemLanguage(selectedLanguage);
                                                               }

                                                               // Runs on every version, after the stored value and
                                                               // the list have been updated.
                                                               LanguageHelper.applyCurrentLanguageToApp(context);
                                                           });
    }
}
