// Stand-in for the engine API: edits the tiles of a tiled terrain by world position. Each tile has a
// fixed noise value in 0..1; edits with a threshold only touch tiles whose noise is above it.
package com.fs.starfarer.api.impl.campaign.procgen;

import com.fs.starfarer.api.impl.campaign.terrain.BaseTiledTerrain;
import com.fs.starfarer.api.util.Misc;

import java.util.Random;

import org.lwjgl.util.vector.Vector2f;

public class NebulaEditor {
    private final BaseTiledTerrain terrain;
    private final int[][] tiles;
    private final float[][] noise;

    public NebulaEditor(BaseTiledTerrain terrain) {
        this.terrain = terrain;
        this.tiles = terrain.getTiles();
        Random random = new Random(terrain.getEntity().getId().hashCode());
        noise = new float[tiles.length][tiles[0].length];
        for (float[] column : noise) {
            for (int y = 0; y < column.length; y++) column[y] = random.nextFloat();
        }
    }

    public float getTileSize() {
        return terrain.getTileSize();
    }

    public void setTileAt(float x, float y, int value) {
        setTileAt(x, y, value, 0f, false);
    }

    /** Sets the tile at the point if its noise is above the threshold; with onlyIfEmpty, only an empty tile. */
    public void setTileAt(float x, float y, int value, float noiseThreshold, boolean onlyIfEmpty) {
        int[] tile = terrain.getTile(new Vector2f(x, y));
        if (tile == null || noise[tile[0]][tile[1]] < noiseThreshold) return;
        if (onlyIfEmpty && tiles[tile[0]][tile[1]] >= 0) return;
        tiles[tile[0]][tile[1]] = value;
    }

    /** Empties the tiles between the radii and angles (degrees) whose noise is above the threshold. */
    public void clearArc(float x, float y, float innerRadius, float outerRadius, float startAngle, float endAngle,
                         float noiseThresholdToClear) {
        float size = terrain.getTileSize();
        Vector2f center = terrain.getEntity().getLocation();
        float minX = center.x - tiles.length * size / 2f;
        float minY = center.y - tiles[0].length * size / 2f;
        for (int i = 0; i < tiles.length; i++) {
            for (int j = 0; j < tiles[0].length; j++) {
                float tx = minX + (i + 0.5f) * size;
                float ty = minY + (j + 0.5f) * size;
                float distance = Misc.getDistance(x, y, tx, ty);
                if (distance < innerRadius || distance > outerRadius) continue;
                float angle = (float) Math.toDegrees(Math.atan2(ty - y, tx - x));
                if (angle < 0f) angle += 360f;
                if (angle < startAngle || angle > endAngle) continue;
                if (noise[i][j] > noiseThresholdToClear) tiles[i][j] = -1;
            }
        }
    }

    /** Keeps about the given share of cloud tiles: those whose noise is not above it. */
    public void noisePrune(float fractionKeep) {
        for (int i = 0; i < tiles.length; i++) {
            for (int j = 0; j < tiles[0].length; j++) {
                if (noise[i][j] > fractionKeep) tiles[i][j] = -1;
            }
        }
    }
}
