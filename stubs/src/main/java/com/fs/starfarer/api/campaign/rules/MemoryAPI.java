// Stand-in for the engine's key-value memory of sectors, entities and people.
package com.fs.starfarer.api.campaign.rules;

public interface MemoryAPI {
    boolean getBoolean(String key);

    Object get(String key);

    void set(String key, Object value);
}
