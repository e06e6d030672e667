/*
 * Pins star systems to fixed sector coordinates and reshapes the hyperspace nebula grid around
 * them. applyFixedSystemEntries sends each entry to one of three paths: centerAndRegister writes a
 * system's location and registers it with WHFixedPositionMover; the constellation variant keeps
 * members' relative offsets; the register-as-is variants call autoFixSystem. autoFixSystem
 * recentres a system's unorbited entities on its star, registers it and attaches static entities
 * through WHFixedRelativePositionManager. captureHyperspaceSystemLocations must run before moves
 * and updateHyperspaceAfterFixedSystemMoves after. State is shared through that registry, the
 * systems' live location vectors and the WHHyperspaceTerrainPlugin tile and active-cell arrays.
 */
package org.mirinor.util;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.impl.campaign.procgen.Constellation;
import com.fs.starfarer.api.impl.campaign.procgen.NebulaEditor;
import com.fs.starfarer.api.impl.campaign.terrain.HyperspaceAbyssPlugin;
import com.fs.starfarer.api.impl.campaign.terrain.HyperspaceTerrainPlugin;
import com.fs.starfarer.api.util.Misc;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;
import org.mirinor.campaign.terrain.WHHyperspaceTerrainPlugin;
import org.mirinor.dev.WHDevLogger;

/**
 * Only static methods and no fields, so all state lives in the WHFixedPositionMover registry, the
 * sector and the hyperspace terrain plugin.
 */
public class WHFixedSystemUtil {
    /* Registration helpers */
    public static void registerPreExistingSystems() {
        // Systems already registered are left alone, so repeated calls only pick up systems added
        // since. autoFixSystem registers each new one at the location it already has, so its
        // hyperspace position stays put, though its entities are recentred on its star.
        for (StarSystemAPI system : Global.getSector().getStarSystems()) {
            if (system == null || system.getLocation() == null) continue;
            if (!WHFixedPositionMover.isRegistered(system)) {
                Vector2f loc = system.getLocation();
                autoFixSystem(system, loc.x, loc.y);
                WHDevLogger.info("[MiriNor] Registered pre-existing system: " + system.getBaseName());
            }
        }
    }

    /* Dev diagnostics */
    public static void logUnregisteredSystems() {
        // Returns at once outside dev mode. Systems with a null location are still reported, with
        // (0, 0) printed in place of coordinates.
        if (!Global.getSettings().isDevMode())
            return;
        WHDevLogger.info("[UnregisteredSystems] === Checking for unregistered systems ===");
        for (StarSystemAPI system : Global.getSector().getStarSystems()) {
            if (system == null) continue;
            if (!WHFixedPositionMover.isRegistered(system)) {
                Vector2f loc = system.getLocation();
                WHDevLogger.warn(String.format(
                        "[UnregisteredSystems] System not registered: id='%s' name='%s' at (%.0f, %.0f)",
                        system.getId(), system.getBaseName(),
                        loc != null ? loc.x : 0, loc != null ? loc.y : 0));
            }
        }
        WHDevLogger.info("[UnregisteredSystems] === Unregistered system check complete ===");
    }

    /* Bulk apply */
    public static void applyFixedSystemEntries(List<WHFixedSystemEntry> entries) {
        // Entries are applied one at a time in list order. A missing system, reference or tag is
        // only logged, and the loop carries on with the next entry.
        for (WHFixedSystemEntry entry : entries) {
            switch (entry.getType()) {
                case SYSTEM:
                    // Only SYSTEM and CONSTELLATION entries move anything. The two register
                    // variants keep current positions and report failure by returning false, which
                    // is logged here.
                    centerAndRegister(entry.getId(), entry.getX(), entry.getY());
                    break;
                case CONSTELLATION:
                    centerAndRegisterConstellation(entry.getId(), entry.getX(), entry.getY());
                    break;
                case CONSTELLATION_REGISTER:
                    if (!registerConstellationAsIs(entry.getId())) {
                        WHDevLogger.warn(WHFixedSystemUtil.class,
                                "[apply] CONSTELLATION_REGISTER failed for ref='" + entry.getId() + "'");
                    }
                    break;
                case CONSTELLATION_REGISTER_BY_TAG:
                    if (!registerConstellationAsIsByTag(entry.getId())) {
                        WHDevLogger.warn(WHFixedSystemUtil.class,
                                "[apply] CONSTELLATION_REGISTER_BY_TAG failed for tag='" + entry.getId() + "'");
                    }
                    break;
            }
        }
    }

