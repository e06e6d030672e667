package org.mirinor.campaign.procgen;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.OrbitAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.SectorGenProgress;
import com.fs.starfarer.api.campaign.SectorProcGenPlugin;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.characters.CharacterCreationData;
import com.fs.starfarer.api.impl.campaign.procgen.Constellation;
import com.fs.starfarer.api.impl.campaign.procgen.MarkovNames;
import com.fs.starfarer.api.impl.campaign.procgen.NebulaEditor;
import com.fs.starfarer.api.impl.campaign.procgen.StarAge;
import com.fs.starfarer.api.impl.campaign.procgen.StarSystemGenerator;
import com.fs.starfarer.api.impl.campaign.procgen.StarSystemGenerator.CustomConstellationParams;
import com.fs.starfarer.api.impl.campaign.procgen.StarSystemGenerator.StarSystemType;
import com.fs.starfarer.api.impl.campaign.procgen.themes.ThemeGenContext;
import com.fs.starfarer.api.impl.campaign.terrain.HyperspaceAbyssPlugin;
import com.fs.starfarer.api.impl.campaign.terrain.NebulaTerrainPlugin;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.Pair;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;
import org.lwjgl.util.vector.Vector2f;
import org.mirinor.campaign.procgen.realistic.WHStarSystemGenerator;
import org.mirinor.campaign.procgen.realistic.WHSystemDustNebulaGenerator;
import org.mirinor.campaign.procgen.themes.SectorThemeGenerator;
import org.mirinor.campaign.terrain.WHAbyssScaler;
import org.mirinor.campaign.terrain.WHHyperspaceTerrainPlugin;
import org.mirinor.campaign.terrain.WHStrangeHyperspace;
import org.mirinor.dev.WHDevLogger;
import org.mirinor.util.NEXConfigHelper;
import org.mirinor.util.WHFixedPositionMover;
import org.mirinor.util.WHFixedSystemUtil;
import org.mirinor.util.WHSectorHelper;
import org.mirinor.world.systems.WHDarkStarSystemGenerator;

public class WHSectorProcGen implements SectorProcGenPlugin {

    /**
     * Logger handle for optional diagnostics.
     */
    private static final Logger log = Global.getLogger(WHSectorProcGen.class);

    /**
     * Hook invoked before sector generation. Initializes RNG seed and background pickers.
     *
     * @param ccd character creation data (seed, size, age preferences)
     */
    public void prepare(CharacterCreationData ccd) {
        // Only positive seeds are applied. For zero or negative, the generator keeps its current
        // random state and no $wh_seed entry is written.
        if (ccd.getSeed() > 0) {
            StarSystemGenerator.random.setSeed(ccd.getSeed());
            Global.getSector().getPersistentData().put("$wh_seed", ccd.getSeed());
        }
        StarSystemGenerator.updateBackgroundPickers();
        MarkovNames.loadIfNeeded();
    }

    /**
     * Spawns a controlled number of Dark Star systems inside already generated constellations.
     *
     * @param constellations newly generated constellations to receive Dark Stars
     */
    public void generateDarkStarSystems(List<Constellation> constellations) {

        float scale = WHSectorHelper.getGenerationContentScale();
        // Performance mode always asks for exactly two. Otherwise 2 * scale is rounded: scale 1.6
        // gives 3, and any scale below 0.25 gives 0, so nothing is generated.
        int count = WHSectorHelper.isPerformanceMode()
                ? 2
                : Math.round(2f * scale);
        if (count <= 0)
            return;
        final WHDarkStarSystemGenerator generator = new WHDarkStarSystemGenerator();

        // Shuffles a copy, so the caller's list keeps its order and each constellation gets at
        // most one Dark Star. The shuffle uses the shared generator random, so a fixed seed picks
        // the same constellations.
        List<Constellation> available = new ArrayList<>(constellations);
        Collections.shuffle(available, StarSystemGenerator.random);

        if (available.size() < count) {
            WHDevLogger.warn(WHSectorProcGen.class, "Not enough available constellations to generate all requested Dark Star systems. Have " + available.size() + ", need " + count);
            count = available.size();
        }

        for (int i = 0; i < count; i++) {
            Constellation constellation = available.get(i);

            // The first two get the named VOID and PULSE definitions. Any further ones are left to
            // the generator's own choice.
            switch (i) {
                case 0:
                    // VOID Dark Star
                    generator.generate(constellation, "wh_dark_star_01");
                    WHDevLogger.info(WHSectorProcGen.class, "Guaranteed a VOID Dark Star system in " + constellation.getName());
                    break;

                case 1:
                    // PULSE Dark Star
                    generator.generate(constellation, "wh_dark_star_02");
                    WHDevLogger.info(WHSectorProcGen.class, "Guaranteed a PULSE Dark Star system in " + constellation.getName());
                    break;

                default:
                    // Any random Dark Star
                    generator.generate(constellation);
                    break;
            }

        }
    }

