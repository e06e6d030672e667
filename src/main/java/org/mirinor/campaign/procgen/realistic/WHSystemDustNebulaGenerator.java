/*
 * Wipes the system's nebula tiles, then paints a few randomized concentric dust rings around the
 * grid centre and finally re-clears bands along every planet's orbit, so bodies sit in open space.
 * A BeltConfig is built from the star age and star type id and drives ring count, spacing, width
 * and how broken each ring is. Each ring is split into angular segments with their own keep
 * chance, some runs of which are damped into long gaps. Clearing must follow painting or belts
 * would cover the orbits again, and the sample cache is rebuilt last so the final tiles are what
 * gets sampled.
 */
package org.mirinor.campaign.procgen.realistic;

import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.impl.campaign.procgen.StarAge;
import com.fs.starfarer.api.impl.campaign.terrain.BaseTiledTerrain;
import com.fs.starfarer.api.impl.campaign.terrain.NebulaTerrainPlugin;

import java.util.Arrays;
import java.util.Random;

/**
 * Paints crisp, azimuthally varied "dust belts" into an existing NebulaTerrain.
 * No on-screen rings: only nebula tiles are (re)written to select textures.
 */
public class WHSystemDustNebulaGenerator {

    /**
     * Body clearance is radius * 2 + 100 world units, never less than one tile; a body of radius
     * 150 clears 400.
     */
    private static final float BODY_CLEARANCE_RADIUS_MULT = 2f;
    private static final float BODY_CLEARANCE_EXTRA = 100f;
    /**
     * Added to the outer radius and subtracted from the inner radius of each cleared annulus, both
     * in world units.
     */
    private static final float TILE_INTERSECTION_MARGIN = 0.75f; // fraction of a tile to pad
    /**
     * Caps the walk up chains of orbit foci so a long or looping chain cannot spin forever.
     */
    private static final int MAX_ORBIT_DEPTH = 16;

    /**
     * Radius fractions are of the largest ring radius, widths are in tiles, and keep values are
     * per-tile paint probabilities.
     */
    private static final class BeltConfig {
        int belts;
        float minRadiusFrac, maxRadiusFrac, radiusJitterFrac;
        float halfWidthMin, halfWidthMax, edgeFeatherMul;
        int segmentsMin, segmentsMax;
        float keepBaseMin, keepBaseMax;
        int bigGapsMin, bigGapsMax, gapWidthMin, gapWidthMax;
        float bigGapFactor, breakupMin, breakupMax, keepThreshold;
    }

    private WHSystemDustNebulaGenerator() {}

    /** Main entry. Rewrites the tiles of the system's nebula, if it has one. */
    public static void applyCircularDustNebula(StarSystemAPI system, StarAge age, Random rng) {
        if (system == null || rng == null) return;

        NebulaTerrainPlugin neb = findNebula(system);
        if (neb == null) return;

        int[][] tiles = neb.getTiles();
        // Tiles are indexed [x][y], and the code takes the grid to be rectangular from the first
        // column's length.
        if (tiles == null || tiles.length == 0 || tiles[0].length == 0) return;

        BaseTiledTerrain.TileParams p = neb.getParams();
        int w = tiles.length;
        int h = tiles[0].length;

        // Texture indices run 0 to tW * tH - 1; the floor of 1 keeps rng.nextInt from receiving
        // zero.
        int texCount = Math.max(1, p.tW * p.tH);
        // start from completely clear
        for (int x = 0; x < w; x++) Arrays.fill(tiles[x], -1);

        // build belts
        PlanetAPI star = system.getStar();
        String starType = (star != null) ? star.getTypeId() : "";
        // With no star the type is empty, so none of the star-type adjustments apply.
        BeltConfig cfg = pickConfig(age, starType, rng);

        drawDustBelts(tiles, w, h, texCount, cfg, rng);

        clearNebulaAroundSystemBodies(system, neb);

        // hard refresh so the renderer sees the final tiles
        neb.updateSampleCache(8, true);
    }

    /* ---------------- internals ---------------- */

