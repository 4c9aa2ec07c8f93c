/*
 * Turns plain objects into JSON by reflection. Lists become arrays; strings, numbers and booleans
 * stay as they are; null becomes JSON null. Any other object becomes a JSON object of its own
 * declared, non-static, non-synthetic fields.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

public class JsonUtils {
    /** A JSON array of the beans, each an object of its fields by name (lists and nested beans likewise). */
    public static String beanListToJson(List<?> beans) throws Exception {
        return toJson(beans).toString();
    }

    private static Object toJson(Object value) throws Exception {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        JSONObject json = new JSONObject();
        // getDeclaredFields covers only the object's own class, so inherited fields are not
        // written.
        for (Field field : value.getClass().getDeclaredFields()) {
            // Static and synthetic fields, such as an inner class's outer reference, are skipped.
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                field.setAccessible(true);
                json.put(field.getName(), toJson(field.get(value)));
            }
        }
        return json;
    }
}
