// Stand-in for the Fetch2 download library (com.tonyodev.fetch2core.Extras): an immutable
// string map that a Request carries and its Download hands back.
package com.tonyodev.fetch2core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Extras {
    private final Map<String, String> data;

    public Extras(Map<String, String> data) {
        this.data = data == null ? new HashMap<>() : new HashMap<>(data);
    }

    public static Extras getEmptyExtras() {
        return new Extras(null);
    }

    public String getString(String key, String defaultValue) {
        String value = data.get(key);
        return value == null ? defaultValue : value;
    }

    /** A copy of the map. */
    public Map<String, String> getMap() {
        return new HashMap<>(data);
    }

    @Override
    public String toString() {
        return Collections.unmodifiableMap(data).toString();
    }
}
