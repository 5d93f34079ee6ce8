/*
 * Models one stored user preference and builds the list shown on the settings screen. Each Setting
 * keeps its key, a string resource for its label and a cached value. Values are stored through
 * DataPersistenceHelper under a key built from the class name and the enum constant name. Building
 * a Setting reads the stored value, or the default, and writes it straight back, so the default is
 * saved on first build. The base class has no custom view and no edit action; LanguageSetting
 * overrides both.
 */
package ro.ixsalia.buzzey.screens.side_menu.settings.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ro.ixsalia.buzzey.Constants;
import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.DataPersistenceHelper;
import ro.ixsalia.buzzey.model.option.Option;
import ro.ixsalia.buzzey.model.option.OptionViewHolder;
import ro.ixsalia.buzzey.screens.table_marker_scanner.table_qr_code_scanner.component.TableQRCodeScanner;

public class Setting implements Option
{
    /**
     * Constant names form part of the stored keys, so renaming one loses its saved value.
     */
    public enum PersistenceKeys
    {
        INTERFACE_LANGUAGE,
        USE_CONFIRMATION_DIALOGS,
        SEND_CALL_WAITER_NOTIFICATION_REMINDERS,
        USE_REQUEST_ANSWER_SOUNDS,
        VIBRATE_WHEN_REQUESTS_ARE_UPDATED,
        MATCH_STRICT_DIACRITICS_IN_SEARCHES,
        AUTO_QR_SCANNER_LOW_LIGHT_LED,
        USE_FULL_COLOR_NOTIFICATION_ICONS
    };

    public static Object getSettingValue(Context context, PersistenceKeys settingKey, Object defaultValue)
    {
        return DataPersistenceHelper.getValue(context, getSettingKeyString(settingKey), defaultValue);
    }

    /**
     * Use only for keys that hold Boolean values. A missing value gives false, but a stored String
     * such as the interface language would fail the cast.
     */
    public static boolean isSettingActive(Context context, PersistenceKeys settingKey)
    {
        return (boolean)getSettingValue(context, settingKey, false);
    }

    /**
     * The order in which settings are added is the order of the rows on screen.
     */
    public static List initializeSettingsList(final Context context)
    {
        List<Setting> result = new ArrayList<>();

        result.add(new LanguageSetting(context, Setting.PersistenceKeys.INTERFACE_LANGUAGE, R.string.settings_interface_language, Locale.getDefault().getLanguage()));
        result.add(new Setting(context, PersistenceKeys.USE_CONFIRMATION_DIALOGS,
                R.string.settings_use_confirmation_dialogs, true));
        result.add(new Setting(context, PersistenceKeys.SEND_CALL_WAITER_NOTIFICATION_REMINDERS,
                R.string.settings_send_call_waiter_notification_reminders, true));
        result.add(new Setting(context, PersistenceKeys.USE_REQUEST_ANSWER_SOUNDS,
                R.string.settings_use_request_answer_sounds, true));
        result.add(new Setting(context, PersistenceKeys.VIBRATE_WHEN_REQUESTS_ARE_UPDATED,
                R.string.settings_vibrate_when_requests_are_updated, true));
        result.add(new Setting(context, PersistenceKeys.MATCH_STRICT_DIACRITICS_IN_SEARCHES,
                R.string.settings_strict_match_of_diacritics_in_searches, false));

        // The LED option is listed only when the scanner instance is a TableQRCodeScanner and the
        // device reports a camera flash. Otherwise it is left out, and isSettingActive returns
        // false for it unless a value was saved earlier.
        if (Constants.TABLE_MARKER_SCANNER_INSTANCE instanceof TableQRCodeScanner && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
        {
            result.add(new Setting(context, PersistenceKeys.AUTO_QR_SCANNER_LOW_LIGHT_LED,
                                   R.string.settings_auto_qr_scanner_low_light_led, false));
        }

        result.add(new Setting(context, PersistenceKeys.USE_FULL_COLOR_NOTIFICATION_ICONS,
                R.string.settings_use_full_color_notification_icons, false));

        return result;
    }

    /**
     * Updates the cached value and the stored value together; the constructor also goes through
     * here.
     */
    public void setValue(Context context, Object value)
    {
        this.value = value;
        DataPersistenceHelper.setValue(context, getSettingKeyString(settingKey), value);
    }

    protected Setting(Context context, PersistenceKeys settingKey, int settingName, Object defaultValue)
    {
        this.settingKey = settingKey;
        this.settingName = settingName;
        // If nothing is stored for USE_CONFIRMATION_DIALOGS, the default true is read and written
        // back, so later isSettingActive calls return true even without this list.
        setValue(context, DataPersistenceHelper.getValue(context, getSettingKeyString(settingKey), defaultValue));
    }

    protected static String getSettingKeyString(PersistenceKeys settingKey)
    {
        // Class.toString() adds a "class " prefix. This gives keys such as "class
        // ro.ixsalia.buzzey.screens.side_menu.settings.model.Setting.USE_CONFIRMATION_DIALOGS",
        // so moving or renaming this class changes every key.
        return Setting.class + "." + settingKey.name();
    }

    @Override
    public int getName()
    {
        return settingName;
    }

    @Override
    public Object getValue()
    {
        return value;
    }

    @Override
    public boolean showsSeparator()
    {
        return true;
    }

    /**
     * Returns null here; LanguageSetting returns its language item instead.
     */
    public View getDisplayView(Context context)
    {
        return null;
    }

    /**
     * Does nothing here; only LanguageSetting opens an editor.
     */
    public void editOption(Context context, OptionViewHolder optionViewHolder)
    {

    }

    private final PersistenceKeys settingKey;
    private final int settingName;
    /**
     * Not final, because setValue replaces it. getValue returns this cached copy, not a fresh read
     * from storage.
     */
    private Object value;
}
