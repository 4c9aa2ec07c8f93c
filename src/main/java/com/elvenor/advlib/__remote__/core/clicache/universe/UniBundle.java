package com.elvenor.advlib.__remote__.core.clicache.universe;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * Values the SDK keeps between runs, in SharedPreferences; the SDK's start hands it a Context through init.
 */
public class UniBundle {
    public static final String SP_LAST_TASKS = "lastTasks";
    public static final String SP_DOING_TASKS = "doingTasks";
    private static SharedPreferences sPrefs;

    public static void init(Context context) {
        sPrefs = context.getApplicationContext().getSharedPreferences("uni_bundle", Context.MODE_PRIVATE);
    }

    /** The set kept under key, null where none is; do not change it. */
    public static Set<String> getStrings(String key) {
        return sPrefs.getStringSet(key, null);
    }

    public static void putStrings(String key, Set<String> values) {
        sPrefs.edit().putStringSet(key, values).apply();
    }

    public static void putString(String key, String value) {
        sPrefs.edit().putString(key, value).apply();
    }
}