    public static Map<StarSystemAPI, Vector2f> captureHyperspaceSystemLocations() {
        // LinkedHashMap keeps sector order. Each location is copied because centerAndRegister
        // moves a system by calling set(x, y) on the live vector; storing the reference would make
        // old and new positions equal.
        Map<StarSystemAPI, Vector2f> old = new LinkedHashMap<>();
        for (StarSystemAPI system : Global.getSector().getStarSystems()) {
            Vector2f loc = system.getLocation();
            if (loc != null) old.put(system, new Vector2f(loc));
        }
        return old;
    }

    /**
     * Needs the map from captureHyperspaceSystemLocations taken before the moves. A system counts
     * as moved when both positions exist and lie at least one unit apart. Tile maths here is
     * relative to the terrain entity, with the grid centred on it, hence subtracting origin and
     * the negative half-grid minimum.
     */
    public static void updateHyperspaceAfterFixedSystemMoves(Map<StarSystemAPI, Vector2f> oldLocations) {
        WHHyperspaceTerrainPlugin plugin = getWideHyperspacePlugin();
        int[][] tiles = plugin.getTiles();
        int width = tiles.length;
        int height = tiles[0].length;
        float tileSize = plugin.getTileSize();
        Vector2f origin = plugin.getEntity().getLocation();
        // Example: 400 columns of 200 units give minWX = -40000, so column 0 spans -40000 to
        // -39800 and its centre is -39900 relative to origin.
        float minWX = -width * tileSize * 0.5f;
        float minWY = -height * tileSize * 0.5f;

        Set<StarSystemAPI> registered = new HashSet<>(WHFixedPositionMover.getRegisteredStarSystems());
        Map<StarSystemAPI, Vector2f> moved = new LinkedHashMap<>();
        // Both sets index a tile as x * height + y. reservedTiles holds tiles near any system's
        // new position, which step 1 must not refill; clearTiles holds those that step 2 empties.
        BitSet reservedTiles = new BitSet();
        BitSet clearTiles = new BitSet();

        for (StarSystemAPI system : Global.getSector().getStarSystems()) {
            Vector2f newLocation = system.getLocation();
            if (newLocation == null) continue;
            Vector2f oldLocation = oldLocations.get(system);
            boolean locationChanged = oldLocation != null && Misc.getDistance(oldLocation, newLocation) >= 1f;
            if (locationChanged) moved.put(system, oldLocation);

            Vector2f newCenter = Vector2f.sub(newLocation, origin, null);
            float systemRadius = system.getMaxRadiusInHyperspace();
            // Example: tileSize 200 and radius 1000 give protected max(2700, 1400) = 2700 and
            // clear max(2000, 1200) = 2000; a radius of 3000 gives 3400 and 3200. With a positive
            // tile size the clear radius is always the smaller, leaving a reserved but uncleared
            // ring that keeps its nebula.
            float protectedRadius = Math.max(2700f, systemRadius + tileSize * 2f);
            markHyperspaceApproach(reservedTiles, newCenter, protectedRadius, tileSize, tiles);

            // Every system reserves its surroundings, but only moved or registered systems get
            // cleared. An unregistered system that stayed put keeps whatever nebula covers it.
            if (!locationChanged && !registered.contains(system)) continue;
            float clearRadius = Math.max(2000f, systemRadius + tileSize);
            markHyperspaceApproach(clearTiles, newCenter, clearRadius, tileSize, tiles);
        }

        /* 1. Refill the empty tiles around each moved system's old location with
           tiles sampled from just outside that area. */
        if (!moved.isEmpty()) {
            // Deep copy, row by row, so samples read the grid as it was before any refill. Without
            // it, a tile filled earlier in this loop could be copied again into its neighbours.
            int[][] oldTiles = Arrays.stream(tiles).map(int[]::clone).toArray(int[][]::new);
            for (Map.Entry<StarSystemAPI, Vector2f> e : moved.entrySet()) {
                StarSystemAPI system = e.getKey();
                Vector2f oldLocation = e.getValue();
                Vector2f oldCenter = Vector2f.sub(oldLocation, origin, null);
                float systemRadius = system.getMaxRadiusInHyperspace();
                float circleRadius = Math.max(2700f, systemRadius + tileSize * 2f);
                HyperspaceTileBounds b = getHyperspaceTileBounds(oldCenter, circleRadius, tileSize, tiles);
                // Seeding with the id's hash makes the refill pattern the same each time for the
                // same system and old position.
                Random rnd = new Random(system.getId().hashCode());
                Vector2f tileWorld = new Vector2f();

                for (int x = b.minX(); x <= b.maxX(); x++) {
                    for (int y = Math.max(1, b.minY()); y <= b.maxY(); y++) {
                        // Only empty tiles (negative values) outside every reserved area are
                        // candidates. Filled terrain is kept, and no system's new approach is
                        // refilled.
                        if (tiles[x][y] >= 0 || reservedTiles.get(x * height + y)) continue;
                        float tileX = minWX + (x + 0.5f) * tileSize;
                        float tileY = minWY + (y + 0.5f) * tileSize;
                        float dx = tileX - oldCenter.x;
                        float dy = tileY - oldCenter.y;
                        float distance = (float) Math.sqrt(dx * dx + dy * dy);
                        if (distance > circleRadius) continue;

                        // Each empty tile copies a filled tile found by going outwards in the same
                        // direction from the old centre, to between one and four tiles past the
                        // circle. Example: circleRadius 2700, tileSize 200 and nextFloat 0.5 give
                        // 2700 + 2.5 * 200 = 3200.
                        float sampleRadius = circleRadius + (1f + 3f * rnd.nextFloat()) * tileSize;
                        // A tile centred exactly on the old centre has no direction from it, so a
                        // random angle is drawn instead.
                        float angle = distance > 0f ? (float) Math.atan2(dy, dx) : rnd.nextFloat() * (float) (Math.PI * 2);
                        float sampleX = oldCenter.x + sampleRadius * (float) Math.cos(angle);
                        float sampleY = oldCenter.y + sampleRadius * (float) Math.sin(angle);
                        int sampleTileX = (int) Math.floor((sampleX - minWX) / tileSize);
                        int sampleTileY = (int) Math.floor((sampleY - minWY) / tileSize);
                        // Samples that fall off the grid or on empty space leave the tile empty,
                        // rather than copying emptiness or indexing out of range.
                        if (sampleTileX < 0 || sampleTileX >= width || sampleTileY < 0 || sampleTileY >= height) continue;
                        if (oldTiles[sampleTileX][sampleTileY] < 0) continue;

                        // The abyss check needs world coordinates, so origin is added back to the
                        // grid-relative tile centre.
                        tileWorld.set(tileX + origin.x, tileY + origin.y);
                        if (plugin.isInAbyss(tileWorld)) continue;
                        tiles[x][y] = oldTiles[sampleTileX][sampleTileY];
                    }
                }
            }
        }

        /* 2. Open empty space around each final approach of moved or registered systems. */
        for (int c = clearTiles.nextSetBit(0); c >= 0; c = clearTiles.nextSetBit(c + 1)) {
            int x = c / height;
            int y = c % height;
            tiles[x][y] = -1;
            plugin.getActiveCells()[x][y] = null;
        }
        plugin.forceClearSampleCache();
    }

