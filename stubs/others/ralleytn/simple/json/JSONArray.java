/*
 * Stand-in for the ralleytn simple-json library's JSONArray, written from its callers in this
 * project: an ArrayList whose toString() is compact JSON.
 */
package others.ralleytn.simple.json;

import java.util.ArrayList;

public class JSONArray<T> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;

    public JSONArray() {
    }

    /** The element at index as a JSONObject, or null when it is not one. */
    public JSONObject getObject(int index) {
        Object value = get(index);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    @Override
    public String toString() {
        return JSONObject.toJson(this);
    }
}
