/*
 * Stand-in for the ralleytn simple-json library's JSONObject, written from its callers in this
 * project: a LinkedHashMap whose toString() is compact JSON (written through Jackson), with typed
 * getters, change tracking through update(), and path keys: "a.b" reaches key b of the object
 * under a, "a.b[1]" element 1 of the array under a.b. A key present as it is always wins over a path.
 */
package others.ralleytn.simple.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class JSONObject extends LinkedHashMap<Object, Object> {

    private static final long serialVersionUID = 1L;
    private static final JsonFactory FACTORY = new JsonFactory();

    private boolean changed;

    public JSONObject() {
    }

    public JSONObject(Object key, Object value) {
        put(key, value);
    }

    public JSONObject(String json) throws JSONParseException {
        Object value = new JSONParser().parse(json);
        if (!(value instanceof JSONObject)) {
            throw new JSONParseException("The JSON text is not an object");
        }
        super.putAll((JSONObject) value);
    }

    public JSONObject(Reader reader) throws JSONParseException, IOException {
        this(readAll(reader));
    }

    private static String readAll(Reader reader) throws IOException {
        StringWriter text = new StringWriter();
        reader.transferTo(text);
        return text.toString();
    }

    // ------------------------------------------------------------------ paths

    void putLiteral(String key, Object value) {
        super.put(key, value);
    }

    private static boolean isPath(Object key) {
        return key instanceof String && (((String) key).indexOf('.') >= 0 || ((String) key).indexOf('[') >= 0);
    }

    /** "a.b[1]" -> ["a", "b", 1]; null when the key is not a well-formed path. */
    private static List<Object> steps(String key) {
        List<Object> steps = new ArrayList<>();
        for (String part : key.split("\\.", -1)) {
            int bracket = part.indexOf('[');
            String name = bracket < 0 ? part : part.substring(0, bracket);
            if (!name.isEmpty()) {
                steps.add(name);
            } else if (bracket != 0) {
                return null;
            }
            while (bracket >= 0) {
                int end = part.indexOf(']', bracket);
                if (end < 0) {
                    return null;
                }
                try {
                    steps.add(Integer.valueOf(part.substring(bracket + 1, end)));
                } catch (NumberFormatException e) {
                    return null;
                }
                if (end + 1 < part.length() && part.charAt(end + 1) != '[') {
                    return null;
                }
                bracket = end + 1 < part.length() ? end + 1 : -1;
            }
        }
        return steps.isEmpty() ? null : steps;
    }

    private static Object step(Object container, Object step) {
        if (step instanceof String && container instanceof JSONObject) {
            return ((JSONObject) container).getLiteral(step);
        }
        if (step instanceof Integer && container instanceof List && (Integer) step < ((List<?>) container).size()) {
            return ((List<?>) container).get((Integer) step);
        }
        return null;
    }

    private Object getLiteral(Object key) {
        return super.get(key);
    }

    @Override
    public Object get(Object key) {
        if (containsKey(key) || !isPath(key)) {
            return super.get(key);
        }
        List<Object> steps = steps((String) key);
        Object current = steps == null ? null : this;
        for (int i = 0; current != null && i < steps.size(); i++) {
            current = step(current, steps.get(i));
        }
        return current;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object put(Object key, Object value) {
        List<Object> steps = containsKey(key) || !isPath(key) ? null : steps((String) key);
        if (steps == null) {
            return super.put(key, value);
        }
        Object container = this;
        for (int i = 0; i < steps.size() - 1; i++) {
            Object next = step(container, steps.get(i));
            if (next == null) {
                next = steps.get(i + 1) instanceof Integer ? new JSONArray<>() : new JSONObject();
                if (!setChild(container, steps.get(i), next)) {
                    return super.put(key, value);
                }
            } else if (!(next instanceof Map || next instanceof List)) {
                return super.put(key, value);
            }
            container = next;
        }
        Object last = steps.get(steps.size() - 1);
        Object previous = step(container, last);
        return setChild(container, last, value) ? previous : super.put(key, value);
    }

    @SuppressWarnings("unchecked")
    private static boolean setChild(Object container, Object step, Object value) {
        if (step instanceof String && container instanceof JSONObject) {
            ((JSONObject) container).putLiteral((String) step, value);
            return true;
        }
        if (step instanceof Integer && container instanceof List) {
            List<Object> list = (List<Object>) container;
            int index = (Integer) step;
            while (list.size() < index) {
                list.add(null);
            }
            if (index == list.size()) {
                list.add(value);
            } else {
                list.set(index, value);
            }
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ typed getters

    public String getString(Object key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public String getString(Object key, String def) {
        String value = getString(key);
        return value == null ? def : value;
    }

    public Integer getInteger(Object key) {
        Number value = getNumber(key);
        return value == null ? null : value.intValue();
    }

    public Long getLong(Object key) {
        Number value = getNumber(key);
        return value == null ? null : value.longValue();
    }

    public long getLong(Object key, long def) {
        Long value = getLong(key);
        return value == null ? def : value;
    }

    public Double getDouble(Object key) {
        Number value = getNumber(key);
        return value == null ? null : value.doubleValue();
    }

    private Number getNumber(Object key) {
        Object value = get(key);
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public Boolean getBoolean(Object key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String && (((String) value).equalsIgnoreCase("true") || ((String) value).equalsIgnoreCase("false"))) {
            return Boolean.valueOf((String) value);
        }
        return null;
    }

    /** A Date value as it is, a number as milliseconds, or text read with the format; null otherwise. */
    public Date getDate(Object key, DateFormat format) {
        Object value = get(key);
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof String) {
            try {
                return format.parse((String) value);
            } catch (ParseException e) {
                return null;
            }
        }
        return null;
    }

    public JSONObject getObject(Object key) {
        Object value = get(key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    @SuppressWarnings("unchecked")
    public <T> JSONArray<T> getArray(Object key) {
        Object value = get(key);
        return value instanceof JSONArray ? (JSONArray<T>) value : null;
    }

    // ------------------------------------------------------------------ change tracking

    /** Puts the value (removes the key for null) and marks the object changed when it differs. */
    public void update(String key, Object value) {
        if (!Objects.equals(get(key), value)) {
            if (value == null) {
                remove(key);
            } else {
                put(key, value);
            }
            changed = true;
        }
    }

    public boolean hasChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    // ------------------------------------------------------------------ copies and output

    /** Removes the null values, also inside nested objects, and returns this object. */
    public JSONObject compact() {
        values().removeIf(Objects::isNull);
        values().forEach(value -> {
            if (value instanceof JSONObject) {
                ((JSONObject) value).compact();
            }
        });
        return this;
    }

    /** A deep copy: nested objects and arrays are copied too. */
    @Override
    public Object clone() {
        JSONObject copy = (JSONObject) super.clone();
        copy.replaceAll((key, value) -> deepCopy(value));
        return copy;
    }

    private static Object deepCopy(Object value) {
        if (value instanceof JSONObject) {
            return ((JSONObject) value).clone();
        }
        if (value instanceof JSONArray) {
            JSONArray<Object> copy = new JSONArray<>();
            ((JSONArray<?>) value).forEach(item -> copy.add(deepCopy(item)));
            return copy;
        }
        return value;
    }

    public void write(Writer writer) throws IOException {
        writer.write(toString());
    }

    @Override
    public String toString() {
        return toJson(this);
    }

    /** Compact JSON for maps, collections, arrays, numbers, booleans and null; anything else as its text. */
    static String toJson(Object value) {
        StringWriter out = new StringWriter();
        try (JsonGenerator g = FACTORY.createGenerator(out)) {
            write(g, value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toString();
    }

    private static void write(JsonGenerator g, Object value) throws IOException {
        if (value == null) {
            g.writeNull();
        } else if (value instanceof Map) {
            g.writeStartObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                g.writeFieldName(String.valueOf(e.getKey()));
                write(g, e.getValue());
            }
            g.writeEndObject();
        } else if (value instanceof Collection) {
            g.writeStartArray();
            for (Object item : (Collection<?>) value) {
                write(g, item);
            }
            g.writeEndArray();
        } else if (value instanceof Object[]) {
            write(g, Arrays.asList((Object[]) value));
        } else if (value instanceof Boolean) {
            g.writeBoolean((Boolean) value);
        } else if (value instanceof BigDecimal) {
            g.writeNumber((BigDecimal) value);
        } else if (value instanceof BigInteger) {
            g.writeNumber((BigInteger) value);
        } else if (value instanceof Double || value instanceof Float) {
            g.writeNumber(((Number) value).doubleValue());
        } else if (value instanceof Number) {
            g.writeNumber(((Number) value).longValue());
        } else {
            g.writeString(value.toString());
        }
    }
}