    /**
     * Main generation entry point for the mod's custom procgen.
     * Steps:
     * - Reads sector geometry and procgen inputs from WHSectorHelper.
     * - Validates dimensions; on invalid values logs an error and throws an exception.
     * - Reserves grid cells near the abyss, the sector edges, existing systems and the core.
     * - Generates constellations into the free cells, then shapes the hyperspace terrain.
     * - Adds Dark Star systems, cleans nebulae around black holes / neutron stars and runs
     *   theme generation via SectorThemeGenerator.
     *
     * @param ccd      character creation data (seed, sector size/age preferences)
     * @param progress progress reporter for UI updates
     */
    @Override
    public void generate(CharacterCreationData ccd, SectorGenProgress progress) {
        final boolean isNex = NEXConfigHelper.isNexActive();
        final boolean isNexRandom = NEXConfigHelper.isRandomSectorMode();

        WHDevLogger.info("[MiriNor] Generating sector...");
        progress.render("Wide Horizons - Generating sector...", 0.1f);

        // Оновлюємо геометрію сектору з конфігу
        WHSectorHelper.initializeMiriNorSettings();
        WHSectorHelper.validateSectorSettings();

        // === Fade-out tuning for outer hyperspace ===
        WHAbyssScaler.install();

        // === Scale/validation ===
        float scale = WHSectorHelper.getSectorScale(); // WH_SCALE (global procgen density)
        // 1000 units come off both dimensions before the grid is derived.
        float sectorWidth = WHSectorHelper.getSectorWidth() - 1000f;
        float sectorHeight = WHSectorHelper.getSectorHeight() - 1000f;
        float constellationSize = WHSectorHelper.getConstellationSize();
        // Ratios of the configured sizes to the 164000 x 104000 baseline. WHFixedPositionMover
        // gets both the core ratios and the full-sector ratios.
        float wScale = WHSectorHelper.getSectorWidth() / 164000f;
        float hScale = WHSectorHelper.getSectorHeight() / 104000f;
        float coreWScale = WHSectorHelper.getCoreSectorWidth() / 164000f;
        float coreHScale = WHSectorHelper.getCoreSectorHeight() / 104000f;
        WHFixedPositionMover.applyScale(coreWScale, coreHScale, wScale, hScale);

        String nexInfo = isNexRandom ? " + Nex-Random" : (isNex ? " + Nex-Corvus" : "");
        WHDevLogger.info("[MiriNor] Running WH procgen (MiriNor" + nexInfo + ")");
        WHDevLogger.info("[MiriNor] Generating sector...");
        progress.render("Wide Horizons - Generating sector...", 0.1f);

        // WH hyperspace plugin and its abyss plugin
        WHHyperspaceTerrainPlugin plugin = WHFixedSystemUtil.getWideHyperspacePlugin();
        HyperspaceAbyssPlugin abyss = plugin.getAbyssPlugin();

        // Checked before the sizes are divided into grid dimensions.
        if (constellationSize <= 0 || sectorWidth <= 0 || sectorHeight <= 0) {
            WHDevLogger.error("[MiriNor] Invalid sector dimensions: width=" + sectorWidth + ", height=" + sectorHeight + ", constellationSize=" + constellationSize);
            throw new RuntimeException("Invalid sector dimensions");
        }

        // How many cells a constellation occupies on the internal 2D grid used to place them.
        int constellationCells = WHSectorHelper.getConstellationCells();
        // How many constellations to generate.
        int constellationCount = WHSectorHelper.getConstellationCount();

        // How much to adjust the coverage of hyperspace clouds.
        float hyperspaceCloudsMod = WHSectorHelper.getHyperspaceCloudsMod();

        WHDevLogger.info("[WH] procgen inputs: constellations=" + constellationCount + ", cells=" + constellationCells + ", spread=" + WHSectorHelper.getConstellationSize() + ", cloudsMod=" + hyperspaceCloudsMod);

        // Integer truncation. Example: a 164000-wide sector with 2000-unit cells gives (164000 -
        // 1000) / 2000 = 81.5, so 81 columns. A size smaller than one cell gives a zero-width
        // grid, and no constellation can be placed.
        int w = (int) (sectorWidth / constellationSize);
        int h = (int) (sectorHeight / constellationSize);

        int maxGridSize = 10000; // 100x100, тобто максимум 10 000 клітинок
        // Only warns; generation continues with the full grid.
        if (w * h > maxGridSize) {
            WHDevLogger.warn("[MiriNor] Sector grid is very large (" + (w * h) + " cells); this may impact performance.");
        }

        boolean[][] occupied = new boolean[w][h];
        // Runs on the fresh grid before any other reservation or pick, so abyss cells are never
        // offered to pickFreeCell.
        reserveAbyssCells(occupied, w, h, sectorWidth, sectorHeight, constellationSize, abyss);

        // Force hyperspace terrain & initialize the custom plugin.
        if (plugin.needsForcedInit()) {
            plugin.init("hyperspace", null, null); // triggers self-generated main raster (our clean path).
            WHDevLogger.info("[MiriNor] WHHyperspaceTerrainPlugin initialized (forced path) via self-generated main raster.");
        }

        boolean small = "small".equals(ccd.getSectorSize());
        StarAge age = ccd.getSectorAge();
        if (age == null)
            age = StarAge.ANY;

        // Edge, existing-system and core reservations must be in place before placement. They only
        // ever add occupied cells.
        reservePlacementCells(occupied, w, h, constellationSize, small, scale);
        List<Constellation> constellations = generateConstellations(occupied, sectorWidth, sectorHeight, constellationSize, constellationCells, constellationCount, age, progress);
        // Runs after constellations exist, because it clears clouds around every star system in
        // the sector.
        generateHyperspaceTerrain(sectorWidth, hyperspaceCloudsMod);

        WHDevLogger.info("[MiriNor] Generating objects...");
        progress.render("[MiriNor] Generating objects...", 0.9f);

        // DARK STAR SYSTEMS GENERATION
        boolean contentEnabled = WHSectorHelper.isContentEnabled();
        if (contentEnabled) {
			generateDarkStarSystems(constellations);
        }

        // NEBULA FIX: Remove nebula from specific star types and their adjacent systems
        removeNebulaFromBlackHoleAndNeutronSystems(constellations);

        // Dev mode: report systems without tags
        if (Global.getSettings().isDevMode()) {
            int noTag = 0;
            for (StarSystemAPI sys : Global.getSector().getStarSystems()) {
                if (sys.getTags().isEmpty()) {
                    noTag++;
                    WHDevLogger.info(WHSectorProcGen.class, "System without tags -> " + sys.getName() + " at (" + (int) sys.getLocation().x + "," + (int) sys.getLocation().y + ")");
                }
            }
            WHDevLogger.info(WHSectorProcGen.class, "Pre-Theme check: systems=" + Global.getSector().getStarSystems().size() + ", noTag=" + noTag);
        }

        // Ensure orbit data is valid before theme generation
        whSanitizePlanetOrbits();

        // Create ThemeGenContext to pass data between phases
        ThemeGenContext themeCtx = new ThemeGenContext();
        themeCtx.constellations = constellations;

        // Run the WH-specific theme generators
        SectorThemeGenerator.generate(themeCtx);

        // Strange Hyperspace
        if (contentEnabled) {
            // Ensure custom entity type is registered
            WHStrangeHyperspace.ensureRegistered();
            if (WHSectorHelper.isStrangeHyperspaceEnabled()) {
                WHDevLogger.info("[MiriNor] Strange Hyperspace: enabled (full spread).");
            }
        } else {
            WHDevLogger.info("[MiriNor] Strange Hyperspace: limited mode active (will stop after configured spread ticks).");
        }

        // Final sanity diagnostics
        int numSystems = Global.getSector().getStarSystems().size();
        int numConstellations = constellations.size();
        WHDevLogger.info("[MiriNor] Sector generation completed:");
        WHDevLogger.info(" - Star systems generated: " + numSystems);
        WHDevLogger.info(" - Constellations generated: " + numConstellations);
        WHDevLogger.info(" - Sector scale factor (WH_SCALE): " + scale);

        // Only logs; generation still completes with whatever was produced.
        if (numSystems < 10) {
            WHDevLogger.error("[MiriNor] WARNING: Less than 10 star systems generated! Possible failure in procgen.");
        }

        if (Global.getSettings().isDevMode()) {
            java.util.List<String> expectedThemeTags =
                    Arrays.asList("theme_remnant", "theme_ruins", "theme_misc");

            for (String tag : expectedThemeTags) {
                boolean found = Global.getSector().getStarSystems().stream().anyMatch(system -> system.hasTag(tag));
                if (!found) {
                    WHDevLogger.warn("[MiriNor] No system tagged with: " + tag);
                }
            }
        }

        WHDevLogger.info("[MiriNor] Finishing generation...");
        progress.render("[MiriNor] Finishing generation...", 1f);
    }

