/*
 * Stand-in for the ralleytn simple-json library's JSONParser, written from its callers in this
 * project. Parsing is handed on to Jackson's streaming parser; objects become JSONObject, arrays
 * JSONArray, numbers Integer/Long/BigInteger/Double. As in the json-simple family, a missing comma
 * between two values is tolerated (the first commit's JsonTest relies on it).
 */
package others.ralleytn.simple.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import java.io.IOException;

public class JSONParser {

    private static final JsonFactory FACTORY = new JsonFactory();

    public JSONParser() {
    }

    /** Returns a JSONObject, JSONArray, String, Number, Boolean or null. */
    public Object parse(String json) throws JSONParseException {
        if (json == null) {
            throw new JSONParseException("No JSON text");
        }
        try (JsonParser p = FACTORY.createParser(addMissingCommas(json))) {
            if (p.nextToken() == null) {
                throw new JSONParseException("No JSON text");
            }
            Object value = read(p);
            if (p.nextToken() != null) {
                throw new JSONParseException("Unexpected text after the JSON value at " + p.currentLocation());
            }
            return value;
        } catch (IOException e) {
            throw new JSONParseException(e.getMessage(), e);
        }
    }

    private static Object read(JsonParser p) throws IOException {
        switch (p.currentToken()) {
            case START_OBJECT:
                JSONObject obj = new JSONObject();
                while (p.nextToken() == JsonToken.FIELD_NAME) {
                    String key = p.currentName();
                    p.nextToken();
                    obj.putLiteral(key, read(p));
                }
                return obj;
            case START_ARRAY:
                JSONArray<Object> array = new JSONArray<>();
                while (p.nextToken() != JsonToken.END_ARRAY) {
                    array.add(read(p));
                }
                return array;
            case VALUE_STRING:
                return p.getText();
            case VALUE_NUMBER_INT:
            case VALUE_NUMBER_FLOAT:
                return p.getNumberValue();
            case VALUE_TRUE:
                return Boolean.TRUE;
            case VALUE_FALSE:
                return Boolean.FALSE;
            case VALUE_NULL:
                return null;
            default:
                throw new IOException("Unexpected " + p.currentToken() + " at " + p.currentLocation());
        }
    }

    /** Inserts the comma where a value directly follows another value ("a": 1 "b": 2). */
    private static String addMissingCommas(String s) {
        StringBuilder b = new StringBuilder(s.length() + 8);
        boolean valueEnded = false, inScalar = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                b.append(c);
                inScalar = false;
                continue;
            }
            boolean scalar = Character.isLetterOrDigit(c) || c == '-' || c == '+' || c == '.';
            if (!(scalar && inScalar) && valueEnded && (scalar || c == '"' || c == '{' || c == '[')) {
                b.append(',');
            }
            if (c == '"') {
                int end = stringEnd(s, i);
                b.append(s, i, end + 1);
                i = end;
            } else {
                b.append(c);
            }
            inScalar = scalar;
            valueEnded = scalar || c == '"' || c == '}' || c == ']';
        }
        return b.toString();
    }

    /** The index of the quote that ends the string starting at the quote at start (the last index if none does). */
    static int stringEnd(String s, int start) {
        for (int i = start + 1; i < s.length(); i++) {
            if (s.charAt(i) == '\\') {
                i++;
            } else if (s.charAt(i) == '"') {
                return i;
            }
        }
        return s.length() - 1;
    }
}
