/*
 * Null-tolerant helpers over rule memory and the sector's persistent data map. Memory reads and
 * writes swallow any throwable and fall back to false or do nothing. Persistent data helpers
 * return an empty result or false when no sector is loaded.
 */
package org.mirinor.util;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class WHMem {
    private WHMem() {
    }

    public static SectorAPI sector() {
        return Global.getSector();
    }

    public static boolean memGetBoolean(MemoryAPI mem, String key) {
        if (mem == null || key == null) return false;
        try {
            return mem.getBoolean(key);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void memSet(MemoryAPI mem, String key, Object value) {
        if (mem == null || key == null) return;
        try {
            mem.set(key, value);
        } catch (Throwable ignored) {
        }
    }

    @SuppressWarnings("unchecked")
    public static Set<String> pdGetIdSet(String key) {
        SectorAPI s = sector();
        // With no sector or no key, the returned set is not stored, so additions to it are lost.
        if (s == null || key == null) return new HashSet<>();
        Map<String, Object> pd = s.getPersistentData();
        Object o = pd.get(key);
        // The cast is unchecked, so a stored Set holding other element types is returned as is.
        if (o instanceof Set) return (Set<String>) o;
        // An absent or non-Set value is replaced by a new stored set, so callers can add ids to it
        // directly.
        Set<String> set = new HashSet<>();
        pd.put(key, set);
        return set;
    }

    public static void pdSetFlag(String key, boolean value) {
        SectorAPI s = sector();
        if (s == null || key == null) return;
        s.getPersistentData().put(key, value);
    }

    public static boolean pdGetFlag(String key) {
        SectorAPI s = sector();
        if (s == null || key == null) return false;
        Object o = s.getPersistentData().get(key);
        return (o instanceof Boolean) ? (Boolean) o : false;
    }
}
