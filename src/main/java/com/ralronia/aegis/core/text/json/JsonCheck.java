/*
 * Decides whether text is JSON by trying to parse it first as an object, then as an array.
 */
package com.ralronia.aegis.core.text.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonCheck {

    /**
     * True when the text parses as a JSON object or array.
     */
    public static boolean isJson(String text) {
        try {
            new JSONObject(text);
        } catch (JSONException e) {
            try {
                new JSONArray(text);
            } catch (JSONException e2) {
                // Both parsers refused the text, so a bare scalar such as "42" also counts as not
                // JSON.
                return false;
            }
        }
        return true;
    }
}
