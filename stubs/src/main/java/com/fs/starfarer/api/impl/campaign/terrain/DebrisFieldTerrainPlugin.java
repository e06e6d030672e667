// Stand-in for the engine API: a round debris field.
package com.fs.starfarer.api.impl.campaign.terrain;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.util.Misc;

import org.lwjgl.util.vector.Vector2f;

public class DebrisFieldTerrainPlugin extends BaseTerrain {
    public enum DebrisFieldSource {
        GEN, BATTLE, SALVAGE, PLAYER_SALVAGE, MIXED
    }

    public static class DebrisFieldParams {
        public float bandWidthInEngine;
        public float density;
        public float lastsDays;
        public float glowsDays;
        public float baseSalvageXP;
        public DebrisFieldSource source = DebrisFieldSource.MIXED;
        public String name;

        public DebrisFieldParams(float bandWidthInEngine, float density, float lastsDays, float glowsDays) {
            this.bandWidthInEngine = bandWidthInEngine;
            this.density = density;
            this.lastsDays = lastsDays;
            this.glowsDays = glowsDays;
        }
    }

    public DebrisFieldParams params;
    private float elapsedDays;

    @Override
    public void init(String terrainId, SectorEntityToken entity, Object param) {
        super.init(terrainId, entity, param);
        params = (DebrisFieldParams) param;
        name = params.name;
    }

    /** The field goes away once its days are up. */
    @Override
    public void advance(float amount) {
        super.advance(amount);
        elapsedDays += Global.getSector().getClock().convertToDays(amount);
        if (elapsedDays >= params.lastsDays && entity.getContainingLocation() != null) {
            entity.getContainingLocation().removeEntity(entity);
        }
    }

    /**
     * Treats the field as a disc of radius half the band width plus the given radius, whereas the
     * game's debris field is ring terrain rather than a plain disc.
     */
    @Override
    public boolean containsPoint(Vector2f point, float radius) {
        return Misc.getDistance(point, entity.getLocation())
                <= params.bandWidthInEngine / 2f + radius;
    }
}
