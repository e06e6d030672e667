/*
 * Drives one shared new game with the content add-on through the strange hyperspace cycle, one
 * test after another in the declared order: the first spread between days 19 and 41, effect sounds
 * and avoidance flags, storm strikes with burn swings and pulse throws, strike timeouts against
 * burn 5, keeping clear of systems and slipstreams, and containment. The launcher, the sector and
 * the captured log are static and carried from test to test, so each test starts where the last
 * one left the sector; the day counts in the first test hold only because it runs first. The
 * helpers map points to cells of a 400-unit grid, force spreads until the needed cells exist, and
 * pin the player's fleet on a cell while time runs.
 */
package org.mirinor.campaign.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.TerrainAIFlags;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.velfield.SlipstreamTerrainPlugin2;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.util.vector.Vector2f;
import org.mirinor.TestGame;

import standin.Launcher;

/** One new game with the content add-on; the tests follow the spread in order, containment last. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WHStrangeHyperspaceTest {

    /**
     * Static, so the one game set up in newGame serves every test; the settings are written here
     * before the launcher starts.
     */
    @TempDir
    static Path common;

    private static Launcher launcher;
    /**
     * Game output shared by all tests; placeAt clears it, so the contains checks see only what
     * follows the fleet's placement.
     */
    private static List<String> log;

    @BeforeAll
    static void newGame() throws Exception {
        // An empty settings object, so no tuning option is set for this game.
        TestGame.saveLuna(common, new JSONObject());
        launcher = TestGame.start(common, "--mods", "MiriNorContent");
        TestGame.run(launcher, "newgame");
        log = TestGame.captureLog();
    }

    private static CampaignFleetAPI player() {
        return Global.getSector().getPlayerFleet();
    }

    private static WHStrangeHyperspace manager() {
        return WHStrangeHyperspace.getInstance();
    }

    /**
     * The strange terrain entities in hyperspace, picked out by their plugin type; the first test
     * expects two of them once both types show effects.
     */
    private static List<CampaignTerrainAPI> tokens() {
        return Global.getSector().getHyperspace().getTerrainCopy().stream()
                .filter(t -> t.getPlugin() instanceof WHStrangeTerrainPlugin).toList();
    }

    /** The centre of a strange cell, shown with effects or not, whose nearest dark star is of the type; null if none. */
    private static Vector2f cell(WHStrangeTerrainType type, boolean effects) {
        WHStrangeHyperspace m = manager();
        for (Vector2f at : m.getStrangeTileLocations()) {
            // Maps a cell centre back to its grid index on a grid centred on the origin: with 100
            // columns, x = -19800 gives -49.5 + 50 - 0.5 = 0 and x = 19800 gives 99, and rounding
            // absorbs float error in the stored centre.
            int i = Math.round(at.x / 400f + m.getTilesX() / 2f - 0.5f);
            int j = Math.round(at.y / 400f + m.getTilesY() / 2f - 0.5f);
            // The effect mask uses those same indices, and a cell qualifies only when its mask
            // entry equals the wanted flag.
            if (m.getFxMask()[i][j] == effects && m.getTerrainTypeForLocation(at) == type) return at;
        }
        return null;
    }

    /**
     * Spreads at once, and again until each type has cells with effects and void has one without. Each
     * spread reselects the effect cells, so they stay as they are for the next 7 days, whenever the
     * sector's own spreads and reselections fall.
     */
    private static void spreadUntilBothTypesShowEffects() throws Exception {
        int i = 0;
        do {
            WHStrangeHyperspace.forceSpreadNow();
            // The short advance lets the manager act on the forced spread and reselect effect
            // cells before the check; the loop gives up after 40 rounds and callers take the cells
            // as found.
            TestGame.run(launcher, "advance 0.1");
        } while (++i < 40 && (cell(WHStrangeTerrainType.VOID, true) == null
                || cell(WHStrangeTerrainType.PULSE, true) == null || cell(WHStrangeTerrainType.VOID, false) == null));
    }

    /** The player's fleet in hyperspace at the point, ships repaired. */
    private static void placeAt(Vector2f at) throws Exception {
        TestGame.run(launcher, "goto hyperspace " + at.x + " " + at.y);
        for (FleetMemberAPI member : player().getFleetData().getMembersListCopy()) {
            // Full repair and CR 0.7 give a known baseline: the strike test looks for CR below 0.7
            // and hull below full.
            member.getStatus().repairFully();
            member.getRepairTracker().setCR(0.7f);
        }
        log.clear();
    }

    /** The player's fleet in hyperspace at the point, sailing east at its burn, ships repaired. */
    private static void sailAt(Vector2f at) throws Exception {
        placeAt(at);
        // A target 100000 units east keeps the fleet under way for the whole test.
        TestGame.run(launcher, "move " + (at.x + 100000f) + " " + at.y);
    }

    /** What frames of sailing show, the fleet put back on the point before each. */
    private static List<String> keptOn(Vector2f at, int frames) throws Exception {
        List<String> shown = new ArrayList<>();
        for (int frame = 0; frame < frames; frame++) {
            // Put back each frame because sailing east would carry the fleet off the cell; at
            // 0.025 days a frame, 40 frames make one day.
            player().setLocation(at.x, at.y);
            shown.addAll(TestGame.run(launcher, "advance 0.025"));
        }
        return shown;
    }

    private static long shown(List<String> lines, String part) {
        return lines.stream().filter(line -> line.contains(part)).count();
    }

    @Test
    @Order(1)
    void strangeHyperspaceFirstSpreadsFromTheDarkStarsBetweenTwentyAndFortyDays() throws Exception {
        // Day 19: before the earliest spread, the flag is not even set and no strange terrain
        // exists.
        TestGame.run(launcher, "advance 19");
        assertFalse(Global.getSector().getMemoryWithoutUpdate().contains("$wh_strangeHyperspace_firstSpread"));
        assertTrue(tokens().isEmpty());

        // 22 more days reach day 41, past the latest first spread.
        TestGame.run(launcher, "advance 22");
        assertTrue(Global.getSector().getMemoryWithoutUpdate().getBoolean("$wh_strangeHyperspace_firstSpread"));
        // The flag is kept both in sector memory and in persistent data.
        assertEquals(Boolean.TRUE, Global.getSector().getPersistentData().get("$wh_strangeHyperspace_firstSpread"));
        assertFalse(tokens().isEmpty());
        List<StarSystemAPI> darkStars = Global.getSector().getStarSystems().stream()
                .filter(s -> s.hasTag("wh_void_star") || s.hasTag("wh_pulse_star")).toList();
        WHHyperspaceTerrainPlugin hyper = WHHyperspaceTerrainPlugin.getInstance();
        for (Vector2f tile : manager().getStrangeTileLocations()) {
            // Seeded on the nearest cell clear of the star's system, within eight cells.
            assertTrue(darkStars.stream().anyMatch(s -> Vector2f.sub(s.getLocation(), tile, null).length()
                    < s.getMaxRadiusInHyperspace() + 600f + 9 * 400f));
            int[] under = hyper.getTile(tile);
            // Each strange cell sits where the hyperspace terrain's tile grid holds -1.
            assertEquals(-1, hyper.getTiles()[under[0]][under[1]]);
        }

        spreadUntilBothTypesShowEffects();
        // However many cells have spread, the terrain is held in exactly two entities.
        assertEquals(2, tokens().size());
    }

    @Test
    @Order(2)
    void strangeTerrainLoopsItsSoundsAndWarnsFleetsOffItsEffectCells() throws Exception {
        // Spread again, since the reselections during the previous test's days may have left a
        // type without an effect cell.
        spreadUntilBothTypesShowEffects();
        Vector2f fx = cell(WHStrangeTerrainType.VOID, true);
        sailAt(fx);
        // One short advance lets the terrain pick its loop sound for where the fleet is.
        TestGame.run(launcher, "advance 0.1");
        assertTrue(log.contains("[sound] loop wh_strange_fx_loop"));
        CampaignTerrainAPI voidToken = tokens().stream()
                .filter(t -> t.getPlugin().containsPoint(fx, 0f)).findFirst().orElseThrow();
        assertEquals("Void Storm", voidToken.getPlugin().getTerrainName());
        // The avoidance flag depends on the fleet passed in, and it is set while that fleet is on
        // an effect cell.
        assertTrue(voidToken.getPlugin().hasAIFlag(TerrainAIFlags.AVOID_VERY_CAREFULLY, player()));

        Vector2f plain = cell(WHStrangeTerrainType.VOID, false);
        // Moved directly rather than sailed to a plain void cell, where the loop sound switches
        // and the flag drops.
        player().setLocation(plain.x, plain.y);
        TestGame.run(launcher, "advance 0.1");
        assertTrue(log.contains("[sound] loop wh_strange_loop"));
        assertFalse(voidToken.getPlugin().hasAIFlag(TerrainAIFlags.AVOID_VERY_CAREFULLY, player()));
    }

    @Test
    @Order(3)
    void stormsOfStrangeHyperspaceStrikeSwingBurnAndTeleport() throws Exception {
        // Burn swings to x1.5 or x0.5 each 10 seconds (a day).
        spreadUntilBothTypesShowEffects();
        Vector2f fx = cell(WHStrangeTerrainType.VOID, true);
        sailAt(fx);
        // 60 frames are 1.5 days, longer than the 0.4 to 0.6 day gap between strikes.
        List<String> shown = keptOn(fx, 60);
        shown.addAll(TestGame.run(launcher, "status"));
        // Sixty frames on the cell still attach only one effect script to the fleet.
        assertEquals(1, player().getScripts().stream().filter(s -> s instanceof WHStrangeTerrainEffect).count());
        assertTrue(shown(shown, "is struck by the void storm and takes damage.") > 0);
        assertTrue(shown(log, "[sound] wh_strange_void_damage") > 0);
        assertTrue(player().getFleetData().getMembersListCopy().stream()
                .anyMatch(m -> m.getRepairTracker().getCR() < 0.7f && m.getStatus().getHullFraction() < 1f));
        // Base burn 9 swung by the storm: 9 x 1.5 = 13.5 or 9 x 0.5 = 4.5.
        assertTrue(shown.contains("Sensors: range 2000, detected at 1000; max burn 13.5")
                || shown.contains("Sensors: range 2000, detected at 1000; max burn 4.5"));

        // Leaving the cells ends the effect and its burn swing.
        TestGame.run(launcher, "goto hyperspace");
        // The test counts on the origin lying off the strange cells, so the next advance ends the
        // effect.
        player().setLocation(0f, 0f);
        TestGame.run(launcher, "advance 0.1");
        assertEquals(0, player().getScripts().stream().filter(s -> s instanceof WHStrangeTerrainEffect).count());
        assertEquals(9f, player().getFleetData().getBurnLevel());

        boolean teleported = false;
        for (int i = 0; i < 40 && !teleported; i++) {
            // Each reselection of the effect cells (every 7 days) may leave a type without one.
            spreadUntilBothTypesShowEffects();
            // Throws need no burn: the fleet waits on the cell.
            Vector2f pulse = cell(WHStrangeTerrainType.PULSE, true);
            placeAt(pulse);
            // A throw counts only if its message shows and the fleet has moved off the cell it was
            // placed on.
            teleported = TestGame.run(launcher, "advance 1").stream().anyMatch(line -> line.contains("throws your fleet across hyperspace"))
                    && !player().getLocation().equals(pulse);
        }
        assertTrue(teleported);
        // The fleet lands exactly on the centre of a strange cell.
        assertTrue(manager().getStrangeTileLocations().contains(player().getLocation()));
    }

    @Test
    @Order(4)
    void strikesWaitOutTheirTimeoutAndNeedBurnFive() throws Exception {
        // Frame by frame for two days, kept on a void cell with effects: one strike, then one each
        // 0.4 to 0.6 days (a frame is 0.025 days). Burn 11 stays at 5 or more when the storm
        // halves it.
        spreadUntilBothTypesShowEffects();
        // A named mod so it can be removed below; on base 9 it gives the 11 above.
        player().getStats().getFleetwideMaxBurnMod().modifyFlat("test", 2f);
        sailAt(cell(WHStrangeTerrainType.VOID, true));
        // -1 means no strike seen yet, so the first one has no gap to check.
        int last = -1;
        int strikes = 0;
        for (int frame = 0; frame < 80; frame++) {
            // Looked up again each frame, since reselection may move the effect cells.
            Vector2f at = cell(WHStrangeTerrainType.VOID, true);
            player().setLocation(at.x, at.y);
            if (shown(TestGame.run(launcher, "advance 0.025"), "is struck by the void storm") == 0) continue;
            // 16 to 26 frames is 0.4 to 0.65 days, one frame of slack past the 0.6-day upper gap.
            if (last >= 0) assertTrue(frame - last >= 16 && frame - last <= 26, "frames between strikes: " + (frame - last));
            assertTrue(player().getMemoryWithoutUpdate().contains(WHStrangeTerrainEffect.WH_STORM_STRIKE_TIMEOUT_KEY));
            last = frame;
            strikes++;
        }
        // 80 frames are two days, time for the first strike and at least two more at the allowed
        // gaps.
        assertTrue(strikes >= 3);

        // Burn 2.7 stays below 5 when the storm raises it by half.
        player().getStats().getFleetwideMaxBurnMod().unmodify("test");
        player().getStats().getFleetwideMaxBurnMod().modifyMult("test", 0.3f);
        Vector2f at = cell(WHStrangeTerrainType.VOID, true);
        sailAt(at);
        assertEquals(0, shown(keptOn(at, 80), "is struck by"));
        // Removed so later tests see the base burn.
        player().getStats().getFleetwideMaxBurnMod().unmodify("test");
    }

    @Test
    @Order(5)
    void spreadingKeepsClearOfSystemsAndSlipstreams() throws Exception {
        LocationAPI hyper = Global.getSector().getHyperspace();
        Vector2f anchor = manager().getStrangeTileLocations().get(0);
        // A slipstream 40000 units long and 600 wide, level and 2400 units (six cells) above the
        // first strange cell.
        SlipstreamTerrainPlugin2 slipstream = (SlipstreamTerrainPlugin2) ((CampaignTerrainAPI) hyper.addTerrain("slipstream",
                new SlipstreamTerrainPlugin2.SlipstreamParams(anchor.x - 20000f, anchor.y + 2400f,
                        anchor.x + 20000f, anchor.y + 2400f, 600f))).getPlugin();
        // Counted first, to show that spreading went on while the slipstream was there.
        int before = manager().getStrangeTileLocations().size();
        for (int i = 0; i < 15; i++) {
            WHStrangeHyperspace.forceSpreadNow();
            TestGame.run(launcher, "advance 0.1");
        }
        List<Vector2f> tiles = manager().getStrangeTileLocations();
        assertTrue(tiles.size() > before);
        for (Vector2f tile : tiles) {
            // No cell lies within 300 units of the slipstream.
            assertFalse(slipstream.containsPoint(tile, 300f));
            for (StarSystemAPI system : Global.getSector().getStarSystems()) {
                Vector2f at = system.getHyperspaceAnchor().getLocation();
                // No cell lies within a system's hyperspace radius plus 600 of its anchor either.
                assertTrue(Vector2f.sub(at, tile, null).length() > system.getMaxRadiusInHyperspace() + 600f);
            }
        }
    }

    @Test
    @Order(6)
    void containmentStopsTheSpreadForGood() throws Exception {
        // Containment is switched on before the forced spread, so that spread must add nothing.
        WHStrangeHyperspace.activateExperimentalContainment();
        int tiles = manager().getStrangeTileLocations().size();
        WHStrangeHyperspace.forceSpreadNow();
        // A save and load, then 45 days, check that containment survives reloading and keeps
        // holding over time.
        TestGame.run(launcher, "save", "load", "advance 45");
        assertEquals(tiles, manager().getStrangeTileLocations().size());
        assertTrue(WHStrangeHyperspace.isExperimentalContainmentActive());
        // A nonzero count keeps the equality above from passing on an empty grid.
        assertNotEquals(0, tiles);
    }
}