    /**
     * Marks every tile whose centre lies within radius of center, comparing squared distances to
     * avoid a square root per tile. center must be relative to the grid's middle, matching the
     * minWX/minWY layout.
     */
    private static void markHyperspaceApproach(BitSet tiles, Vector2f center, float radius, float tileSize, int[][] grid) {
        HyperspaceTileBounds b = getHyperspaceTileBounds(center, radius, tileSize, grid);
        int height = grid[0].length;
        float minWX = -grid.length * tileSize * 0.5f;
        float minWY = -height * tileSize * 0.5f;
        float radiusSquared = radius * radius;
        for (int x = b.minX(); x <= b.maxX(); x++) {
            float dx = minWX + (x + 0.5f) * tileSize - center.x;
            for (int y = b.minY(); y <= b.maxY(); y++) {
                float dy = minWY + (y + 0.5f) * tileSize - center.y;
                if (dx * dx + dy * dy <= radiusSquared) tiles.set(x * height + y);
            }
        }
    }

    /**
     * Empties every tile whose centre lies within cleanRadius of a registered system's location,
     * computing tile centres as if the grid's middle sat at world (0, 0). Systems without a
     * location are skipped.
     */
    public static void clearHyperspaceAroundRegisteredSystems(float cleanRadius) {
        WHHyperspaceTerrainPlugin plugin = getWideHyperspacePlugin();
        NebulaEditor editor = new NebulaEditor(plugin);
        float tileSize = plugin.getTileSize();
        int[][] tiles = plugin.getTiles();
        float width = tiles.length * tileSize;
        float height = tiles[0].length * tileSize;

        boolean debugTiles = Global.getSettings().isDevMode();

        for (StarSystemAPI system : WHFixedPositionMover.getRegisteredStarSystems()) {
            Vector2f loc = system.getLocation();
            if (loc == null)
                continue;
            HyperspaceTileBounds b = getHyperspaceTileBounds(loc, cleanRadius, tileSize, tiles);
            for (int x = b.minX(); x <= b.maxX(); x++) {
                for (int y = b.minY(); y <= b.maxY(); y++) {
                    float tileWX = x * tileSize - width / 2f + tileSize / 2f; // Zentriere die Kachel
                    float tileWY = y * tileSize - height / 2f + tileSize / 2f;
                    float dist = Misc.getDistance(loc.x, loc.y, tileWX, tileWY);
                    if (dist <= cleanRadius) {
                        // The before value is read only in dev mode, where each cleared tile is
                        // logged. The code elsewhere treats -1 as an empty tile.
                        int before = debugTiles ? tiles[x][y] : 0;
                        editor.setTileAt(tileWX, tileWY, -1, 0f, false);
                        if (debugTiles) {
                            int after = tiles[x][y];
                            WHDevLogger.info(WHFixedSystemUtil.class, String.format(
                                    "[HyperspaceClear] Cleared '%s' at (%.0f, %.0f) | Tile [%d,%d] before: %d ? after: %d",
                                    system.getBaseName(), loc.x, loc.y, x, y, before, after));
                        }
                    }
                }
            }
        }
        plugin.forceClearSampleCache();
        WHDevLogger.info(WHFixedSystemUtil.class, "[HyperspaceDebug] forceClearSampleCache() called!");
        WHDevLogger.info(WHFixedSystemUtil.class, "[HyperspaceDebug] Terrain Plugin instance: " + plugin.getClass().getName());
    }

