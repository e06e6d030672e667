// Stand-in for the engine API: a terrain band around its entity (rings, asteroid belts, coronae).
package com.fs.starfarer.api.impl.campaign.terrain;

import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.util.Misc;

import org.lwjgl.util.vector.Vector2f;

public class BaseRingTerrain extends BaseTerrain {
    public static class RingParams {
        public float bandWidthInEngine;
        public float middleRadius;
        public SectorEntityToken relatedEntity;
        public String name;

        public RingParams(float bandWidthInEngine, float middleRadius, SectorEntityToken relatedEntity, String name) {
            this.bandWidthInEngine = bandWidthInEngine;
            this.middleRadius = middleRadius;
            this.relatedEntity = relatedEntity;
            this.name = name;
        }
    }

    public RingParams params;

    @Override
    public void init(String terrainId, SectorEntityToken entity, Object param) {
        super.init(terrainId, entity, param);
        params = (RingParams) param;
        name = params.name;
    }

    @Override
    public boolean containsPoint(Vector2f point, float radius) {
        float distance = Misc.getDistance(point, entity.getLocation());
        return distance + radius >= params.middleRadius - params.bandWidthInEngine / 2f
                && distance - radius <= params.middleRadius + params.bandWidthInEngine / 2f;
    }

    @Override
    public SectorEntityToken getRelatedEntity() {
        return params.relatedEntity;
    }
}
