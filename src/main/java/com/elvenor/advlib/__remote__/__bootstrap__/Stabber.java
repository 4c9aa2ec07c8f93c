package com.elvenor.advlib.__remote__.__bootstrap__;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * What the host app hands in for the SDK to keep, per package (e.g. its user's "token").
 */
public class Stabber {
    private static final Map<String, TreeMap<String, String>> stashes = new HashMap<String, TreeMap<String, String>>();

    public static synchronized void setStash(String packageName, TreeMap<String, String> stash) {
        stashes.put(packageName, stash);
    }

    public static synchronized Map<String, String> getStash(String packageName) {
        return stashes.get(packageName);
    }
}
