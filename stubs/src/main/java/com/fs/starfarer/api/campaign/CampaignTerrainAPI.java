// Stand-in for the engine API: the entity that holds a terrain plugin.
package com.fs.starfarer.api.campaign;

public interface CampaignTerrainAPI extends SectorEntityToken {
    CampaignTerrainPlugin getPlugin();

    String getType();
}