    /**
     * Refills the disc of the given radius around each registered system with random tile types
     * through NebulaEditor, skipping abyss tiles. The logged count is of tiles handed to setTileAt
     * inside the radius, not of values that actually changed.
     */
    public static void refillHyperspaceAtRegistered(float radius) {
        WHHyperspaceTerrainPlugin plugin = getWideHyperspacePlugin();
        HyperspaceAbyssPlugin abyss = plugin.getAbyssPlugin();
        NebulaEditor editor = new NebulaEditor(plugin);
        float tileSize = plugin.getTileSize();
        int[][] tiles = plugin.getTiles();
        float width = tiles.length * tileSize;
        float height = tiles[0].length * tileSize;

        int totalSystems = 0;
        int totalTiles = 0;

        for (StarSystemAPI system : WHFixedPositionMover.getRegisteredStarSystems()) {
            Vector2f center = system.getLocation();
            if (center == null) {
                WHDevLogger.warn(WHFixedSystemUtil.class,
                        "[HyperspaceRefill] Skipped system without location: " + (system != null ? system.getBaseName() : "null"));
                continue;
            }
            int tilesChanged = 0;
            HyperspaceTileBounds b = getHyperspaceTileBounds(center, radius, tileSize, tiles);
            for (int x = b.minX(); x <= b.maxX(); x++) {
                for (int y = b.minY(); y <= b.maxY(); y++) {
                    float tileWX = x * tileSize - width / 2f + tileSize / 2f;
                    float tileWY = y * tileSize - height / 2f + tileSize / 2f;
                    float dist = Misc.getDistance(center.x, center.y, tileWX, tileWY);
                    if (dist <= radius) {
                        if (abyss != null && abyss.isInAbyss(new Vector2f(tileWX, tileWY)))
                            continue;
                        // Math.random() * 16 truncates to 0..15, so the pattern differs on every
                        // call, unlike the seeded refill in updateHyperspaceAfterFixedSystemMoves.
                        int newType = (int) (Math.random() * 16);
                        editor.setTileAt(tileWX, tileWY, newType, 0.2f, true);
                        tilesChanged++;

                        /* Seed cell automaton state for animated terrain */
                        if (tiles[x][y] >= 0 && plugin.getActiveCells()[x][y] == null) {
                            int val = plugin.getAuto().getCells()[x][y];
                            float interval = plugin.getAuto().getInterval().getIntervalDuration();
                            if (val == 1) {
                                // The first delay falls between 0 and 1.5 intervals and the second
                                // between 0.5 and 1 interval. The tracker is then advanced by up
                                // to 2.5 intervals, so seeded cells do not all start in step.
                                HyperspaceTerrainPlugin.CellStateTracker tracker = new HyperspaceTerrainPlugin.CellStateTracker(x, y,
                                        interval * 0f + interval * 1.5f * (float) Math.random(),
                                        interval * 0.5f + interval * 0.5f * (float) Math.random());
                                float dur = (float) Math.random() * interval * 2.5f;
                                tracker.advance(dur);
                                plugin.getActiveCells()[x][y] = tracker;
                            }
                        }
                    }
                }
            }
            totalTiles += tilesChanged;
            totalSystems++;
            WHDevLogger.info(WHFixedSystemUtil.class, String.format(
                    "[HyperspaceRefill] System '%s' at (%.1f, %.1f): %d tiles set.",
                    system.getBaseName(), center.x, center.y, tilesChanged));
        }
        plugin.forceClearSampleCache();
        WHDevLogger.info(WHFixedSystemUtil.class, String.format(
                "[HyperspaceRefill] Total systems processed: %d, total tiles set: %d. Terrain Plugin: %s",
                totalSystems, totalTiles, plugin.getClass().getName()));
    }