    private static void drawDustBelts(int[][] tiles, int w, int h, int texCount, BeltConfig cfg, Random rng) {
        float cx = w * 0.5f, cy = h * 0.5f;
        // The largest ring radius leaves a three-tile border, so a 100 x 80 grid gives 37.
        float rMax = Math.min(w, h) * 0.5f - 3f;
        float minFrac = cfg.minRadiusFrac, maxFrac = cfg.maxRadiusFrac;
        float span = Math.max(0.01f, (maxFrac - minFrac));
        // Belts are evenly spaced with the ends excluded: span 0.5 and 3 belts give step 0.125 and
        // centres at 0.345, 0.47 and 0.595.
        float step = span / (cfg.belts + 1);

        for (int bi = 0; bi < cfg.belts; bi++) {
            float frac = minFrac + step * (bi + 1) + (rng.nextFloat() - 0.5f) * cfg.radiusJitterFrac;
            // Jitter can push the fraction out of range, so it is clamped and the radius is kept
            // at least 3 tiles.
            float r = Math.max(3f, rMax * clamp(frac, 0.05f, 0.95f));
            float half = cfg.halfWidthMin + rng.nextFloat() * (cfg.halfWidthMax - cfg.halfWidthMin);

            // Both bounds are inclusive, giving 48 to 80 segments with the defaults.
            int segs = cfg.segmentsMin + rng.nextInt(cfg.segmentsMax - cfg.segmentsMin + 1);
            float[] segKeep = new float[segs];
            for (int s = 0; s < segs; s++) {
                segKeep[s] = cfg.keepBaseMin + rng.nextFloat() * (cfg.keepBaseMax - cfg.keepBaseMin);
            }

            // large contiguous gaps
            int bigGaps = cfg.bigGapsMin + rng.nextInt(cfg.bigGapsMax - cfg.bigGapsMin + 1);
            for (int g = 0; g < bigGaps; g++) {
                int start = rng.nextInt(segs);
                int width = cfg.gapWidthMin + rng.nextInt(cfg.gapWidthMax - cfg.gapWidthMin + 1);
                for (int k = 0; k < width; k++) {
                    // Gaps wrap around the ring, and overlapping gaps multiply again, so a segment
                    // hit twice keeps 0.18 * 0.18 of its chance.
                    segKeep[(start + k) % segs] *= cfg.bigGapFactor;
                }
            }

            // The ring's bounding box, padded by two tiles and clipped to the grid, limits the
            // scan.
            int minx = (int) Math.max(0, Math.floor(cx - (r + half + 2)));
            int maxx = (int) Math.min(w - 1, Math.ceil(cx + (r + half + 2)));
            int miny = (int) Math.max(0, Math.floor(cy - (r + half + 2)));
            int maxy = (int) Math.min(h - 1, Math.ceil(cy + (r + half + 2)));

            for (int i = minx; i <= maxx; i++) {
                float dx = i - cx;
                for (int j = miny; j <= maxy; j++) {
                    float dy = j - cy;
                    float dist = (float) Math.sqrt(dx * dx + dy * dy);

                    float dev = Math.abs(dist - r);
                    // Tiles farther from the ring radius than the feathered half-width are not
                    // examined.
                    if (dev > half * cfg.edgeFeatherMul) continue;

                    float th = (float) Math.atan2(dy, dx);
                    // atan2 gives -pi to pi, mapped here to 0 to 1; the clamp on the next line
                    // catches norm exactly 1.
                    float norm = (th + (float) Math.PI) / (2f * (float) Math.PI);
                    int s = Math.min(segs - 1, Math.max(0, (int) (norm * segs)));

                    // Keep falls off linearly from the ring centre: with segKeep 0.8, dev at half
                    // of half-width and breakup 0.9, keep is 0.8 * 0.5 * 0.9 = 0.36, above 0.22,
                    // so the tile is painted with chance 0.36.
                    float edge = 1f - clamp(dev / half, 0f, 1f);
                    float breakup = cfg.breakupMin + rng.nextFloat() * (cfg.breakupMax - cfg.breakupMin);
                    float keep = segKeep[s] * edge * breakup;

                    // The threshold drops faint tiles outright: at dev of 0.75 half-width the same
                    // segment gives 0.18 and is never painted.
                    if (keep > cfg.keepThreshold) {
                        // A later belt overwrites any texture an earlier one placed on the same
                        // tile.
                        if (rng.nextFloat() < keep) tiles[i][j] = rng.nextInt(texCount);
                    }
                }
            }
        }
    }

