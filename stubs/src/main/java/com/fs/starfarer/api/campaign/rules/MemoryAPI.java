// Stand-in for the engine API: key-value memory of sectors, entities and people; values may expire.
package com.fs.starfarer.api.campaign.rules;

import java.util.Collection;
import java.util.Set;

public interface MemoryAPI {
    boolean getBoolean(String key);

    Object get(String key);

    String getString(String key);

    float getFloat(String key);

    long getLong(String key);

    boolean contains(String key);

    Collection<String> getKeys();

    Set<String> getRequired(String key);

    void set(String key, Object value);

    void set(String key, Object value, float expireDays);

    void unset(String key);

    void advance(float days);
}