    /**
     * Inclusive tile index range, as returned by getHyperspaceTileBounds.
     */
    record HyperspaceTileBounds(int minX, int maxX, int minY, int maxY) {}

    /**
     * Takes center relative to the grid's middle, shifts it by half the grid to get tile indexes,
     * and clamps them to the grid. Example: center.x 0, radius 2000 and 400 columns of 200 give
     * (38000) / 200 = 190 and (42000) / 200 = 210. For a circle wholly off the grid, min exceeds
     * max, so callers' loops run zero times.
     */
    static HyperspaceTileBounds getHyperspaceTileBounds(Vector2f center, float radius, float tileSize, int[][] tiles) {
        int minTileX = (int) ((center.x - radius + tiles.length * tileSize / 2f) / tileSize);
        int maxTileX = (int) ((center.x + radius + tiles.length * tileSize / 2f) / tileSize);
        int minTileY = (int) ((center.y - radius + tiles[0].length * tileSize / 2f) / tileSize);
        int maxTileY = (int) ((center.y + radius + tiles[0].length * tileSize / 2f) / tileSize);

        minTileX = Math.max(0, minTileX);
        minTileY = Math.max(0, minTileY);
        maxTileX = Math.min(tiles.length - 1, maxTileX);
        maxTileY = Math.min(tiles[0].length - 1, maxTileY);

        return new HyperspaceTileBounds(minTileX, maxTileX, minTileY, maxTileY);
    }

    /**
     * Re-runs autoFixSystem for each registered system at its current location. This recentres
     * unorbited entities on the star and reattaches static ones. Each registered system needs a
     * non-null location here.
     */
    public static void autoFixRegisteredSystems() {
        for (StarSystemAPI sys : WHFixedPositionMover.getRegisteredStarSystems()) {
            float tx = sys.getLocation().x;
            float ty = sys.getLocation().y;
            autoFixSystem(sys, tx, ty);
        }
    }

