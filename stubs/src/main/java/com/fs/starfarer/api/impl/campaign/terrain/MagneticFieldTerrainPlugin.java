// Stand-in for the engine API: a magnetic field band around a planet or star.
package com.fs.starfarer.api.impl.campaign.terrain;

import com.fs.starfarer.api.campaign.SectorEntityToken;

import java.awt.Color;

public class MagneticFieldTerrainPlugin extends BaseRingTerrain {
    public static class MagneticFieldParams extends RingParams {
        public float innerRadius;
        public float outerRadius;
        public Color baseColor;
        public float auroraFrequency;
        public Color[] auroraColors;

        public MagneticFieldParams(float bandWidthInEngine, float middleRadius, SectorEntityToken relatedEntity,
                                   float innerRadius, float outerRadius, Color baseColor, float auroraFrequency,
                                   Color... auroraColors) {
            super(bandWidthInEngine, middleRadius, relatedEntity, null);
            this.innerRadius = innerRadius;
            this.outerRadius = outerRadius;
            this.baseColor = baseColor;
            this.auroraFrequency = auroraFrequency;
            this.auroraColors = auroraColors;
        }
    }
}
