// Stand-in for the engine API: a magnetic field band around a planet or star.
package com.fs.starfarer.api.impl.campaign.terrain;

import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

import org.lwjgl.util.vector.Vector2f;

public class MagneticFieldTerrainPlugin extends BaseTerrain {
    public static class MagneticFieldParams {
        public float bandWidthInEngine;
        public float middleRadius;
        public SectorEntityToken relatedEntity;
        public float innerRadius;
        public float outerRadius;
        public Color baseColor;
        public float auroraFrequency;
        public Color[] auroraColors;

        public MagneticFieldParams(float bandWidthInEngine, float middleRadius, SectorEntityToken relatedEntity,
                                   float innerRadius, float outerRadius, Color baseColor, float auroraFrequency,
                                   Color... auroraColors) {
            this.bandWidthInEngine = bandWidthInEngine;
            this.middleRadius = middleRadius;
            this.relatedEntity = relatedEntity;
            this.innerRadius = innerRadius;
            this.outerRadius = outerRadius;
            this.baseColor = baseColor;
            this.auroraFrequency = auroraFrequency;
            this.auroraColors = auroraColors;
        }
    }

    protected MagneticFieldParams params;

    @Override
    public void init(String terrainId, SectorEntityToken entity, Object param) {
        super.init(terrainId, entity, param);
        params = (MagneticFieldParams) param;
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