    /* Centering and relocation */
    public static void centerAndRegister(StarSystemAPI system, float x, float y) {
        // A null system is ignored. Example: a system registered at (1000.3, 500) with target
        // (1000, 500) is off by less than 0.5 on both axes and is left as is. An unregistered
        // system is always written and registered, even at the same spot.
        if (system == null) return;

        if (WHFixedPositionMover.isRegistered(system)) {
            Vector2f loc = system.getLocation();
            if (loc != null && Math.abs(loc.x - x) < 0.5f && Math.abs(loc.y - y) < 0.5f)
                return;
        }

        // Moves the system by writing into its live location vector. The system must have a
        // location, since only the registered branch checks for null.
        system.getLocation().set(x, y);
        WHFixedPositionMover.register(system, x, y);
    }

    public static void centerAndRegister(String systemId, float x, float y) {
        // Unknown ids are logged and skipped, rather than failing the whole batch.
        StarSystemAPI sys = Global.getSector().getStarSystem(systemId);
        if (sys != null) {
            centerAndRegister(sys, x, y);
        } else {
            WHDevLogger.warn(WHFixedSystemUtil.class,
                    "[WHFixedSystemUtil] Could not find system '" + systemId + "' - skipping.");
        }
    }

    /**
     * The reference system lands on the target. The others are placed at the target plus their
     * offset from the reference system's location before any system is moved.
     */
    public static void centerAndRegisterConstellation(String referenceSystemId, float targetX, float targetY) {
        StarSystemAPI refSystem = Global.getSector().getStarSystem(referenceSystemId);
        if (refSystem == null || refSystem.getConstellation() == null) {
            WHDevLogger.warn(WHFixedSystemUtil.class,
                    "[WHFixedSystemUtil] Could not find constellation via system '" + referenceSystemId + "' - skipping.");
            return;
        }

        Vector2f offset = new Vector2f(targetX, targetY);
        // Copied before the loop because centerAndRegister overwrites the reference system's live
        // location when its turn comes. Without the copy, systems handled after it would be placed
        // relative to its new spot. Example: reference at (100, 100), another at (150, 80), target
        // (0, 0): the reference goes to (0, 0), the other to (50, -20).
        Vector2f refLocation = new Vector2f(refSystem.getLocation());
        Constellation constellation = refSystem.getConstellation();
        WHDevLogger.info(WHFixedSystemUtil.class,
                "[WHFixedSystemUtil] Moving constellation: '" + constellation.getName() + "' (" + referenceSystemId + ")");

        for (StarSystemAPI system : constellation.getSystems()) {
            if (system == null)
                continue;
            Vector2f localOffset = Vector2f.sub(system.getLocation(), refLocation, null);
            Vector2f systemTarget = Vector2f.add(offset, localOffset, null);
            // Each member is looked up again by id, so one that cannot be found is logged and
            // skipped while the rest still move.
            centerAndRegister(system.getId(), systemTarget.x, systemTarget.y);
        }
    }

    /** Keep current geometry; register by reference system id and auto-fix. */
    public static boolean registerConstellationAsIs(String referenceSystemId) {
        StarSystemAPI ref = Global.getSector().getStarSystem(referenceSystemId);
        if (ref == null || ref.getConstellation() == null) {
            WHDevLogger.warn(WHFixedSystemUtil.class,
                    "[ConstellationRegister] Ref '" + referenceSystemId + "' not found or has no constellation.");
            return false;
        }

        // Each member with a location is auto-fixed at its current position, so the constellation
        // keeps its layout. Members without a location are skipped silently, and true is returned
        // even if every member was skipped.
        for (StarSystemAPI s : ref.getConstellation().getSystems()) {
            if (s == null || s.getLocation() == null) continue;
            Vector2f loc = s.getLocation();
            autoFixSystem(s, loc.x, loc.y);
        }
        WHDevLogger.info(WHFixedSystemUtil.class,
                "[ConstellationRegister] Registered & auto-fixed constellation of '" + referenceSystemId + "' at current positions.");
        return true;
    }

    /** Keep current geometry; auto-detect constellation via tag and register/auto-fix. */
    public static boolean registerConstellationAsIsByTag(String tag) {
        // The reference is the first tagged system in sector order. If several constellations
        // carry the tag, only that system's constellation is registered.
        StarSystemAPI ref = findFirstSystemWithTag(tag);
        if (ref == null) {
            WHDevLogger.warn(WHFixedSystemUtil.class,
                    "[ConstellationRegisterByTag] No system found with tag '" + tag + "'.");
            return false;
        }
        if (ref.getConstellation() == null) {
            WHDevLogger.warn(WHFixedSystemUtil.class,
                    "[ConstellationRegisterByTag] System with tag '" + tag + "' has no constellation.");
            return false;
        }

        for (StarSystemAPI s : ref.getConstellation().getSystems()) {
            if (s == null || s.getLocation() == null) continue;
            Vector2f loc = s.getLocation();
            autoFixSystem(s, loc.x, loc.y);
        }
        WHDevLogger.info(WHFixedSystemUtil.class,
                "[ConstellationRegisterByTag] Registered & auto-fixed constellation via tag '" + tag + "' at current positions.");
        return true;
    }

