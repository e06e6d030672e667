// Stand-in for the engine API: render layers of the campaign map (never rendered here).
package com.fs.starfarer.api.campaign;

public enum CampaignEngineLayers {
    TERRAIN_1, TERRAIN_2, TERRAIN_3, TERRAIN_4, TERRAIN_5, TERRAIN_6, TERRAIN_6A, TERRAIN_6B, TERRAIN_6C,
    TERRAIN_7, TERRAIN_7A, TERRAIN_8, TERRAIN_9, TERRAIN_10, PLANETS, BELOW_STATIONS, STATIONS, ABOVE_STATIONS,
    FLEETS, ABOVE
}
