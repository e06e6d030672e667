// Stand-in for the engine API: a ship's fit: hull mods, modules, tags.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.loading.VariantSource;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ShipVariantAPI {
    ShipVariantAPI clone();

    String getHullVariantId();

    ShipHullSpecAPI getHullSpec();

    void setSource(VariantSource source);

    Set<String> getPermaMods();

    Set<String> getSMods();

    void addPermaMod(String id);

    void addPermaMod(String id, boolean isSMod);

    List<String> getModuleSlots();

    ShipVariantAPI getModuleVariant(String slot);

    void setModuleVariant(String slot, ShipVariantAPI variant);

    boolean hasTag(String tag);

    void addTag(String tag);

    Collection<String> getTags();

    void setHullVariantId(String id);

    Map<String, String> getStationModules();
}
