// Stand-in for the engine API: a slipstream: a straight band of fast travel through hyperspace.
package com.fs.starfarer.api.impl.campaign.velfield;

import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.impl.campaign.terrain.BaseTerrain;

import org.lwjgl.util.vector.Vector2f;

/**
 * The game's slipstream is a chain of segments with their own widths, while this stub is one
 * straight band of a single width.
 */
public class SlipstreamTerrainPlugin2 extends BaseTerrain {
    /** From (x1, y1) to (x2, y2), this wide. */
    public static class SlipstreamParams {
        public float x1, y1, x2, y2, width;

        public SlipstreamParams(float x1, float y1, float x2, float y2, float width) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.width = width;
        }
    }

    protected SlipstreamParams params;

    @Override
    public void init(String terrainId, SectorEntityToken entity, Object param) {
        super.init(terrainId, entity, param);
        params = (SlipstreamParams) param;
    }

    @Override
    public boolean containsPoint(Vector2f point, float radius) {
        float dx = params.x2 - params.x1;
        float dy = params.y2 - params.y1;
        float lengthSquared = dx * dx + dy * dy;
        float t = lengthSquared == 0f ? 0f
                : Math.max(0f, Math.min(1f, ((point.x - params.x1) * dx + (point.y - params.y1) * dy) / lengthSquared));
        float distance = (float) Math.hypot(point.x - (params.x1 + t * dx), point.y - (params.y1 + t * dy));
        return distance <= params.width / 2f + radius;
    }
}
