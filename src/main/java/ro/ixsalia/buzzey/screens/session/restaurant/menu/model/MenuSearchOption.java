/*
 * Three on/off menu search settings, one each for product names, product descriptions and category
 * names, each backed by a flag stored through DataPersistenceHelper. initializeOptionsList builds
 * one option per key. Each option loads its stored flag with a default of true and writes it
 * straight back, so every key is stored from then on. setValue updates the field and storage
 * together, and isOptionActive reads storage directly without an instance.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.model;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ro.ixsalia.buzzey.R;
import ro.ixsalia.buzzey.helpers.DataPersistenceHelper;
import ro.ixsalia.buzzey.model.option.Option;
import ro.ixsalia.buzzey.model.option.OptionViewHolder;

public class MenuSearchOption implements Option {

    public enum PersistenceKeys {
        PRODUCT_NAMES,
        PRODUCT_DESCRIPTIONS,
        CATEGORY_NAMES
    }

    private final PersistenceKeys optionKey;
    private final int optionName;
    private boolean value;

    /**
     * Reads storage directly with a default of false; once initializeOptionsList has run, each key
     * is stored, so this returns the value the options list shows.
     */
    public static boolean isOptionActive(Context context, PersistenceKeys optionKey) {
        return (boolean)DataPersistenceHelper.getValue(context, getOptionKeyString(optionKey), false);
    }

    /**
     * Always returns the three options in the same order: product names, descriptions, category
     * names.
     */
    public static List initializeOptionsList(Context context) {
        List<MenuSearchOption> options = new ArrayList<>();
        options.add(new MenuSearchOption(context, PersistenceKeys.PRODUCT_NAMES, R.string.menu_option_product_names, true));
        options.add(new MenuSearchOption(context, PersistenceKeys.PRODUCT_DESCRIPTIONS, R.string.menu_option_product_descriptions, true));
        options.add(new MenuSearchOption(context, PersistenceKeys.CATEGORY_NAMES, R.string.menu_option_category_names, true));
        return options;
    }

    /**
     * Key is built from the class and the constant name; renaming either leaves earlier stored
     * values unreachable.
     */
    private static String getOptionKeyString(PersistenceKeys optionKey) {
        // The key is Class.toString() plus "." plus the constant name, e.g. "class
        // ro.ixsalia.buzzey.screens.session.restaurant.menu.model.MenuSearchOption.PRODUCT_NAMES".
        // Renaming the class, package or constants loses stored values.
        return MenuSearchOption.class + "." + optionKey.name();
    }

    @Override
    public View getDisplayView(Context context) {
        return null;
    }

    @Override
    public void editOption(Context context, OptionViewHolder holder) {

    }

    @Override
    public int getName() {
        return optionName;
    }

    @Override
    public Boolean getValue() {
        return value;
    }

    /**
     * Writes through to storage on every call, even if the value is unchanged.
     */
    public void setValue(Context context, boolean newValue) {
        value = newValue;
        DataPersistenceHelper.setValue(context, getOptionKeyString(optionKey), newValue);
    }

    @Override
    public boolean showsSeparator() {
        return true;
    }

    /**
     * Private, so instances come only from initializeOptionsList.
     */
    private MenuSearchOption(Context context, PersistenceKeys optionKey, int name, boolean defaultValue) {
        this.optionKey = optionKey;
        this.optionName = name;
        // Going through setValue stores the resolved value, including the default true for a key
        // never saved before.
        this.setValue(context, (boolean)DataPersistenceHelper.getValue(context, getOptionKeyString(optionKey), defaultValue));
    }
}
