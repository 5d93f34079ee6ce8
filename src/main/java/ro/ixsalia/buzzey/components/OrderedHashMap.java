package ro.ixsalia.buzzey.components;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ro.ixsalia.buzzey.components.interfaces.PaddedPrintable;

/**
 * A hash map that keeps its keys in insertion order and is itself a collection of its values, so
 * iterating it yields the values in key order. Keys are also reachable by position. Serializable,
 * as the order lines holding one travel in intents.
 */
public class OrderedHashMap<K, V> extends AbstractCollection<V> implements PaddedPrintable, Serializable {

    private static final String INDENT = "    ";

    private final List<K> keys = new ArrayList<>();
    private final Map<K, V> values = new HashMap<>();

    /**
     * Replacing the value of an existing key keeps the key's position. Returns the previous value.
     */
    public V put(K key, V value) {
        if (!values.containsKey(key)) {
            keys.add(key);
        }
        return values.put(key, value);
    }

    /**
     * Puts the pair at the given position; an existing key is moved there.
     */
    public void insert(int index, K key, V value) {
        keys.remove(key);
        keys.add(Math.min(index, keys.size()), key);
        values.put(key, value);
    }

    public V get(K key) {
        return values.get(key);
    }

    public V get(int index) {
        return values.get(keys.get(index));
    }

    public K getKey(int index) {
        return keys.get(index);
    }

    public Collection<K> getKeys() {
        return new ArrayList<>(keys);
    }

    public V removeForKey(K key) {
        keys.remove(key);
        return values.remove(key);
    }

    @Override
    public void clear() {
        keys.clear();
        values.clear();
    }

    @Override
    public int size() {
        return keys.size();
    }

    @NonNull
    @Override
    public Iterator<V> iterator() {
        Iterator<K> keyIterator = keys.iterator();
        return new Iterator<V>() {
            private K currentKey;

            @Override
            public boolean hasNext() {
                return keyIterator.hasNext();
            }

            @Override
            public V next() {
                currentKey = keyIterator.next();
                return values.get(currentKey);
            }

            @Override
            public void remove() {
                keyIterator.remove();
                values.remove(currentKey);
            }
        };
    }

    /**
     * JSON text, one entry per line, indented by padding spaces. Nested PaddedPrintable values are
     * printed with a deeper padding, collections and arrays as JSON arrays, and a string that
     * already holds a JSON object (as the server payloads of the nested order lines do) is put in
     * as an object; every other value is a JSON string, number, boolean or null.
     */
    @Override
    public String toPaddedString(int padding) {
        StringBuilder builder = new StringBuilder("{");
        for (int i = 0; i < keys.size(); i++) {
            K key = keys.get(i);
            builder.append(i == 0 ? "\n" : ",\n").append(spaces(padding + INDENT.length()))
                    .append(JSONObject.quote(String.valueOf(key))).append(": ")
                    .append(toJSONText(values.get(key), padding + INDENT.length()));
        }
        if (!keys.isEmpty()) {
            builder.append("\n").append(spaces(padding));
        }
        return builder.append("}").toString();
    }

    private static String toJSONText(Object value, int padding) {
        if (value == null) {
            return "null";
        }
        if (value instanceof PaddedPrintable) {
            return ((PaddedPrintable) value).toPaddedString(padding);
        }
        if (value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof Number) {
            try {
                return JSONObject.numberToString((Number) value);
            } catch (JSONException exception) {
                // NaN and infinities have no JSON form.
                return "null";
            }
        }
        if (value instanceof Collection || value instanceof Object[]) {
            Collection<?> items = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            if (items.isEmpty()) {
                return "[]";
            }
            StringBuilder builder = new StringBuilder("[");
            boolean isFirst = true;
            for (Object item : items) {
                builder.append(isFirst ? "\n" : ",\n").append(spaces(padding + INDENT.length()))
                        .append(toJSONText(item, padding + INDENT.length()));
                isFirst = false;
            }
            return builder.append("\n").append(spaces(padding)).append("]").toString();
        }
        if (value instanceof Map) {
            OrderedHashMap<Object, Object> map = new OrderedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(entry.getKey(), entry.getValue());
            }
            return map.toPaddedString(padding);
        }
        String text = value.toString();
        if (value instanceof String && text.startsWith("{") && text.endsWith("}")) {
            try {
                new JSONObject(text);
                // Such strings were printed without padding, so their lines are shifted to this depth.
                return text.replace("\n", "\n" + spaces(padding));
            } catch (JSONException ignored) {
            }
        }
        return JSONObject.quote(text);
    }

    private static String spaces(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(' ');
        }
        return builder.toString();
    }
}
