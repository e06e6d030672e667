// Stand-in for the engine API: a nebula made of tiles.
package com.fs.starfarer.api.impl.campaign.terrain;

import com.fs.starfarer.api.campaign.TerrainAIFlags;

public class NebulaTerrainPlugin extends BaseTiledTerrain {
    public static final float TILE_SIZE = 400f;

    @Override
    public float getTileSize() {
        return TILE_SIZE;
    }

    /** The stand-in draws nothing, so it keeps no samples to refresh. */
    public void updateSampleCache(int samples, boolean force) {
    }

    @Override
    public boolean hasAIFlag(Object flag) {
        return flag == TerrainAIFlags.REDUCES_SENSOR_RANGE || flag == TerrainAIFlags.TILE_BASED;
    }
}
