/*
 * Shares one new game at 150% scale with slipstreams off. sailThroughAStorm forces a storm cell on
 * a cloud tile and holds the player there for one day. The tests check storm damage, sensor and
 * burn changes, the scaled abyss plugin, its depth curve, and whether slipstreams stay off through
 * saves and loads. All tests use the same launcher and sector, so a test that changes a setting
 * sets it back.
 */
package org.mirinor.campaign.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.terrain.HyperspaceTerrainPlugin;
import com.fs.starfarer.api.impl.campaign.velfield.SlipstreamManager;
import com.fs.starfarer.api.impl.campaign.velfield.SlipstreamTerrainPlugin2;

import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.util.vector.Vector2f;
import org.mirinor.TestGame;
import org.mirinor.terrain.WHScaledAbyssPlugin;

import standin.Launcher;

/** One new game at 150% (246000 x 156000, lower-left corner at -123000, -78000), slipstreams off. */
class WHHyperspaceTerrainPluginTest {

    @TempDir
    static Path common;

    private static Launcher launcher;

    @BeforeAll
    static void newGame() throws Exception {
        TestGame.saveLuna(common, new JSONObject().put("wh_scaleMultiplier", "150%").put("wh_disableSlipstreams", true));
        launcher = TestGame.start(common);
        TestGame.run(launcher, "newgame");
    }

    private static CampaignFleetAPI player() {
        return Global.getSector().getPlayerFleet();
    }

    /**
     * The player sails east at its burn through a storm on a cloud tile for a day, put back on the tile
     * each frame; what status shows after.
     */
    private static List<String> sailThroughAStorm() throws Exception {
        WHHyperspaceTerrainPlugin hyper = WHHyperspaceTerrainPlugin.getInstance();
        int[][] tiles = hyper.getTiles();
        // Starts 20 tiles east of the grid centre and steps east until it finds a tile with cloud
        // (not negative).
        int x = tiles.length / 2 + 20;
        int y = tiles[0].length / 2;
        while (tiles[x][y] < 0) x++;
        // Replaces that cell's tracker with a new state tracker so the tile is active.
        hyper.getActiveCells()[x][y] = new HyperspaceTerrainPlugin.CellStateTracker(x, y, 0f, 100f);
        // Converts the tile to world coordinates with 200-unit tiles centred on the origin. The
        // grid is 246000 / 200 = 1230 tiles wide, so tile 620 sits at (620.5 - 615) * 200 = 1100.
        float atX = (x + 0.5f - tiles.length / 2f) * 200f;
        float atY = (y + 0.5f - tiles[0].length / 2f) * 200f;
        // Ordering a move 100000 units east keeps the fleet burning east; repairFully makes the
        // hull start at 1.
        TestGame.run(launcher, "goto hyperspace " + atX + " " + atY, "move " + (atX + 100000f) + " " + atY);
        for (FleetMemberAPI member : player().getFleetData().getMembersListCopy()) member.getStatus().repairFully();
        // 40 frames of 0.025 days make one day, with the position reset each frame so the fleet
        // stays on the tile.
        for (int frame = 0; frame < 40; frame++) {
            player().setLocation(atX, atY);
            TestGame.run(launcher, "advance 0.025");
        }
        return TestGame.run(launcher, "status");
    }

    private static float hull() {
        return player().getFleetData().getMembersListCopy().get(0).getStatus().getHullFraction();
    }

    @Test
    void stormsStrikeTenPercentSofterAndSpeedUpWhileTheAbyssDimsAndSlows() throws Exception {
        // 50 hits a day against corona resistance 1, softened to 0.9 while the storm strikes.
        List<String> shown = sailThroughAStorm();
        assertEquals(1f - 0.045f, hull(), 1e-4f);
        // Corona resistance reads 1 again after the storm, so the softening doesn't stay on the
        // stats.
        assertEquals(1f, player().getFleetData().getMembersListCopy().get(0).getStats().getDynamic()
                .getValue("corona_resistance"));
        assertTrue(shown.contains("Sensors: range 2000, detected at 1000; max burn 9.3"));

        // Deep in the corner at depth 1: 1 - 0.75 on each.
        player().setLocation(-123000f + 35000f, -78000f + 12000f);
        assertTrue(TestGame.run(launcher, "advance 0.5", "status").contains("Sensors: range 500, detected at 250; max burn 2.3"));

        // Storms off: no strike and no speed bonus; in the abyss only the player is penalised.
        TestGame.run(launcher, "setting wh_disableHyperspaceStorms true");
        shown = sailThroughAStorm();
        assertEquals(1f, hull());
        assertTrue(shown.contains("Sensors: range 2000, detected at 1000; max burn 9.0"));
        player().setLocation(-123000f + 35000f, -78000f + 12000f);
        // A pirate fleet spawned at the same point keeps burn 9, showing that only the player is
        // slowed.
        TestGame.run(launcher, "spawn pirates wolf_standard");
        shown = TestGame.run(launcher, "advance 0.5", "status");
        assertTrue(shown.contains("Sensors: range 500, detected at 250; max burn 2.3"));
        CampaignFleetAPI other = player().getContainingLocation().getFleets().stream()
                .filter(f -> f != player()).findFirst().orElseThrow();
        assertEquals(9f, other.getFleetData().getBurnLevel());
        // Set back because later tests share this launcher.
        TestGame.run(launcher, "setting wh_disableHyperspaceStorms false");
    }

