/*
 * Reads one value from a JSON object, using the runtime type of the caller's default value to
 * choose how it is converted: doubles, longs, date-times parsed from strings, lists copied from
 * arrays, or the raw value otherwise. A missing key or a value that cannot be converted yields the
 * default, so callers always get a usable value.
 */
package ro.ixsalia.buzzey.helpers;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.ixsalia.buzzey.components.DebugLog;

public abstract class JsonHelper {

    public static Object getValue(JSONObject json, String key, Object defaultValue) {
        // A missing key skips all conversion and returns the default.
        if (json.has(key)) {
            try {
                if (defaultValue instanceof Double) {
                    // getDouble and getLong also accept numeric strings, converting them.
                    return json.getDouble(key);
                }
                else if (defaultValue instanceof Long) {
                    return json.getLong(key);
                }
                else if (defaultValue instanceof  LocalDateTime) {
                    return FormattingHelper.getDateTimeFromString(json.getString(key));
                }
                else if (defaultValue instanceof List) {
                    JSONArray jsonArray = json.getJSONArray(key);

                    int size = jsonArray.length();
                    List localArrayList = new ArrayList();

                    for (int i = 0; i < size; i++)
                    {
                        // Elements are copied as they are stored in the array, with no conversion
                        // to the type of the default list.
                        localArrayList.add(jsonArray.get(i));
                    }

                    return localArrayList;
                }

                // Any other default, including null, gets the raw value with no conversion.
                return json.get(key);
            } catch (JSONException exception) {
                DebugLog.error("Object with default value " + defaultValue + ", for key " + key + ", is of type " + defaultValue.getClass() + " and could not be retrieved from the JSON!");
            }
        }

        // Reached both when the key is missing and after a conversion error was logged.
        return defaultValue;
    }


}
