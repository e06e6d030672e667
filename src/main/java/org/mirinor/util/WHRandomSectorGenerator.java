/*
 * Rearranges the sector's star systems at random points in hyperspace. randomizeSector first sorts
 * systems into fixed-position ones, inhabited core, inhabited non-core and uninhabited.
 * Fixed-position systems stay where they are but count as occupied. It then places each remaining
 * group in turn through pickPosition, using a window that grows with the group's scale, so core
 * systems land nearest the origin and uninhabited ones spread widest. Every placed point joins the
 * shared occupied list, so later picks keep their distance from earlier ones. moveSystem shifts
 * each system's hyperspace objects with it, and clearHyperspaceAroundSystems finally empties
 * terrain tiles around every occupied point.
 */
package org.mirinor.util;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.JumpPointAPI;
import com.fs.starfarer.api.campaign.NascentGravityWellAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.impl.campaign.procgen.NebulaEditor;
import com.fs.starfarer.api.impl.campaign.procgen.StarSystemGenerator;
import com.fs.starfarer.api.util.Misc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.lwjgl.util.vector.Vector2f;
import org.mirinor.campaign.terrain.WHHyperspaceTerrainPlugin;
import org.mirinor.dev.WHDevLogger;

public class WHRandomSectorGenerator {
    /**
     * Distance kept from the shrunken sector edge when a candidate is clamped.
     */
    private static final float SECTOR_MARGIN = 2000f;
    /**
     * Minimum distance from any occupied point; it is only enforced while pickPosition still has
     * attempts left.
     */
    private static final float MIN_SYSTEM_SPACING = 4000f;

    public static void randomizeSector() {
        SectorAPI sector = Global.getSector();
        if (sector == null) {
            WHDevLogger.warn(WHRandomSectorGenerator.class, "Sector is null – cannot randomize sector");
            return;
        }
        WHDevLogger.info(WHRandomSectorGenerator.class, "[MiriNor] Starting random sector layout");
        // Both dimensions are reduced by 1000 before use, and these reduced values are the bounds
        // that pickPosition scales and clamps to.
        float sectorWidth = WHSectorHelper.getSectorWidth() - 1000f;
        float sectorHeight = WHSectorHelper.getSectorHeight() - 1000f;

        List<StarSystemAPI> allSystems = new ArrayList<>(sector.getStarSystems());
        List<Vector2f> occupied = new ArrayList<>();

        // If the plugin lookup fails, null is passed on and pickPosition then skips its abyss
        // check.
        WHHyperspaceTerrainPlugin abyssPlugin = null;
        try {
            abyssPlugin = WHFixedSystemUtil.getWideHyperspacePlugin();
        } catch (Throwable ignored) {
            abyssPlugin = null;
        }

        List<StarSystemAPI> coreSystems = new ArrayList<>();
        List<StarSystemAPI> inhabitedNonCore = new ArrayList<>();
        List<StarSystemAPI> uninhabited = new ArrayList<>();

        // The procgen generator's shared Random is reused when set, so the layout follows its
        // seed; otherwise an unseeded Random is used.
        Random rand = StarSystemGenerator.random != null ? StarSystemGenerator.random : new Random();

        // This must run before any placement because it seeds occupied with the fixed-position
        // systems that new picks must avoid.
        partitionSystems(sector, allSystems, occupied, coreSystems, inhabitedNonCore, uninhabited);

        // Scale sets the window: with a width of 100000 and a scale of 0.4, raw x falls in
        // [-20000, 20000).
        placeSystems(coreSystems, occupied, rand, abyssPlugin, sectorWidth, sectorHeight, 0.4f, "core");
        placeSystems(inhabitedNonCore, occupied, rand, abyssPlugin, sectorWidth, sectorHeight, 0.7f, "inhabited");
        placeSystems(uninhabited, occupied, rand, abyssPlugin, sectorWidth, sectorHeight, 0.9f, "uninhabited");

        // This covers every occupied point, including fixed-position systems that were never
        // moved.
        clearHyperspaceAroundSystems(occupied, 2000f);
        WHDevLogger.info(WHRandomSectorGenerator.class, "[MiriNor] Random sector layout complete");
    }

    /**
     * Each system goes to exactly one place: occupied only (fixed), core, inhabited non-core or
     * uninhabited; a core system with no market of size above 0 counts as uninhabited.
     */
    private static void partitionSystems(SectorAPI sector,
                                         List<StarSystemAPI> allSystems,
                                         List<Vector2f> occupied,
                                         List<StarSystemAPI> coreSystems,
                                         List<StarSystemAPI> inhabitedNonCore,
                                         List<StarSystemAPI> uninhabited) {
        for (StarSystemAPI sys : allSystems) {
            if (WHFixedPositionMover.isRegistered(sys)) {
                occupied.add(new Vector2f(sys.getLocation()));
                continue;
            }

            boolean inhabited = false;
            // If the economy query throws, the catch block scans every entity's market instead,
            // applying the same size-above-0 test.
            try {
                for (MarketAPI market : sector.getEconomy().getMarkets(sys)) {
                    if (market != null && market.getSize() > 0) {
                        inhabited = true;
                        break;
                    }
                }
            } catch (Throwable t) {
                for (SectorEntityToken ent : sys.getAllEntities()) {
                    MarketAPI m = ent.getMarket();
                    if (m != null && m.getSize() > 0) {
                        inhabited = true;
                        break;
                    }
                }
            }

            boolean isCore = false;
            // Any failure in the core check classifies the system as non-core.
            try {
                isCore = WHCoreSystemHelper.isCoreSystem(sys);
            } catch (Throwable ignored) {
                isCore = false;
            }

            if (inhabited) {
                if (isCore) {
                    coreSystems.add(sys);
                } else {
                    inhabitedNonCore.add(sys);
                }
            } else {
                uninhabited.add(sys);
            }
        }
    }

