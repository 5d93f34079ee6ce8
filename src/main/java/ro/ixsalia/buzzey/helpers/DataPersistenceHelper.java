/*
 * Stores and reads values in the app's default SharedPreferences, and picks the typed getter or
 * setter from the runtime type of the default or stored value. Strings, longs, ints, floats and
 * booleans map to native preference types. Arrays are saved as a JSON array string and rebuilt
 * with reflection into an array of the default value's component type. Every write goes through
 * editPreferences, which opens one editor, applies a lambda's changes and commits synchronously.
 */
package ro.ixsalia.buzzey.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.lang.reflect.Array;

import org.json.JSONArray;

import ro.ixsalia.buzzey.components.DebugLog;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterRunnable;

/**
 * Helper methods used for getting, setting and removing persistent local data.
 */
public abstract class DataPersistenceHelper {
    /**
     * The default's runtime type alone decides which getter reads the key, so callers must pass a
     * default of the same type that was stored under it.
     */
    public static Object getValue(Context context, String key, Object defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Object result = null;

        // Null is tested in this first branch because the array branch calls getClass on the
        // default. getValue(context, key, null) returns the stored string, or null.
        if (defaultValue instanceof String || defaultValue == null) {
            result = preferences.getString(key, (String)defaultValue);
        }
        else if (defaultValue instanceof Long) {
            result = preferences.getLong(key, (Long)defaultValue);
        }
        else if (defaultValue instanceof Integer) {
            result = preferences.getInt(key, (Integer)defaultValue);
        }
        else if (defaultValue instanceof Float) {
            result = preferences.getFloat(key, (Float)defaultValue);
        }
        else if (defaultValue instanceof Boolean) {
            result = preferences.getBoolean(key, (Boolean)defaultValue);
        }
        else {
            Class<?> objectClass = defaultValue.getClass();
            if (objectClass.isArray()) {
                Class<?> componentType = objectClass.getComponentType();
                if (componentType != null) {
                    try {
                        // A missing key reads as "[]", so the result is an empty array, not the
                        // default; for example a default of new int[]{1, 2} with nothing stored
                        // yields new int[0].
                        JSONArray jsonArray = new JSONArray(preferences.getString(key, "[]"));
                        int objectsCount = jsonArray.length();
                        // For a primitive component such as int.class, this builds a real int[]
                        // rather than an Integer[].
                        result = Array.newInstance(componentType, objectsCount);
                        for (int i = 0; i < objectsCount; i++) {
                            // Array.set unboxes and widens each JSON element to the component
                            // type. An element that does not fit throws, and the catch below logs
                            // it and returns defaultValue.
                            // JSON reads stored floats back as doubles, so they are narrowed to
                            // float first.
                            Object element = jsonArray.get(i);
                            if (element instanceof Number && (componentType == float.class || componentType == Float.class)) {
                                element = ((Number) element).floatValue();
                            }
                            Array.set(result, i, element);
                        }
                    } catch (Exception e) {
                        DebugLog.error("Object with default value " + defaultValue + ", for key " + key + ", of type " + defaultValue.getClass() + " could not be parsed from storage!");
                        // Any parse or element-conversion failure discards the partly filled array
                        // and returns the caller's default.
                        result = defaultValue;
                    }
                }
                else {
                    DebugLog.error("Object with default value " + defaultValue + ", for key " + key + ", is of type " + defaultValue.getClass() + " and could not be retrieved!");
                }
            }
            else {
                // Unsupported non-array types are only logged, and result stays null rather than
                // falling back to the default.
                DebugLog.error("Object with default value " + defaultValue + ", for key " + key + ", is of type " + defaultValue.getClass() + " and could not be retrieved!");
            }
        }

        return result;
    }

    public static void setValue(Context context, final String key, final Object value) {
        editPreferences(context, editor -> putValue(editor, key, value));
    }

    public static void clearValue(Context context, final String key) {
        editPreferences(context, editor -> editor.remove(key));
    }

    /**
     * All keys are removed inside one editor, so they are committed together in a single commit.
     */
    public static void clearValues(Context context, final String[] keys) {
        editPreferences(context, editor -> {
            for (String key : keys) {
                editor.remove(key);
            }
        });
    }

    /**
     * commit() writes synchronously on the calling thread, so the changes are persisted before
     * this method returns.
     */
    private static void editPreferences(Context context, OneParameterRunnable<SharedPreferences.Editor> editation) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editation.run(editor);
        editor.commit();
    }

    private static void putValue(SharedPreferences.Editor editor, String key, Object value) {
        // Passing null to putString is documented as equivalent to remove(key), so
        // setValue(context, key, null) deletes the entry.
        if (value instanceof String || value == null) {
            editor.putString(key, (String)value);
        }
        else if (value instanceof Long) {
            editor.putLong(key, (Long)value);
        }
        else if (value instanceof Integer) {
            editor.putInt(key, (Integer)value);
        }
        else if (value instanceof Float) {
            editor.putFloat(key, (Float)value);
        }
        else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean)value);
        }
        else if(value.getClass().isArray()) {
            // Each element is boxed by Array.get and appended, so float[]{1.5f} is stored as
            // "[1.5]" and later read back as a double that getValue narrows to float.
            JSONArray jsonArray = new JSONArray();
            int objectsCount = Array.getLength(value);
            for (int i = 0; i < objectsCount; i++) {
                jsonArray.put(Array.get(value, i));
            }
            editor.putString(key, jsonArray.toString());
        }
        else {
            // An unsupported type writes nothing, but the caller's editor is still committed.
            DebugLog.error("Object with value " + value + ", for key " + key + ", is of type " + value.getClass() + " and could not be saved!");
        }
    }
}
