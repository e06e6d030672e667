// Stand-in for the engine API: edits the tiles of a tiled terrain by world position. Each tile has a
// noise value in 0..1; edits with a threshold only touch tiles whose noise is above it.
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
        noise = new float[tiles.length][tiles[0].length];
        fillNoise(new Random(terrain.getEntity().getId().hashCode()));
    }

    /** New noise from the generation random. */
    public void regenNoise() {
        fillNoise(StarSystemGenerator.random);
    }

    private void fillNoise(Random random) {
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

    /** Empties every tile between the radii and angles (degrees). */
    public void clearArc(float x, float y, float innerRadius, float outerRadius, float startAngle, float endAngle) {
        clearArc(x, y, innerRadius, outerRadius, startAngle, endAngle, 1f, 0f);
    }

    public void clearArc(float x, float y, float innerRadius, float outerRadius, float startAngle, float endAngle,
                         float noiseThresholdToClear) {
        clearArc(x, y, innerRadius, outerRadius, startAngle, endAngle, 1f, noiseThresholdToClear);
    }

    /**
     * Empties the tiles whose noise is above the threshold between the radii and angles (degrees, which may
     * go round more than once); the radii shrink or grow linearly to endRadiusMult times at the end angle,
     * so an arc of several turns with a small multiplier is a spiral.
     */
    public void clearArc(float x, float y, float innerRadius, float outerRadius, float startAngle, float endAngle,
                         float endRadiusMult, float noiseThresholdToClear) {
        float size = terrain.getTileSize();
        Vector2f center = terrain.getEntity().getLocation();
        float minX = center.x - tiles.length * size / 2f;
        float minY = center.y - tiles[0].length * size / 2f;
        float reach = outerRadius * Math.max(1f, endRadiusMult);
        int fromI = Math.max(0, (int) ((x - reach - minX) / size));
        int toI = Math.min(tiles.length - 1, (int) ((x + reach - minX) / size));
        int fromJ = Math.max(0, (int) ((y - reach - minY) / size));
        int toJ = Math.min(tiles[0].length - 1, (int) ((y + reach - minY) / size));
        float span = Math.max(1f, endAngle - startAngle);
        for (int i = fromI; i <= toI; i++) {
            for (int j = fromJ; j <= toJ; j++) {
                if (tiles[i][j] < 0 || noise[i][j] <= noiseThresholdToClear) continue;
                float tx = minX + (i + 0.5f) * size;
                float ty = minY + (j + 0.5f) * size;
                float distance = Misc.getDistance(x, y, tx, ty);
                float angle = (float) Math.toDegrees(Math.atan2(ty - y, tx - x));
                float turn = (float) Math.ceil((startAngle - angle) / 360f) * 360f;
                for (float a = angle + turn; a <= endAngle; a += 360f) {
                    float mult = 1f + (endRadiusMult - 1f) * (a - startAngle) / span;
                    if (distance >= innerRadius * mult && distance <= outerRadius * mult) {
                        tiles[i][j] = -1;
                        break;
                    }
                }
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