    private static void clearNebulaAroundSystemBodies(StarSystemAPI system, NebulaTerrainPlugin neb) {
        int[][] tiles = neb.getTiles();
        if (tiles == null || tiles.length == 0 || tiles[0].length == 0) return;

        float tileSize = neb.getTileSize();
        if (tileSize <= 0f) return;

        // The tile grid is centred on the terrain entity's location.
        float terrainCenterX = neb.getEntity().getLocation().x;
        float terrainCenterY = neb.getEntity().getLocation().y;

        for (PlanetAPI body : system.getPlanets()) {
            if (body == null) continue;
            clearNebulaAlongBodyOrbit(tiles, tileSize, terrainCenterX, terrainCenterY, body);
        }
    }

    private static void clearNebulaAlongBodyOrbit(int[][] tiles, float tileSize, float terrainCenterX, float terrainCenterY, PlanetAPI body) {
        float bodyClearance = Math.max(tileSize, body.getRadius() * BODY_CLEARANCE_RADIUS_MULT + BODY_CLEARANCE_EXTRA);

        SectorEntityToken focus = body.getOrbitFocus();
        // A body without an orbit or focus only gets a disc cleared around where it stands now.
        if (body.getOrbit() == null || focus == null) {
            clearTilesInAnnulus(tiles, tileSize, terrainCenterX, terrainCenterY,
                    body.getLocation().x, body.getLocation().y, 0f, bodyClearance);
            return;
        }

        float orbitRadius = Math.abs(body.getCircularOrbitRadius());
        float orbitPadding = bodyClearance;
        SectorEntityToken orbitCenter = focus;

        // walk up nested orbits to the outermost focus, widening the cleared band as we go
        int depth = 0;
        // For a moon at 300 around a planet at 5000 from the star, padding becomes clearance + 300
        // and the band is centred on the star at radius 5000. The walk stops at the first centre
        // lacking an orbit or focus, or after 16 steps.
        while (orbitCenter != null && orbitCenter.getOrbit() != null && orbitCenter.getOrbitFocus() != null && depth < MAX_ORBIT_DEPTH) {
            orbitPadding += orbitRadius;
            orbitRadius = Math.abs(orbitCenter.getCircularOrbitRadius());
            orbitCenter = orbitCenter.getOrbitFocus();
            depth++;
        }

        if (orbitCenter == null) {
            clearTilesInAnnulus(tiles, tileSize, terrainCenterX, terrainCenterY,
                    body.getLocation().x, body.getLocation().y, 0f, bodyClearance);
            return;
        }

        // When the padding exceeds the orbit radius the inner edge is 0 and the band becomes a
        // disc.
        float innerRadius = Math.max(0f, orbitRadius - orbitPadding);
        float outerRadius = orbitRadius + orbitPadding;

        clearTilesInAnnulus(tiles, tileSize, terrainCenterX, terrainCenterY,
                orbitCenter.getLocation().x, orbitCenter.getLocation().y,
                innerRadius, outerRadius);
    }

