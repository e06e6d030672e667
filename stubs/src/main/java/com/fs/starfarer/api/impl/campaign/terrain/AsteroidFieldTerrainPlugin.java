// Stand-in for the engine API: a round field of asteroids between two radii of its entity.
package com.fs.starfarer.api.impl.campaign.terrain;

import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.util.Misc;

import org.lwjgl.util.vector.Vector2f;

public class AsteroidFieldTerrainPlugin extends BaseTerrain {
    public static class AsteroidFieldParams {
        public float minRadius;
        public float maxRadius;
        public int minAsteroids;
        public int maxAsteroids;
        public float minSize;
        public float maxSize;
        public String name;

        public AsteroidFieldParams(float minRadius, float maxRadius, int minAsteroids, int maxAsteroids,
                                   float minSize, float maxSize, String name) {
            this.minRadius = minRadius;
            this.maxRadius = maxRadius;
            this.minAsteroids = minAsteroids;
            this.maxAsteroids = maxAsteroids;
            this.minSize = minSize;
            this.maxSize = maxSize;
            this.name = name;
        }
    }

    protected AsteroidFieldParams params;

    @Override
    public void init(String terrainId, SectorEntityToken entity, Object param) {
        super.init(terrainId, entity, param);
        // This stub only keeps the params and the name; unlike the game's asteroid field, which
        // creates its asteroid entities when it is set up, no asteroids are made here.
        params = (AsteroidFieldParams) param;
        name = params.name;
    }

    @Override
    public boolean containsPoint(Vector2f point, float radius) {
        return Misc.getDistance(point, entity.getLocation()) <= params.maxRadius + radius;
    }
}
