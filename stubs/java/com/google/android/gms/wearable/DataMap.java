// Stand-in for the Play services client class DataMap (the key/value content of a Wearable data
// item), written for this project.
package com.google.android.gms.wearable;

import java.util.HashMap;

/**
 * Reading a missing key, or a key holding another type, gives the default (false, 0, null).
 */
public class DataMap {
    private final HashMap<String, Object> mMap = new HashMap<>();

    public DataMap() {
    }

    DataMap copy() {
        DataMap copy = new DataMap();
        copy.mMap.putAll(mMap);
        return copy;
    }

    public void putBoolean(String key, boolean value) {
        mMap.put(key, value);
    }

    public void putInt(String key, int value) {
        mMap.put(key, value);
    }

    public void putLong(String key, long value) {
        mMap.put(key, value);
    }

    public void putString(String key, String value) {
        mMap.put(key, value);
    }

    /**
     * Test hook: attaches an asset, as a watch does.
     */
    public void putAsset(String key, Asset value) {
        mMap.put(key, value);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = mMap.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        Object value = mMap.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public long getLong(String key) {
        Object value = mMap.get(key);
        return value instanceof Long ? (Long) value : 0L;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = mMap.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Asset getAsset(String key) {
        Object value = mMap.get(key);
        return value instanceof Asset ? (Asset) value : null;
    }

    @Override
    public String toString() {
        return mMap.toString();
    }
}