    public static StarSystemAPI findFirstSystemWithTag(String tag) {
        // Returns null for a null tag, or when no system carries the tag.
        if (tag == null) return null;
        for (StarSystemAPI s : Global.getSector().getStarSystems()) {
            if (s != null && s.hasTag(tag)) return s;
        }
        return null;
    }

    /**
     * Entities with no orbit are treated as static/terrain and relative-attached,
     * except when they carry an explicit "dynamic" tag.
     * Entities with an attached orbit are treated as orbital bodies and are skipped.
     */
    public static boolean isStaticEntity(SectorEntityToken entity) {
        if (entity == null) return false;
        // The three keep tags are checked before dynamic, so an entity carrying both counts as
        // static. An orbiting entity with a keep tag also counts as static.
        if (entity.hasTag("static") || entity.hasTag("permanent") || entity.hasTag("fixed")) return true;
        if (entity.hasTag("dynamic")) return false;
        return entity.getOrbit() == null;
    }

    public static void autoFixSystem(StarSystemAPI system, float targetX, float targetY) {
        if (system == null) return;

        SectorEntityToken star = system.getStar();
        if (star == null) {
            WHDevLogger.warn(WHFixedSystemUtil.class, "[AutoFix] System '" + system.getBaseName() + "' has no star – skipping.");
            return;
        }

        // Shift all entities without an orbit so the star is at (0,0).
        // Orbital bodies keep their previous positions; they reposition
        // themselves via their orbit.
        Vector2f offset = new Vector2f(star.getLocation());
        // Example: star at (300, -100) and an unorbited beacon at (800, 400). The beacon moves to
        // (500, 500) and the star to (0, 0). A star already at the origin skips the shift.
        if (offset.lengthSquared() > 0f) {
            for (SectorEntityToken entity : system.getAllEntities()) {
                if (entity == null || entity == star || entity.getLocation() == null) continue;
                if (entity.getOrbit() != null) continue; // orbital body – do NOT shift
                entity.getLocation().x -= offset.x;
                entity.getLocation().y -= offset.y;
            }
            star.getLocation().set(0f, 0f);
        }

        // Registration uses the target passed in, regardless of the local recentring above. The
        // as-is callers pass the system's current location.
        WHFixedPositionMover.register(system, targetX, targetY);

        // Static/terrain entities get relative-attached to the star.
        // Other orbital bodies are skipped; they reposition themselves
        // based on their orbit mechanics.
        for (SectorEntityToken entity : system.getAllEntities()) {
            if (entity == null || entity == star) continue;
            if (!isStaticEntity(entity)) continue;

            Vector2f pos = entity.getLocation();
            if (pos == null) continue;

            // After the shift the star sits at (0, 0), so relOffset equals the entity's own local
            // position, for example (500, 500) for the beacon above.
            Vector2f relOffset = Vector2f.sub(pos, star.getLocation(), null);
            WHFixedRelativePositionManager.attachRelative(entity, star, relOffset);

            // Entities that count as static only because they lack an orbit are still attached,
            // but a warning names them.
            if (!entity.hasTag("static") && !entity.hasTag("permanent") && !entity.hasTag("fixed")) {
                String id = entity.getId() != null ? entity.getId() : "<no id>";
                String name = entity.getName() != null ? entity.getName() : "<no name>";
                WHDevLogger.warn(WHFixedSystemUtil.class,
                        "[AutoFix] '" + name + "' (" + id + ") in system '" + system.getBaseName()
                        + "' was auto-attached but lacks any static tag.");
            }
        }

        WHDevLogger.info(WHFixedSystemUtil.class, "[AutoFix] Finished auto-fixing system '" + system.getBaseName() + "'");
    }