    @Test
    void theScaledAbyssReplacesTheEnginesAndGrowsWithTheSector() {
        WHHyperspaceTerrainPlugin hyper = WHHyperspaceTerrainPlugin.getInstance();
        assertTrue(hyper.getAbyssPlugin() instanceof WHScaledAbyssPlugin);
        assertTrue(Global.getSector().getMemoryWithoutUpdate().getBoolean("$wh_scaledAbyss_installed"));
        // 35000 x 12000 from the corner lies outside a vanilla-sized corner (100000 x 50000) but
        // inside this one (150000 x 75000).
        assertTrue(hyper.isInAbyss(new Vector2f(-123000f + 35000f, -78000f + 12000f)));
        // At 60000 units along the bottom edge, the point is past the corner's reach, so the depth
        // is 0.
        assertEquals(0f, hyper.getAbyssPlugin().getAbyssalDepth(new Vector2f(-123000f + 60000f, -78000f + 12000f), false));
    }

    @Test
    void abyssDepthRampsAtTheCornersRimAndFadesInBeyondTheEdges() {
        // A fresh instance, so the curve is checked apart from the installed plugin.
        WHScaledAbyssPlugin abyss = new WHScaledAbyssPlugin();
        // On the corner's diagonal, sqrt(x / 150000) + sqrt(y / 75000) = 0.975 halfway up the rim
        // (0.95..1); at 0.9, well inside it, the uncapped depth is 2.
        float rim = 0.4875f * 0.4875f;
        // Each axis sits at 0.4875 squared of its extent, so each square root is 0.4875 and they
        // sum to 0.975.
        assertEquals(0.5f, abyss.getAbyssalDepth(new Vector2f(-123000f + rim * 150000f, -78000f + rim * 75000f), false), 1e-3f);
        float inside = 0.45f * 0.45f;
        Vector2f deep = new Vector2f(-123000f + inside * 150000f, -78000f + inside * 75000f);
        assertEquals(1f, abyss.getAbyssalDepth(deep, false));
        assertEquals(2f, abyss.getAbyssalDepth(deep, true), 1e-3f);
        assertEquals(0f, abyss.getAbyssalDepth(new Vector2f(0f, 0f), false));

        // Beyond an edge the depth grows over 2000 x 1.5 units; only the uncapped depth passes 1.
        assertEquals(0.5f, abyss.getAbyssalDepth(new Vector2f(-124500f, 0f), false), 1e-4f);
        assertEquals(0.5f, abyss.getAbyssalDepth(new Vector2f(0f, 79500f), false), 1e-4f);
        // 129000 is 6000 past the right edge at 123000, two ramps: the capped depth is 1 and the
        // uncapped depth is 2.
        assertEquals(1f, abyss.getAbyssalDepth(new Vector2f(129000f, 0f), false));
        assertEquals(2f, abyss.getAbyssalDepth(new Vector2f(129000f, 0f), true), 1e-4f);
    }

    private static long managers() {
        // Matches the exact class, so subclasses of SlipstreamManager are not counted.
        return Global.getSector().getScripts().stream().filter(s -> s.getClass() == SlipstreamManager.class).count();
    }

    private static long slipstreams() {
        return Global.getSector().getHyperspace().getTerrainCopy().stream()
                .filter(t -> t.getPlugin() instanceof SlipstreamTerrainPlugin2).count();
    }

    @Test
    void disabledSlipstreamsStayGoneThroughTimeAndLoadsUntilTurnedBackOn() throws Exception {
        assertEquals(0, managers());
        // Time passing and a save-and-load round trip must not bring back the engine's manager or
        // any slipstream.
        TestGame.run(launcher, "advance 1", "save", "load", "advance 1");
        assertEquals(0, managers());
        assertEquals(0, slipstreams());
        List<EveryFrameScript> scripts = Global.getSector().getScripts();
        assertEquals(1, scripts.stream().filter(s -> s instanceof WHSlipstreamManager).count());

        // Turning the setting back on and loading restores the engine's manager and new
        // slipstreams, and removes the mod's own manager.
        TestGame.run(launcher, "setting wh_disableSlipstreams false", "load", "load", "advance 1");
        assertEquals(1, managers());
        assertTrue(slipstreams() > 0);
        assertEquals(0, scripts.stream().filter(s -> s instanceof WHSlipstreamManager).count());
        // Turning it off again and loading clears the slipstreams again, leaving the shared game
        // in its starting state for the other tests.
        TestGame.run(launcher, "setting wh_disableSlipstreams true", "load");
        assertEquals(0, slipstreams());
    }
}
