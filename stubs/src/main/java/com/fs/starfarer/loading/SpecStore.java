// Stand-in for an engine internal: the loaded specs by type and id.
package com.fs.starfarer.loading;

import java.util.HashMap;
import java.util.Map;

public class SpecStore {
    private static final Map<Class<?>, Map<String, Object>> specs = new HashMap<>();

    public static Object o00000(Class<?> type, String id) {
        Map<String, Object> byId = specs.get(type);
        return byId == null ? null : byId.get(id);
    }

    public static void put(Class<?> type, String id, Object spec) {
        specs.computeIfAbsent(type, k -> new HashMap<>()).put(id, spec);
    }

    public static void clear() {
        specs.clear();
    }
}