    private static void clearTilesInAnnulus(int[][] tiles, float tileSize, float terrainCenterX, float terrainCenterY,
            float centerX, float centerY, float innerRadius, float outerRadius) {
        int width = tiles.length;
        int height = tiles[0].length;

        // expand by a tile margin so we don't miss the tiles that graze the clearance zone
        float tileMargin = tileSize * TILE_INTERSECTION_MARGIN;
        float effectiveInner = Math.max(0f, innerRadius - tileMargin);
        // Keeps the outer radius from falling below the inner one, so the squared bounds stay
        // ordered.
        float effectiveOuter = Math.max(effectiveInner, outerRadius + tileMargin);

        float innerSquared = effectiveInner * effectiveInner;
        float outerSquared = effectiveOuter * effectiveOuter;

        // Tile x has its centre at gridLeft + (x + 0.5) * tileSize, matching the grid centred on
        // the terrain entity.
        float gridLeft = terrainCenterX - width * tileSize * 0.5f;
        float gridBottom = terrainCenterY - height * tileSize * 0.5f;

        for (int x = 0; x < width; x++) {
            float worldX = gridLeft + (x + 0.5f) * tileSize;
            float dx = worldX - centerX;
            float dxSquared = dx * dx;
            // A whole column is skipped when its horizontal distance alone is past the outer
            // radius.
            if (dxSquared > outerSquared) continue;

            for (int y = 0; y < height; y++) {
                float worldY = gridBottom + (y + 0.5f) * tileSize;
                float dy = worldY - centerY;
                float distanceSquared = dxSquared + dy * dy;

                // Both bounds are inclusive, and only tiles whose centres fall in the widened band
                // are cleared.
                if (distanceSquared >= innerSquared && distanceSquared <= outerSquared) {
                    tiles[x][y] = -1;
                }
            }
        }
    }

    private static NebulaTerrainPlugin findNebula(StarSystemAPI system) {
        for (CampaignTerrainAPI t : system.getTerrainCopy()) {
            // The first nebula found is used, and any others are left untouched.
            if (t.getPlugin() instanceof NebulaTerrainPlugin) return (NebulaTerrainPlugin) t.getPlugin();
        }
        return null;
    }

    private static float clamp(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }

    /* ---------------- belt tuning ---------------- */

    private static BeltConfig pickConfig(StarAge age, String starType, Random rng) {
        // Defaults are set first, then age and star type adjust them.
        BeltConfig c = new BeltConfig();
        c.belts = 3;
        c.minRadiusFrac = 0.22f;
        c.maxRadiusFrac = 0.72f;
        c.radiusJitterFrac = 0.05f;
        c.halfWidthMin = 2.0f;
        c.halfWidthMax = 4.0f;
        c.edgeFeatherMul = 1.5f;
        c.segmentsMin = 48; c.segmentsMax = 80;
        c.keepBaseMin = 0.65f; c.keepBaseMax = 0.95f;
        c.bigGapsMin = 0; c.bigGapsMax = 2;
        c.gapWidthMin = 3; c.gapWidthMax = 8;
        c.bigGapFactor = 0.18f;
        c.breakupMin = 0.80f; c.breakupMax = 1.00f;
        c.keepThreshold = 0.22f; // overall sparseness

        // age
        if (age == StarAge.YOUNG) {
            c.belts = 3; c.halfWidthMin = 3.0f; c.halfWidthMax = 5.0f; c.minRadiusFrac = 0.18f; c.maxRadiusFrac = 0.66f;
        } else if (age == StarAge.OLD) {
            // Old stars get 3 or 4 belts, slightly thinner, spread wider, with at least one big
            // gap each.
            c.belts = 3 + rng.nextInt(2); c.halfWidthMin = 2.0f; c.halfWidthMax = 3.5f; c.minRadiusFrac = 0.24f;
            c.maxRadiusFrac = 0.78f; c.bigGapsMin = 1; c.bigGapsMax = 3;
        } else {
            c.belts = 3;
        }

        // star color hints
        String t = (starType == null) ? "" : starType.toLowerCase();
        // The checks run in order and only the first match applies, so a type containing "blue"
        // never gets the widening meant for giants.
        if (t.contains("blue") || t.contains("blue_giant")) {
            c.belts = Math.max(2, c.belts - 1);
            c.halfWidthMax -= 0.5f;
            c.bigGapsMin += 1;
        } else if (t.contains("red") || t.contains("giant")) {
            c.halfWidthMin += 0.3f; c.halfWidthMax += 0.5f;
        } else if (t.contains("wh_dark_star")) {
            c.belts += 1; c.halfWidthMin += 0.5f; c.halfWidthMax += 0.7f;
        }

        // After the adjustments at least 2 belts remain, and the maximum half-width stays at least
        // 0.25 above the minimum.
        c.belts = Math.max(2, c.belts);
        c.halfWidthMax = Math.max(c.halfWidthMax, c.halfWidthMin + 0.25f);

        return c;
    }
}
