package com.ibm.beeplite;

import java.util.Hashtable;

/**
 * Profile configuration and tuning properties; values may be any object.
 */
public class Properties extends Hashtable {

    public Object getProperty(String key) {
        return get(key);
    }

    /**
     * Hashtable rejects null keys and values.
     */
    public void setProperty(String key, Object value) {
        put(key, value);
    }
}
