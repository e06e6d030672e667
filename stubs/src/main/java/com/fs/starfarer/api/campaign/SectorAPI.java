// Stand-in for the engine's campaign sector.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.campaign.rules.MemoryAPI;

import java.util.Map;

public interface SectorAPI {
    MemoryAPI getMemoryWithoutUpdate();

    Map<String, Object> getPersistentData();
}