    /**
     * Each position is appended to occupied before the next system is picked, so list order
     * decides who gets first choice of space.
     */
    private static void placeSystems(List<StarSystemAPI> systems,
                                     List<Vector2f> occupied,
                                     Random random,
                                     WHHyperspaceTerrainPlugin abyssPlugin,
                                     float sectorWidth,
                                     float sectorHeight,
                                     float scale,
                                     String description) {
        for (StarSystemAPI system : systems) {
            Vector2f position = pickPosition(occupied, random, abyssPlugin, sectorWidth, sectorHeight, scale);
            moveSystem(system, position);
            occupied.add(new Vector2f(position));
            WHDevLogger.info(WHRandomSectorGenerator.class, String.format(
                    "Moved %s system '%s' to %.0f, %.0f",
                    description, system.getBaseName(), position.x, position.y));
        }
    }

    /**
     * Offsets are uniform around the origin, spanning scale times the dimension, then clamped to
     * within SECTOR_MARGIN of the edge; for scale 0.9 the clamp only binds when a dimension is
     * under 40000 (0.45w > w/2 - 2000).
     */
    private static Vector2f pickPosition(List<Vector2f> occupied,
                                         Random random,
                                         WHHyperspaceTerrainPlugin abyssPlugin,
                                         float sectorWidth,
                                         float sectorHeight,
                                         float scale) {
        int attempts = 0;
        while (true) {
            float x = (float) ((random.nextDouble() - 0.5) * sectorWidth * scale);
            float y = (float) ((random.nextDouble() - 0.5) * sectorHeight * scale);
            Vector2f candidate = new Vector2f(
                    Math.max(-sectorWidth / 2f + SECTOR_MARGIN, Math.min(sectorWidth / 2f - SECTOR_MARGIN, x)),
                    Math.max(-sectorHeight / 2f + SECTOR_MARGIN, Math.min(sectorHeight / 2f - SECTOR_MARGIN, y))
            );

            // A candidate is rejected if it lies in the abyss, then if it is within
            // MIN_SYSTEM_SPACING of any occupied point.
            boolean ok = abyssPlugin == null || !abyssPlugin.isInAbyss(candidate);
            if (ok) {
                for (Vector2f other : occupied) {
                    if (Misc.getDistance(other, candidate) < MIN_SYSTEM_SPACING) {
                        ok = false;
                        break;
                    }
                }
            }

            // attempts is checked before it is incremented, so the 102nd draw is returned even if
            // it is in the abyss or too close; the loop cannot run forever.
            if (ok || attempts > 100) {
                return candidate;
            }
            attempts++;
        }
    }

    /**
     * The delta must be taken before loc is overwritten; loc is the system's own location vector,
     * mutated in place.
     */
    private static void moveSystem(StarSystemAPI system, Vector2f pos) {
        Vector2f loc = system.getLocation();
        float dx = pos.x - loc.x;
        float dy = pos.y - loc.y;
        loc.set(pos);

        // The anchor is set to the absolute position rather than translated.
        SectorEntityToken anchor = system.getHyperspaceAnchor();
        if (anchor != null) {
            anchor.getLocation().set(pos);
        }

        // Wells move by the same delta, so their offsets from the system are kept; errors here are
        // swallowed and the move still stands.
        try {
            List<NascentGravityWellAPI> wells = system.getAutogeneratedNascentWellsInHyper();
            if (wells != null) {
                for (NascentGravityWellAPI well : wells) {
                    well.getLocation().translate(dx, dy);
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            List<JumpPointAPI> jumps = system.getAutogeneratedJumpPointsInHyper();
            if (jumps != null) {
                for (JumpPointAPI jump : jumps) {
                    // The anchor was already placed absolutely, and translating it again would
                    // shift it twice.
                    if (jump != anchor) jump.getLocation().translate(dx, dy);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Tile indices are turned into world coordinates of tile centres on a grid centred on the
     * origin: with tileSize 200 and 100 columns, width is 20000 and column 0's centre is at -9900.
     */
    private static void clearHyperspaceAroundSystems(List<Vector2f> positions, float radius) {
        try {
            WHHyperspaceTerrainPlugin plugin = WHFixedSystemUtil.getWideHyperspacePlugin();
            NebulaEditor editor = new NebulaEditor(plugin);
            float tileSize = plugin.getTileSize();
            int[][] tiles = plugin.getTiles();
            float width = tiles.length * tileSize;
            // The height is read from the first column, so the grid must have at least one column.
            float height = tiles[0].length * tileSize;
            for (Vector2f pos : positions) {
                WHFixedSystemUtil.HyperspaceTileBounds bounds =
                        WHFixedSystemUtil.getHyperspaceTileBounds(pos, radius, tileSize, tiles);
                for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
                    for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                        float tileX = x * tileSize - width / 2f + tileSize / 2f;
                        float tileY = y * tileSize - height / 2f + tileSize / 2f;
                        // The bounds give a square of tiles; only tiles whose centre lies within
                        // the radius are set to -1.
                        if (Misc.getDistance(pos.x, pos.y, tileX, tileY) <= radius) {
                            editor.setTileAt(tileX, tileY, -1, 0f, false);
                        }
                    }
                }
            }
            // The sample cache is cleared after all edits so later reads see the new tiles.
            plugin.forceClearSampleCache();
            WHDevLogger.info(WHRandomSectorGenerator.class, "Cleared hyperspace around random sector systems");
        } catch (Throwable t) {
            WHDevLogger.warn(WHRandomSectorGenerator.class, "Failed to clear hyperspace around moved systems: " + t);
        }
    }
}