    /**
     * Performance / safety: mark cells inside (or very close to) the hyperspace abyss as occupied so
     * constellations aren't generated there. Using a conservative margin avoids generating systems
     * that are too deep into abyss fade zones.
     *
     * @param occupied        2D occupancy mask
     * @param w               grid width
     * @param h               grid height
     * @param sectorWidth     world width
     * @param sectorHeight    world height
     * @param constellationSize world size of one grid cell
     * @param abyss           abyss plugin (nullable)
     */
    private static void reserveAbyssCells(boolean[][] occupied, int w, int h, float sectorWidth, float sectorHeight, float constellationSize, HyperspaceAbyssPlugin abyss) {
        if (abyss != null) {
            float cellSize = constellationSize;
            float MIN_ABYSS_DIST = 6000f;

            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    // Same cell-to-world mapping as generateConstellations. It tests the point a
                    // constellation would get before the falloff pulls it toward the center.
                    float wx = x * cellSize - sectorWidth / 2f;
                    float wy = y * cellSize - sectorHeight / 2f;
                    Vector2f pos = new Vector2f(wx, wy);
                    // Check exact abyss and a safety margin
                    if (abyss.isInAbyss(pos)) {
                        occupied[x][y] = true;
                        continue;
                    }
                    // Up to 200 radii times 8 directions of depth queries per cell, so this
                    // dominates the cost on large grids far from the abyss.
                    float distToBorder = getAbyssBorderDistance(pos, abyss);
                    if (distToBorder < MIN_ABYSS_DIST) {
                        occupied[x][y] = true;
                    }
                }
            }
            WHDevLogger.info("[MiriNor] Abyssal grid zones (by far) blocked from system generation.");
        } else {
            WHDevLogger.warn("[MiriNor] Warning: Abyss plugin not found – unable to block abyss zones.");
        }
    }

    /**
     * Block out regions where we do not want constellations:
     * - safety margins near sector edges,
     * - around existing systems,
     * - central grid area.
     * The method mutates the provided `occupied` grid.
     *
     * @param occupied        grid to update
     * @param w               grid width
     * @param h               grid height
     * @param constellationSize size of each grid cell in world units
     * @param small           whether we're generating a 'small' sector variant
     * @param scale           WH_SCALE factor used to expand system blots / core
     */
    private static void reservePlacementCells(boolean[][] occupied, int w, int h, float constellationSize, boolean small, float scale) {
        // EDGE RESERVES
        // Use the same sector geometry the gen uses, so edges match the current run.
        float wStretch = Math.min(1f, WHSectorHelper.getSectorWidth() / 164000f);
        // Capped at 1, so larger sectors never widen the small-sector padding.
        float hStretch = Math.min(1f, WHSectorHelper.getSectorHeight() / 104000f);
        // Home zone (small worlds): strict reserve
        int static_empty_right_w = (small) ? (int) (31000f * wStretch / constellationSize) : Math.max(1, (int) (w * 0.01f));          // padding at the left and right edges
        int static_empty_top_h = (small) ? (int) (19000f * hStretch / constellationSize) : Math.max(1, (int) (h * 0.01f));             // padding at the top and bottom edges

        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                if (i < static_empty_right_w || j < static_empty_top_h
                        || i >= w - static_empty_right_w || j >= h - static_empty_top_h) {
                    occupied[i][j] = true;
                }
            }
        }

        // Area around other systems proportional to scale.
        // In performance mode, constellation cells are larger, so the blots are scaled down accordingly.
        float systemSizeScale = 1f;
        // In performance mode the cells are larger, and the ratio to the 2000-unit reference
        // shrinks blot radii; 4000-unit cells give 0.5.
        if (WHSectorHelper.isPerformanceMode()) {
            float referenceConstellationSize = 2000f; // high quality constellation cell size
            systemSizeScale = referenceConstellationSize / constellationSize;
        }
        // Scale with sector scale, capped so high WH_SCALE does not create a huge central vacuum.
        int static_radius_check = Math.round(8f * Math.min(scale, 1.5f) * systemSizeScale);
        for (StarSystemAPI system : Global.getSector().getStarSystems()) {
            int[] ix = getIndex(system.getLocation());
            // Clamping pulls systems that lie beyond the grid onto its edge. Their blot then still
            // reserves edge cells instead of being clipped away.
            ix[0] = Math.max(0, Math.min(w - 1, ix[0]));
            ix[1] = Math.max(0, Math.min(h - 1, ix[1]));
            blotOut(occupied, ix[0], ix[1], static_radius_check);
        }

        // Central area reserve
        // Preserve the core, but do not let high sector scale turn the center into a giant dead zone.
        int cx = w / 2;
        int cy = h / 2;
        float sweet_spot_size = 0.75f;
        float coreScale = Math.min(scale, 1.5f) * systemSizeScale;

        // With coreScale 1 the three blots are radius 9 at the center, radius 8 at (+7, -6) and
        // radius 7 at (-7, +5), each rounded from the 0.75-scaled values.
        blotOut(occupied, cx, cy, Math.round(12f * coreScale * sweet_spot_size));
        blotOut(occupied, cx + Math.round(9f * coreScale * sweet_spot_size), cy - Math.round(8f * coreScale * sweet_spot_size), Math.round(10f * coreScale * sweet_spot_size));
        blotOut(occupied, cx - Math.round(9f * coreScale * sweet_spot_size), cy + Math.round(7f * coreScale * sweet_spot_size), Math.round(9f * coreScale * sweet_spot_size));
    }

    /**
     * Generate constellations into free cells produced by pickFreeCell.
     * This function carves blot-out areas when a constellation is placed so following picks avoid
     * overlapping constellations. For each constellation that is created successfully we may apply
     * additional procedural nebula shaping depending on WHSectorHelper flags.
     *
     * @param occupied           occupancy mask used to decide where constellations can be placed
     * @param sectorWidth        world width
     * @param sectorHeight       world height
     * @param constellationSize  world grid size
     * @param constellationCells blot radius value
     * @param constellationCount number of constellations to attempt
     * @param age                requested star age or ANY
     * @param progress           UI progress reporter
     * @return list of generated Constellation objects
     */
    private static List<Constellation> generateConstellations(boolean[][] occupied, float sectorWidth, float sectorHeight, float constellationSize, int constellationCells, int constellationCount, StarAge age, SectorGenProgress progress) {
        List<CustomConstellationParams> customConstellations = getCustomConstellations();

        List<Constellation> constellations = new ArrayList<Constellation>();
        // Falloff: constellations beyond this normalized distance from the center are pulled inward.
        float x_threshold = WHSectorHelper.getProcgenFalloffStart();

        // Position factor reached at the sector edge.
        float max_mod = WHSectorHelper.getProcgenFalloffFactor();
        boolean realisticSystemGeneration = WHSectorHelper.isRealisticSystemGenEnabled();

        for (int i = 0; i < constellationCount; i++) {
            Pair<Integer, Integer> pick = pickFreeCell(occupied, StarSystemGenerator.random);
            // A failed pick still uses up an iteration. A full grid therefore yields fewer
            // constellations than requested rather than retrying.
            if (pick != null) {
                // Blotting before generating keeps later picks at least constellationCells / 2
                // cells away on each side.
                blotOut(occupied, pick.one, pick.two, constellationCells);
                float x = pick.one * constellationSize - sectorWidth / 2f;
                float y = pick.two * constellationSize - sectorHeight / 2f;

                // MOD. (according to threshold and "length from center")
                float abs_x_norm = Math.abs(x) / (sectorWidth / 2.0f);
                float abs_y_norm = Math.abs(y) / (sectorHeight / 2.0f);
                // The larger normalized axis decides, so the falloff zone is a rectangular band
                // that follows the sector edges.
                float val = Math.max(abs_x_norm, abs_y_norm);
                // Pulls positions past the threshold linearly toward the center: mod is 1 at the
                // threshold and max_mod at the edge. Example: threshold 0.5, max_mod 0.8, val 0.75
                // gives mod 0.9, and val 1.0 gives 0.8. Both axes share the factor, so the
                // direction from the center is kept.
                if (val > x_threshold) {
                    float mod = 1.0f - ((val - x_threshold) / (1.0f - x_threshold)) * (1.0f - max_mod);
                    x *= mod;
                    y *= mod;
                }

                CustomConstellationParams params;
                if (customConstellations.isEmpty()) {
                    params = new CustomConstellationParams(StarAge.ANY);
                } else {
                    // Custom params are consumed front to back, one per placed constellation. When
                    // fewer constellations are placed than there are entries, the last ones (the
                    // black-hole and neutron-star variants) are never used.
                    params = customConstellations.remove(0);
                }
                // The age chosen here overrides whatever age the custom params carried.
                if (age == StarAge.ANY) {
                    WeightedRandomPicker<StarAge> agePicker = new WeightedRandomPicker<StarAge>(StarSystemGenerator.random);
                    agePicker.add(StarAge.YOUNG);
                    agePicker.add(StarAge.AVERAGE);
                    agePicker.add(StarAge.OLD);
                    params.age = agePicker.pick();
                } else {
                    params.age = age;
                }
                params.location = new Vector2f(x, y);
                Constellation c;
                if (realisticSystemGeneration) {
                    c = new WHStarSystemGenerator(params).generate();
                } else {
                    c = new StarSystemGenerator(params).generate();
                }
                constellations.add(c);

                if (realisticSystemGeneration) {
                    // Optional procedural nebula pass for realistic systems.
                    for (StarSystemAPI sys : c.getSystems()) {
                        if (!sys.hasSystemwideNebula())
                            continue;
                        WHSystemDustNebulaGenerator.applyCircularDustNebula(sys, params.age, StarSystemGenerator.random);
                    }
                }
                // Runs from 0.1 to just under 0.9 across the loop. 0.8f * i is float math, so the
                // division does not truncate to zero.
                progress.render("Generating constellations...", 0.1f + 0.8f * i / constellationCount);
            }
        }
        return constellations;
    }

    /**
     * Pick a free cell from the occupancy grid. If the grid has no free cell, returns null.
     * Works by counting available cells and optionally using the supplied RNG for reproducible picks;
     * otherwise a simple uniform random pick is made.
     *
     * @param occupied occupancy mask
     * @param random Random instance to draw random values; may be null to use Math.random
     * @return Pair containing grid coordinates (x, y) or null if none free
     */
    private static Pair<Integer, Integer> pickFreeCell(boolean[][] occupied, Random random) {
        // Kept as a float so the random fraction can scale it directly. It stays an exact integer
        // for grids below 2^24 cells.
        float count = 0;
        for (boolean[] column : occupied) {
            for (boolean cell : column) {
                if (!cell)
                    count++;
            }
        }
        if (count == 0)
            return null;

        float value;
        if (random == null) {
            value = (float) (Math.random() * count);
        } else {
            value = random.nextFloat() * count;
        }

        // value lies in [0, count), so ceil turns it into a 1-based rank among free cells, and
        // max(1, ...) sends an exact 0 to the first free cell. Example: count 5, value 2.3 gives
        // rank 3, the third free cell in column-major order.
        int chosen = Math.max(1, (int) Math.ceil(value));
        // Walks columns (first index), then rows, in the same order as the counting pass. The rank
        // never exceeds count, so a free cell is always found while count > 0.
        for (int i = 0; i < occupied.length; i++) {
            for (int j = 0; j < occupied[i].length; j++) {
                if (!occupied[i][j]) {
                    chosen--;

                    if (chosen == 0)
                        return new Pair<Integer, Integer>(i, j);
                }
            }
        }

        return null;
    }

    /**
     * Generate the hyperspace pattern and procedural nebula layout for the WH hyperspace plugin.
     * Uses the NebulaEditor helper to apply noise, carve arcs and set tiles in the raster.
     *
     * @param sectorWidth      world width
     * @param hyperspaceCloudsMod factor controlling cloud density
     */
    private static void generateHyperspaceTerrain(float sectorWidth, float hyperspaceCloudsMod) {
        WHHyperspaceTerrainPlugin terrainPlugin = WHFixedSystemUtil.getWideHyperspacePlugin();
        // Does nothing, silently, unless the plugin's entity is in sector hyperspace.
        if (terrainPlugin == null || terrainPlugin.getEntity() == null || terrainPlugin.getEntity().getContainingLocation() != Global.getSector().getHyperspace()) {
            return;
        }

        NebulaEditor editor = new NebulaEditor(terrainPlugin);
        editor.regenNoise();
        editor.noisePrune(hyperspaceCloudsMod);

        Random random = StarSystemGenerator.random;

        float direction = random.nextFloat() * 360f;
        editor.clearArc(0, 0, sectorWidth / 2f, sectorWidth / 2f + 3300, direction, direction + 360f * (2f + random.nextFloat() * 2f), 0.01f, 0.33f);

        // Between 21 and 28 rifts.
        int rifts = 21 + (int) (8 * random.nextFloat());

        for (int i = 0; i < rifts; i++) {
            float dist = sectorWidth / 2f + sectorWidth / 2f * random.nextFloat();
            float dir = random.nextFloat() * 360;
            Vector2f loc = Misc.getUnitVectorAtDegreeAngle(dir);
            // The ring's center lies dist minus an offset of W/12 to W/12 + W/3 from the origin,
            // so the ring of radius dist passes the origin at that offset on the far side.
            loc.scale(dist - (sectorWidth / 12f + sectorWidth / 3f * random.nextFloat()));
            // Ring thickness is 1000 to 3000 units.
            float width = 1000f * (1f + 2f * random.nextFloat());
            float clearPercent = 0.5f * random.nextFloat();
            editor.clearArc(loc.x, loc.y, dist - width / 2f, dist + width / 2f, 0, 360, clearPercent);
        }

        editor.clearArc(-6000, -16000, 7000, 13000, 40, 310f, 0.05f, 0.2f);
        // Runs after the noise and rifts, so the core ring lies on top of them, and before the
        // per-system clearing below.
        addSoftNebulaToCore(terrainPlugin, 5000f, 21000f, 0.15f, 0.30f,2100f);

        // Clear hyperspace clouds around systems
        List<StarSystemAPI> systems = Global.getSector().getStarSystems();
        for (StarSystemAPI system : systems) {
            Vector2f loc = system.getLocation();
            float radius = 2700;
            editor.clearArc(loc.x, loc.y, radius * 0.5f, radius, 0, 360, 0.5f, 0.75f);
        }

        // The sample cache is dropped after the tile edits so later queries see the new layout.
        terrainPlugin.forceClearSampleCache();
        if (Global.getSettings().isDevMode()) {
            int cleared = 0;
            int total = 0;
            int[][] tiles = terrainPlugin.getTiles();
            for (int x = 0; x < tiles.length; x++) {
                for (int y = 0; y < tiles[0].length; y++) {
                    if (tiles[x][y] < 0)
                        cleared++;
                    total++;
                }
            }
            WHDevLogger.info(WHSectorProcGen.class, "[MiriNor] Tiles cleared (value < 0): " + cleared + " / " + total);
        }
        // Runs last, so abyss tiles end up cleared whatever noise or core nebula was placed
        // before.
        clearAbyssalHyperspaceAndSetSystemTags(terrainPlugin);
    }

    /**
     * Add a soft ring of low-density nebula around the core to make the inner space less empty.
     * Uses a radial probability ramp (pOuter -> pInner) and avoids placing nebula too close to systems.
     *
     * @param plugin hyperspace plugin
     * @param innerR inner radius of ring
     * @param outerR outer radius of ring
     * @param pOuter probability at outer radius
     * @param pInner probability at inner radius
     * @param keepClearAroundSystems keep-out radius around existing systems (world units)
     */
    private static void addSoftNebulaToCore(
            WHHyperspaceTerrainPlugin plugin,
            float innerR,
            float outerR,
            float pOuter,
            float pInner,
            float keepClearAroundSystems
    ) {
        NebulaEditor e = new NebulaEditor(plugin);
        float tile = e.getTileSize();
        Random rnd = StarSystemGenerator.random;

        List<StarSystemAPI> systems = Global.getSector().getStarSystems();
        // Compared as squares to avoid a square root per system.
        float keep2 = keepClearAroundSystems * keepClearAroundSystems;

        // Scans the bounding square in tile steps and drops points outside the ring. Each point
        // also checks every system, so cost grows with tiles times systems.
        for (float x = -outerR; x <= outerR; x += tile) {
            for (float y = -outerR; y <= outerR; y += tile) {
                float d = (float) Math.hypot(x, y);
                if (d < innerR || d > outerR) continue;

                boolean nearSystem = false;
                for (StarSystemAPI s : systems) {
                    float dx = x - s.getLocation().x;
                    float dy = y - s.getLocation().y;
                    if (dx * dx + dy * dy <= keep2) {
                        nearSystem = true;
                        break;
                    }
                }
                if (nearSystem) continue;

                // t is 0 at innerR and 1 at outerR, so the chance runs from pInner at the inner
                // edge to pOuter at the outer edge. Example with 5000/21000 and 0.15/0.30: a tile
                // at 13000 gets t = 0.5 and p = 0.225.
                float t = (d - innerR) / (outerR - innerR);
                float p = pOuter + (pInner - pOuter) * (1f - t);
                if (rnd.nextFloat() < p) {
                    // Tile values 8 to 15.
                    int frameBlue = 8 + rnd.nextInt(8);
                    e.setTileAt(x, y, frameBlue, 0f, false);
                }
            }
        }
    }

    /**
     * In the abyss area, remove nebula and tag systems as abyssal.
     *
     * @param plugin hyperspace plugin used to query abyss depth and tile layout
     */
    public static void clearAbyssalHyperspaceAndSetSystemTags(WHHyperspaceTerrainPlugin plugin) {
        float w = WHSectorHelper.getSectorWidth();
        float h = WHSectorHelper.getSectorHeight();
        NebulaEditor editor = new NebulaEditor(plugin);
        HyperspaceAbyssPlugin abyss = plugin.getAbyssPlugin();
        float cellSize = editor.getTileSize();
        float minX = -w * 0.5f + cellSize * 0.5f;
        // The half-tile offset samples each tile at its center.
        float minY = -h * 0.5f + cellSize * 0.5f;

        float ABYSS_EPS = 0.0001f;
        for (float x = minX; x < w * 0.5f; x += cellSize) {
            for (float y = minY; y < h * 0.5f; y += cellSize) {
                float depth = abyss.getAbyssalDepth(new Vector2f(x, y), false);
                if (depth > ABYSS_EPS) {
                    // -1 is the value the dev-mode count in generateHyperspaceTerrain treats as
                    // cleared.
                    editor.setTileAt(x, y, -1, 0f, false);
                }
            }
        }
        // Tags every system Misc reports as abyssal, not only ones generated here.
        for (StarSystemAPI system : Misc.getAbyssalSystems()) {
			system.addTag("system_abyssal");
        }
    }

    /**
     * Mark a block of cells centered at (cx, cy) with radius 'r' as occupied.
     * Used to reserve areas when placing constellations or special reserved zones.
     *
     * @param grid occupancy mask
     * @param cx   center x (grid coords)
     * @param cy   center y (grid coords)
     * @param r    radius in grid cells
     */
    public static void blotOut(boolean[][] grid, int cx, int cy, int r) {
        // r / 2 is integer division, so the block is a square of side 2*(r/2)+1, clipped to the
        // grid. r = 8 and r = 9 both mark 9x9 cells, and r = 1 marks only the center. Negative
        // starts are clamped and the loop stops at the grid end, so centers partly or fully
        // outside the grid are tolerated.
        for (int i = Math.max(0, cx - r / 2); i <= cx + r / 2; i++) {
            if (i >= grid.length)
                break;

            for (int j = Math.max(0, cy - r / 2); j <= cy + r / 2; j++) {
                // Assumes every column has the same length as column 0, as the rectangular grids
                // built here do. An empty grid breaks out above before grid[0] is read.
                if (j >= grid[0].length)
                    break;

                grid[i][j] = true;
            }
        }
    }

    /**
     * Convert a world location into grid indices (x, y).
     *
     * @param loc world location
     * @return int array of length 2: [x, y] grid coordinates
     */
    public static int[] getIndex(Vector2f loc) {
        final float w = WHSectorHelper.getSectorWidth();
        final float h = WHSectorHelper.getSectorHeight();
        final float cs = WHSectorHelper.getConstellationSize();

        // Uses the full configured width and height, while the grid in generate() is built from
        // sizes 1000 smaller. Results can therefore fall past the last column or row, and callers
        // clamp them. Truncation goes toward zero, so points slightly left of or below the edge
        // map to 0. Example: width 164000, cell 2000, x = 0 gives column 41.
        int x = (int) ((loc.x + w / 2f) / cs);
        int y = (int) ((loc.y + h / 2f) / cs);
        return new int[]{x, y};
    }

    /**
     * Returns the list of special CustomConstellationParams used to generate exceptionally varied
     * constellations (pure nebula ones, a selection of each enum type, BH/NS variants etc).
     * generateConstellations() consumes them in order as constellations are created.
     * @return list of custom constellation params.
     */
    public static List<CustomConstellationParams> getCustomConstellations() {
        List<CustomConstellationParams> result = new ArrayList<CustomConstellationParams>();
        // Performance mode scales the six forced nebula entries by the content scale; otherwise
        // there are always six.
        int extraNebulas = WHSectorHelper.isPerformanceMode()
                ? Math.round(6f * WHSectorHelper.getGenerationContentScale())
                : 6;
        // Nebula-forced constellations (procgen guaranteed nebulas)
        for (int i = 0; i < extraNebulas; i++) {
            CustomConstellationParams neb = new CustomConstellationParams(StarAge.ANY);
            neb.systemTypes.add(StarSystemType.NEBULA);
            neb.forceNebula = true;
            result.add(neb);
        }

        // One entry per system type except the two deep-space ones, in enum order, followed by
        // three black-hole and three neutron-star entries.
        for (StarSystemType type : EnumSet.allOf(StarSystemType.class)) {
            // Skip deep space types
            if (type == StarSystemType.DEEP_SPACE || type == StarSystemType.DEEP_SPACE_GAS_GIANT) {
                continue;
            }

            CustomConstellationParams params = new CustomConstellationParams(StarAge.ANY);
            params.systemTypes.add(type);

            // Mark nebula systems as guaranteed nebula (procgen responsibility)
            if (type == StarSystemType.NEBULA) {
                params.forceNebula = true;
            }
            result.add(params);
        }
        String[] bhVariants = {"black_hole", "star_neutron"};
        for (String starType : bhVariants) {
            for (int i = 0; i < 3; i++) {
                CustomConstellationParams bh = new CustomConstellationParams(StarAge.ANY);
                bh.starTypes.add(starType);
                bh.forceNebula = false;
                result.add(bh);
            }
        }
        return result;
    }

    /**
     * Approximate distance from 'pos' to the nearest abyss border using an expanding radial probe.
     * This is a coarse measure used to reserve grid cells near the abyss border.
     *
     * @param pos     position to query
     * @param abyss   abyss plugin
     * @return distance to border (0 if inside abyss; up to 20000f max checked)
     */
    public static float getAbyssBorderDistance(Vector2f pos, HyperspaceAbyssPlugin abyss) {
        if (abyss.getAbyssalDepth(pos, false) > 0f) {
            return 0f;
        }
        float minDist = 20000f;
        float step = 100f;
        // Probes eight directions in 45-degree steps, every 100 units. A border that lies between
        // rays or between steps is not seen, so the result is an upper bound in multiples of 100.
        // The r = 0 probe repeats the check above.
        for (float r = 0; r < minDist; r += step) {
            for (int i = 0; i < 8; i++) {
                float ang = (float) (i * Math.PI / 4);
                Vector2f probe = new Vector2f(
                        pos.x + r * (float) Math.cos(ang),
                        pos.y + r * (float) Math.sin(ang)
                );
                if (abyss.getAbyssalDepth(probe, false) > 0f) {
                    return r;
                }
            }
        }
        // Returned when nothing is found within 20000 units, so callers cannot tell exactly 20000
        // from farther.
        return minDist;
    }

    /**
     * Removes nebula terrain from:
     * 1. Generated star systems whose star is a Black Hole / Neutron Star
     * 2. Other star systems in the same constellation (except NEBULA-type systems).
     * @param constellations - list of constellations generated by procgen
     */
    public static void removeNebulaFromBlackHoleAndNeutronSystems(List<Constellation> constellations) {
        // Predefined list of background graphics for black hole systems
        String[] blackHoleBackgrounds = {
                "graphics/backgrounds/background4.jpg",
                "graphics/backgrounds/background2.jpg"
        };

        // Default fallback background
        String defaultBackground = "graphics/backgrounds/background2.jpg";
        for (Constellation constellation : constellations) {
            for (StarSystemAPI system : constellation.getSystems()) {
                // Skip systems without a star
                if (system.getStar() == null) continue;
                String starType = system.getStar().getSpec().getPlanetType();

                boolean isBH = "black_hole".equals(starType);
                boolean isNS = "star_neutron".equals(starType);

                // Step 1: If this is a black hole or neutron star
                if (isBH || isNS) {
                    // Remove nebula terrain
                    boolean removed = removeNebulaTerrain(system);
                    // Disable system-wide nebula visual
                    system.setHasSystemwideNebula(false);

                    // Set background based on star type
                    if (isBH) {
                        String bg = blackHoleBackgrounds[StarSystemGenerator.random.nextInt(blackHoleBackgrounds.length)];
                        system.setBackgroundTextureFilename(bg);
                    } else {
                        system.setBackgroundTextureFilename(defaultBackground);
                    }

                    WHDevLogger.info(WHSectorProcGen.class, "[MiriNor] Removed nebula from system: " + system.getName() + " (starType=" + starType + ", removed=" + removed + ")");

                    // Step 2: Remove nebula from all other systems in the same constellation
                    for (StarSystemAPI neighbor : constellation.getSystems()) {
                        // Neighbors are touched only when they show a system-wide nebula. A
                        // neighbor that is itself a black hole or neutron star is also handled on
                        // its own turn.
                        if (neighbor == system || neighbor.getStar() == null) continue;

                        if (neighbor.hasSystemwideNebula()) {
                            // Skip systems that are procgen NEBULA type.
                            if (neighbor.getType() == StarSystemType.NEBULA) {
                                WHDevLogger.info(WHSectorProcGen.class, "[MiriNor] Skipped clearing nebula from neighbor: "
                                        + neighbor.getName() + " (type=NEBULA)");
                                continue;
                            }

                            boolean nRemoved = removeNebulaTerrain(neighbor);
                            neighbor.setHasSystemwideNebula(false);

                            // Set neutral background to neighbors
                            neighbor.setBackgroundTextureFilename(defaultBackground);

                            WHDevLogger.info(WHSectorProcGen.class, "[MiriNor] Removed nebula from adjacent system: " + neighbor.getName()
                                    + " (adjacent to: " + system.getName() + ", removed=" + nRemoved + ")");
                        }
                    }
                }
            }
        }
    }

    /**
     * Remove all nebula terrain entities inside a given star system.
     *
     * @param system the system to clean
     * @return true if any nebula terrain was removed, false otherwise
     */
    private static boolean removeNebulaTerrain(StarSystemAPI system) {
        boolean removed = false;
        // Iterates a copy so removing entities does not disturb the loop.
        for (CampaignTerrainAPI terrain : system.getTerrainCopy()) {
            if (terrain.getPlugin() instanceof NebulaTerrainPlugin) {
                system.removeEntity(terrain);
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Gives planets of realistic-generated procgen systems that lack a usable orbit a fallback
     * circular orbit around the system's star. Orbits that look intentional are preserved.
     */
    private void whSanitizePlanetOrbits() {
        int fixed = 0;
        int skippedCustom = 0;

        try {
            for (StarSystemAPI sys : Global.getSector().getStarSystems()) {
                if (sys == null || !sys.isProcgen()) continue;

                try {
                    // Only systems marked $wh_realisticGenerated are touched. A failing memory
                    // read skips the system.
                    if (!sys.getMemoryWithoutUpdate().getBoolean("$wh_realisticGenerated")) continue;
                } catch (Throwable ignored) {
                    continue;
                }

                StarSystemType type = null;
                try { type = sys.getType(); } catch (Throwable ignored) {}
                if (type == StarSystemType.NEBULA || type == StarSystemType.DEEP_SPACE) continue;

                PlanetAPI star = sys.getStar();
                if (star == null) continue;
                SectorEntityToken fallback = star;

                for (PlanetAPI p : sys.getPlanets()) {
                    if (p == null) continue;

                    boolean isStar = false;
                    try {
                        if (p.getSpec() != null) isStar = p.getSpec().isStar();
                    } catch (Throwable ignored) {}
                    if (isStar || p == star) continue;

                    try {
                        String pid = p.getId();
                        String ptype = (p.getSpec() != null) ? p.getSpec().getPlanetType() : null;
                        if ((pid != null && (pid.endsWith("_effect") || pid.contains("background")))
                                || (ptype != null && ptype.endsWith("_effect"))) {
                            continue;
                        }
                    } catch (Throwable ignored) {}

                    boolean needsFix = false;

                    OrbitAPI orbit = null;
                    try { orbit = p.getOrbit(); } catch (Throwable ignored) {}

                    SectorEntityToken focus = null;
                    try { focus = p.getOrbitFocus(); } catch (Throwable ignored) {}
                    if (focus == null && orbit != null) {
                        try { focus = orbit.getFocus(); } catch (Throwable ignored) {}
                    }

                    if (orbit == null || focus == null) {
                        needsFix = true;
                    } else {
                        float circularRadius = whSafeCircularOrbitRadius(p);
                        float circularPeriod = whSafeCircularOrbitPeriod(p);
                        float actualDistance = whSafeDistance(p, focus);

                        // A negative period still counts as usable, so retrograde circular orbits
                        // are kept. A radius or period of 0 is what the whSafe helpers return for
                        // missing or non-finite data.
                        boolean hasUsableCircularData = circularRadius > 1f && Math.abs(circularPeriod) > 0.001f;
                        // A planet more than 1 unit from its focus is kept even without circular
                        // data, and is counted as a preserved custom orbit.
                        boolean looksLikeIntentionalCustomOrbit = actualDistance > 1f;

                        if (hasUsableCircularData || looksLikeIntentionalCustomOrbit) {
                            if (!hasUsableCircularData) {
                                skippedCustom++;
                            }
                            continue;
                        }

                        needsFix = true;
                    }

                    if (!needsFix) continue;

                    int h = 0;
                    try {
                        String pid = p.getId();
                        // Derived from the id, so the same planet gets the same fallback angle and
                        // radius on every run. The identity hash is used only when there is no id.
                        h = (pid != null) ? Math.abs(pid.hashCode()) : Math.abs(System.identityHashCode(p));
                    } catch (Throwable ignored) {}

                    float angle = whSafeCircularOrbitAngle(p);
                    // An angle of 0 counts as missing, so the angle comes from the planet's
                    // position relative to its focus, and failing that from the hash.
                    if (angle <= 0f && focus != null) {
                        float locAngle = whSafeAngleFromLocations(p, focus);
                        if (locAngle > 0f) {
                            angle = locAngle;
                        }
                    }

                    if (angle <= 0f) {
                        angle = (h % 360);
                    }

                    float baseR = Math.max(1500f, p.getRadius() + 1200f);
                    // Example: a planet of radius 150 gives baseR 1500; with h % 2000 = 500 the
                    // orbit radius is 4000 and the period is 120 + 160 = 280. Radii span baseR +
                    // 2000 to baseR + 3999.
                    float radius = baseR + (2000f + (h % 2000));

                    float period = 120f + radius / 25f;

                    try {
                        // Always orbits the star, even when the old focus was another body.
                        p.setCircularOrbit(fallback, angle, radius, period);
                        fixed++;
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable t) {
            // An exception outside the per-call guards ends the pass for all remaining systems.
            // The counts logged below cover only the work done up to that point.
            WHDevLogger.info(WHSectorProcGen.class, "whSanitizePlanetOrbits failed: " + t);
        }

        if (fixed > 0 || skippedCustom > 0) {
            WHDevLogger.info(WHSectorProcGen.class,
                    "Orbit-sanitizer: fixed " + fixed + " planet(s), preserved "
                            + skippedCustom + " custom or negative-period orbit(s).");
        }
    }

    /**
     * The whSafe helpers return 0 both for exceptions and for NaN or infinite values, and callers
     * treat 0 as no usable value.
     */
    private float whSafeCircularOrbitRadius(SectorEntityToken entity) {
        try {
            float value = entity.getCircularOrbitRadius();
            return whIsFinite(value) ? value : 0f;
        } catch (Throwable ignored) {
            return 0f;
        }
    }

    private float whSafeCircularOrbitPeriod(SectorEntityToken entity) {
        try {
            float value = entity.getCircularOrbitPeriod();
            return whIsFinite(value) ? value : 0f;
        } catch (Throwable ignored) {
            return 0f;
        }
    }

    private float whSafeCircularOrbitAngle(SectorEntityToken entity) {
        try {
            float value = entity.getCircularOrbitAngle();
            return whIsFinite(value) ? value : 0f;
        } catch (Throwable ignored) {
            return 0f;
        }
    }

    private float whSafeDistance(SectorEntityToken entity, SectorEntityToken focus) {
        try {
            if (entity == null || focus == null) return 0f;
            Vector2f a = entity.getLocation();
            Vector2f b = focus.getLocation();
            if (a == null || b == null) return 0f;
            float value = Misc.getDistance(a.x, a.y, b.x, b.y);
            return whIsFinite(value) ? value : 0f;
        } catch (Throwable ignored) {
            return 0f;
        }
    }

    private float whSafeAngleFromLocations(SectorEntityToken entity, SectorEntityToken focus) {
        try {
            if (entity == null || focus == null) return 0f;
            Vector2f a = entity.getLocation();
            Vector2f b = focus.getLocation();
            if (a == null || b == null) return 0f;
            float value = Misc.getAngleInDegrees(b, a);
            return whIsFinite(value) ? value : 0f;
        } catch (Throwable ignored) {
            return 0f;
        }
    }

    private boolean whIsFinite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }
}
