/*
 * Converts between Java arrays, collections, lists, OrderedHashMap and org.json values, with the
 * caller supplying a factory or converter for each element. JSON problems are swallowed rather
 * than thrown. Elements that are not JSON objects, or whose conversion throws JSONException, are
 * dropped, and strings that fail to parse are treated as an empty array or object. The list
 * methods use raw types, so the element type of the result is not checked.
 */
package ro.ixsalia.buzzey.helpers;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.ixsalia.buzzey.components.OrderedHashMap;
import ro.ixsalia.buzzey.components.interfaces.runnables.OneParameterReturningRunnable;

public abstract class CollectionsHelper {

    /**
     * Returns a new list with one result per element, in array order, including null results; an
     * empty array gives an empty list.
     */
    public static <T, R> List<R> map(@NonNull T[] array, @NonNull OneParameterReturningRunnable<T, R> mapFunction) {
        List list = new ArrayList();
        for (T object : array) list.add(mapFunction.run(object));
        return list;
    }




    public static <T, R> List<R> map(@NonNull Collection<T> collection, @NonNull OneParameterReturningRunnable<T, R> mapFunction) {
        List list = new ArrayList();
        for (T object : collection) list.add(mapFunction.run(object));
        return list;
    }




    /**
     * Any element that is not a JSON object makes getJSONObject throw, so it is skipped. For
     * example, [{"a":1}, 5, {"b":2}] yields two items built from indices 0 and 2. Exceptions other
     * than JSONException still propagate.
     */
    public static List fromJSONArray(@NonNull JSONArray jsonArray, @NonNull OneParameterReturningRunnable factoryMethod) {
        List list = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            try { list.add(factoryMethod.run(jsonArray.getJSONObject(i))); }
            catch (JSONException ignore) { }
        }
        return list;
    }




    /**
     * Walks the keys in the order JSONObject.keys() returns them. A key whose value is not an
     * object is skipped. The key and value converters decide what goes into the map.
     */
    public static <K, V> OrderedHashMap<K, V> fromJSONObject(@NonNull JSONObject jsonObject,
                                                @NonNull OneParameterReturningRunnable<String, K> keyFactoryMethod,
                                                @NonNull OneParameterReturningRunnable<JSONObject, V> objectFactoryMethod) {
        OrderedHashMap map = new OrderedHashMap();
        for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
            String key = it.next();
            try { map.put(keyFactoryMethod.run(key), objectFactoryMethod.run(jsonObject.getJSONObject(key))); }
            catch (JSONException ignore) { }
        }

        return map;
    }




    /**
     * Input that cannot be parsed leaves the empty array in place, so the result is an empty list
     * instead of an exception.
     */
    public static List fromJSONArrayString(@NonNull String jsonArrayString, @NonNull OneParameterReturningRunnable factoryMethod) {
        JSONArray jsonArray = new JSONArray();
        try { jsonArray = new JSONArray(jsonArrayString); }
        catch (JSONException ignore) { }
        return fromJSONArray(jsonArray, factoryMethod);
    }




    /**
     * An unparsable string falls back to an empty object and yields an empty map.
     */
    public static <K, V> OrderedHashMap<K, V> fromJSONObjectString(@NonNull String jsonObjectString,
                                                      @NonNull OneParameterReturningRunnable<String, K> keyFactoryMethod,
                                                      @NonNull OneParameterReturningRunnable<JSONObject, V> objectFactoryMethod) {
        JSONObject jsonObject = new JSONObject();
        try { jsonObject = new JSONObject(jsonObjectString); }
        catch (JSONException ignore) { }
        return fromJSONObject(jsonObject, keyFactoryMethod, objectFactoryMethod);
    }






    /**
     * A JSONException from the converter drops only that element. The other elements stay in their
     * original order.
     */
    public static JSONArray toJSONArray(@NonNull List list, @NonNull ConvertToJSONRunnable converter) {
        JSONArray jsonArray = new JSONArray();
        for (Object object : list) {
            try { jsonArray.put(converter.run(object)); }
            catch (JSONException ignore) { }
        }
        return jsonArray;
    }




    /**
     * Iterating the map yields its values. Each JSON key is derived from a value through
     * keyConverter, whose result is cast to String, so it must return a String or the cast throws.
     */
    public static <V> JSONObject toJSONObject(@NonNull OrderedHashMap<?, V> map,
                                          @NonNull OneParameterReturningRunnable<V, ?> keyConverter,
                                          @NonNull ConvertToJSONRunnable<V> objectConverter) {
        JSONObject jsonObject = new JSONObject();
        for (V key : map) {
            try { jsonObject.put((String) keyConverter.run(key), objectConverter.run(key)); }
            catch (JSONException ignore) { }
        }
        return jsonObject;
    }




    /**
     * Serialises with an indent of four spaces and falls back to "[]" if toString throws.
     */
    public static String toJSONArrayString(@NonNull List list, @NonNull ConvertToJSONRunnable converter) {
        String jsonString = "[]";
        try { jsonString = toJSONArray(list, converter).toString(4); }
        catch (JSONException ignore) { }
        return jsonString;
    }




    /**
     * Same as the array version, with "{}" as the fallback.
     */
    public static <V> String toJSONObjectString(@NonNull OrderedHashMap<?, V> map,
                                            @NonNull OneParameterReturningRunnable<V, ?> keyConverter,
                                            @NonNull ConvertToJSONRunnable<V> objectConverter) {
        String jsonString = "{}";
        try { jsonString = toJSONObject(map, keyConverter, objectConverter).toString(4); }
        catch (JSONException ignore) { }
        return jsonString;
    }




    /**
     * Lets converters throw JSONException; the toJSON methods catch it for each element
     * separately.
     */
    public interface ConvertToJSONRunnable<T> {
        JSONObject run(T object) throws JSONException;
    }

}