    /* ================= Dev / Maintenance ================= */

    public static void clearHyperspaceAroundAllSystems(float radius) {
        // Unlike the registered variant, this clears a full 0 to 360 degree disc with
        // NebulaEditor.clearArc around every system that has a location. It does not call
        // forceClearSampleCache afterwards.
        WHHyperspaceTerrainPlugin plugin = getWideHyperspacePlugin();
        NebulaEditor editor = new NebulaEditor(plugin);
        float tileSize = plugin.getTileSize();

        for (StarSystemAPI system : Global.getSector().getStarSystems()) {
            Vector2f loc = system.getLocation();
            if (loc == null) continue;

            editor.clearArc(loc.x, loc.y, 0f, radius, 0f, 360f, tileSize);

            WHDevLogger.info(WHFixedSystemUtil.class, String.format(
                    "[HyperspaceClear] Cleared around '%s' at (%.0f, %.0f)",
                    system.getBaseName(), loc.x, loc.y));
        }
    }

    public static void refillHyperspaceAt(Vector2f center, float radius) {
        WHHyperspaceTerrainPlugin plugin = getWideHyperspacePlugin();
        HyperspaceAbyssPlugin abyss = plugin.getAbyssPlugin();
        NebulaEditor editor = new NebulaEditor(plugin);
        float tileSize = plugin.getTileSize();

        // Tile (x, y) is taken as the point (x * tileSize, y * tileSize), with no half-grid shift
        // and no clamping to the grid. Every in-radius, non-abyss tile is set to type 1, unlike
        // the random types of refillHyperspaceAtRegistered.
        int minX = (int) ((center.x - radius) / tileSize);
        int maxX = (int) ((center.x + radius) / tileSize);
        int minY = (int) ((center.y - radius) / tileSize);
        int maxY = (int) ((center.y + radius) / tileSize);

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                float tileX = x * tileSize;
                float tileY = y * tileSize;
                float dist = Misc.getDistance(center.x, center.y, tileX, tileY);
                if (dist <= radius) {
                    Vector2f pos = new Vector2f(tileX, tileY);
                    if (abyss != null && abyss.isInAbyss(pos)) continue;
                    editor.setTileAt(tileX, tileY, 1, 0.6f, true);
                }
            }
        }

        WHDevLogger.info(WHFixedSystemUtil.class, String.format(
                "[HyperspaceRegen] Refilled hyperspace at (%.0f, %.0f)", center.x, center.y));
    }

    /* Debug utility */
    public static void logAllSystemLocations(String phase) {
        // Dev mode only. Systems without a location are left out, and phase is copied into each
        // line to tell apart calls made at different steps.
        if (!Global.getSettings().isDevMode()) return;
        for (StarSystemAPI sys : Global.getSector().getStarSystems()) {
            Vector2f loc = sys.getLocation();
            String id = sys.getId();
            String name = sys.getBaseName();
            if (loc != null) {
                WHDevLogger.info(String.format("[DEBUG][SYS][%s] id='%s' name='%s' location=(%.1f, %.1f)",
                        phase, id, name, loc.x, loc.y));
            }
        }
    }

    /* Core helpers */
    public static WHHyperspaceTerrainPlugin getWideHyperspacePlugin() {
        // Every hyperspace editing method here goes through this lookup. So all of them log an
        // error and throw IllegalStateException when the hyperspace terrain uses any other plugin.
        CampaignTerrainAPI terrain = Misc.getHyperspaceTerrain();
        if (terrain.getPlugin() instanceof WHHyperspaceTerrainPlugin plugin) {
            return plugin;
        }
        WHDevLogger.error(WHFixedSystemUtil.class, "WHHyperspaceTerrainPlugin not available.");
        throw new IllegalStateException("WHHyperspaceTerrainPlugin not available!");
    }

    public static void commitWhFixedTags() {
        // Adds the wh_fixed tag to each registered system that lacks it. Any Throwable is
        // swallowed per system, so one failure does not stop the rest.
        for (StarSystemAPI s : WHFixedPositionMover.getRegisteredStarSystems()) {
            try {
                if (s != null && !s.hasTag("wh_fixed")) {
                    s.addTag("wh_fixed");
                }
            } catch (Throwable ignored) {
            }
        }
    }

}
