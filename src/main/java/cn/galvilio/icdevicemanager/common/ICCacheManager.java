/*
 * Stores small values for the SDK in one private SharedPreferences file, reached through the
 * context held by ICConfigManager, so setContext must have run before any read or write. Integers
 * go straight into preferences. Lists are written as JSON text, and on reading fromJson turns
 * nested JSON arrays and objects back into List and Map.
 */
package cn.galvilio.icdevicemanager.common;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Key/value store kept on the device in the app's SharedPreferences. Arrays hold maps, lists,
 * strings and numbers, stored as JSON.
 */
public class ICCacheManager {
    private static final String PREFS_NAME = "ICDeviceManagerCache";
    private static final ICCacheManager ___gCacheManager = new ICCacheManager();

    public static ICCacheManager shared() {
        return ___gCacheManager;
    }

    private SharedPreferences prefs() {
        // The preferences are looked up on every call rather than kept, so they always follow the
        // current context.
        return ICConfigManager.shared().getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public int getIntValue(String key) {
        // A missing key reads as 0, so a stored 0 and no value look the same.
        return prefs().getInt(key, 0);
    }

    public void setIntValue(String key, int value) {
        // apply updates the in-memory value at once and writes to disk in the background.
        prefs().edit().putInt(key, value).apply();
    }

    /**
     * Returns null when nothing is stored under the key or the stored text is not a JSON array.
     */
    public List<Object> getArrayValue(String key) {
        String json = prefs().getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return (List<Object>) fromJson(new JSONArray(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public void setArrayValue(String key, List<Object> value) {
        // Nested lists and maps become JSON arrays and objects, which fromJson turns back into
        // List and Map.
        prefs().edit().putString(key, new JSONArray(value).toString()).apply();
    }

    private static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        // Strings, numbers, booleans and JSONObject.NULL come back as the parser made them.
        return json;
    }
}
