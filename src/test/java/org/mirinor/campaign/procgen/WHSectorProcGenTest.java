/*
 * Builds one new game shared by both tests: vanilla generation mode with assortment_of_things
 * loaded. It then collects the distinct constellations of the procgen systems. The first test
 * checks the loading steps, the constellation count, system bounds and planets, and that
 * hyperspace cloud is cleared wherever the abyss lies. The second checks that constellations keep
 * clear of the abyss border and of the core. The JUnit @BeforeAll method is static, so the temp
 * folder, the output and the constellation set are static as well.
 */
package org.mirinor.campaign.procgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.impl.campaign.procgen.Constellation;
import com.fs.starfarer.api.impl.campaign.terrain.HyperspaceAbyssPlugin;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.util.vector.Vector2f;
import org.mirinor.TestGame;
import org.mirinor.campaign.terrain.WHHyperspaceTerrainPlugin;
import org.mirinor.util.WHSectorHelper;

import standin.Launcher;

class WHSectorProcGenTest {

    @TempDir
    static Path common;

    private static List<String> shown;
    /**
     * Many systems share one constellation; the set keeps each once, in the order first met.
     */
    private static final Set<Constellation> constellations = new LinkedHashSet<>();

    /** One vanilla-style new game with the abyss mod's systems, shared by the tests. */
    @BeforeAll
    static void newGame() throws Exception {
        // With the Vanilla mode set, no system may carry the realistic-generation flag, which the
        // first test checks.
        TestGame.saveLuna(common, new JSONObject().put("wh_generationMode", "Vanilla"));
        Launcher launcher = TestGame.start(common, "--mods", "assortment_of_things");
        shown = TestGame.run(launcher, "newgame");
        for (StarSystemAPI system : Global.getSector().getStarSystems()) {
            if (system.isProcgen() && system.getConstellation() != null) constellations.add(system.getConstellation());
        }
    }

    @Test
    void newGameGeneratesConstellationsInsideTheSectorAndClearsTheAbyss() {
        assertTrue(shown.contains("Loading: Generating constellations..."));
        assertTrue(shown.contains("Loading: [MiriNor] Finishing generation..."));
        // More than 100, but no more than the configured constellation count.
        assertTrue(constellations.size() > 100 && constellations.size() <= WHSectorHelper.getConstellationCount());
        boolean planets = false;
        for (Constellation constellation : constellations) {
            for (StarSystemAPI system : constellation.getSystems()) {
                // The sector is centred on the origin, so every system lies within half the width
                // and half the height on each axis.
                assertTrue(Math.abs(system.getLocation().x) <= WHSectorHelper.getSectorWidth() / 2f);
                assertTrue(Math.abs(system.getLocation().y) <= WHSectorHelper.getSectorHeight() / 2f);
                assertFalse(system.getMemoryWithoutUpdate().getBoolean("$wh_realisticGenerated"));
                // The flag is OR-ed across all systems, so one body that is not a star anywhere is
                // enough.
                planets |= system.getPlanets().stream().anyMatch(p -> !p.isStar());
            }
        }
        assertTrue(planets);

        assertTrue(Global.getSector().getStarSystem("rat_abyss_1").hasTag("system_abyssal"));
        WHHyperspaceTerrainPlugin hyper = WHHyperspaceTerrainPlugin.getInstance();
        HyperspaceAbyssPlugin abyss = hyper.getAbyssPlugin();
        int[][] tiles = hyper.getTiles();
        Vector2f corner = hyper.getEntity().getLocation();
        // The tile grid is centred on the terrain entity, so its lower-left edge is the centre
        // minus half the grid size. For example, 1000 tiles of 200 units put minX 100000 left of
        // the centre.
        float minX = corner.x - tiles.length * hyper.getTileSize() / 2f;
        float minY = corner.y - tiles[0].length * hyper.getTileSize() / 2f;
        int abyssTiles = 0;
        // Samples every fifth tile and skips the border rows. Each sample is tested at its tile
        // centre, (index + 0.5) tiles from the edge.
        for (int x = 1; x < tiles.length - 1; x += 5) {
            for (int y = 1; y < tiles[0].length - 1; y += 5) {
                Vector2f center = new Vector2f(minX + (x + 0.5f) * hyper.getTileSize(), minY + (y + 0.5f) * hyper.getTileSize());
                if (abyss.getAbyssalDepth(center, false) <= 0.0001f) continue;
                abyssTiles++;
                // Every sampled tile with any abyss depth must have no cloud (-1).
                assertEquals(-1, tiles[x][y]);
            }
        }
        // Requiring over 100 abyss samples keeps the loop above from passing with nothing checked.
        assertTrue(abyssTiles > 100);
    }

    @Test
    void reservedCellsKeepConstellationsOffTheAbyssAndTheCore() {
        HyperspaceAbyssPlugin abyss = WHHyperspaceTerrainPlugin.getInstance().getAbyssPlugin();
        for (Constellation constellation : constellations) {
            Vector2f at = constellation.getLocation();
            // Every constellation centre must be at least 6000 units from the abyss border.
            assertTrue(WHSectorProcGen.getAbyssBorderDistance(at, abyss) >= 6000f);
            // The core blots cover the grid cells of -9500..6500 on both axes.
            assertFalse(Math.abs(at.x + 1500f) <= 8000f && Math.abs(at.y + 1500f) <= 8000f);
        }
    }
}
