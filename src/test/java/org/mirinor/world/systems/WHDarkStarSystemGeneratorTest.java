/*
 * Starts a game with the MiriNorContent mod and checks the dark-star systems that generation adds.
 * Each test writes a settings JSON into a temporary folder through TestGame.saveLuna, starts a
 * launcher and runs newgame, then inspects Global.getSector(). Every helper reads that static
 * sector, so newGame must run before darkStars or has is used. The first test checks that one void
 * system and one pulse system exist, with their stars, terrains, station and hyperspace links, and
 * then drives the game to the hyperspace probe to check the shown text, the log and the intel. The
 * second test checks how many dark stars the scale and performance-mode settings produce.
 */
package org.mirinor.world.systems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.JumpPointAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;

import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mirinor.TestGame;
import org.mirinor.intel.WHDarkStarIntel;
import org.mirinor.util.WHSectorHelper;

import standin.Launcher;

class WHDarkStarSystemGeneratorTest {

    @TempDir
    Path common;

    /**
     * Settings are saved before the launcher starts and runs newgame, so generation runs with
     * them; calling this again saves the new settings and makes a second game, as the second test
     * does.
     */
    private Launcher newGame(JSONObject luna) throws Exception {
        TestGame.saveLuna(common, luna);
        Launcher launcher = TestGame.start(common, "--mods", "MiriNorContent");
        TestGame.run(launcher, "newgame");
        return launcher;
    }

    /**
     * Reflects the game most recently made by newGame; a system counts only if its memory flag
     * $wh_dark_star_system is true.
     */
    private static List<StarSystemAPI> darkStars() {
        return Global.getSector().getStarSystems().stream()
                .filter(s -> s.getMemoryWithoutUpdate().getBoolean("$wh_dark_star_system")).toList();
    }

    /**
     * True if any entity matches by custom entity type or, for terrain entities, by terrain type,
     * so one id list covers both kinds; an empty location gives false.
     */
    private static boolean has(LocationAPI location, String terrainOrEntityType) {
        for (SectorEntityToken entity : location.getAllEntities()) {
            if (terrainOrEntityType.equals(entity.getCustomEntityType())) return true;
            if (entity instanceof CampaignTerrainAPI t && terrainOrEntityType.equals(t.getType())) return true;
        }
        return false;
    }

    @Test
    void contentAddsAVoidAndAPulseSystemWhoseProbeGivesItsIntel() throws Exception {
        // An empty settings object keeps every default, under which two dark stars are expected.
        Launcher launcher = newGame(new JSONObject());
        List<StarSystemAPI> dark = darkStars();
        assertEquals(2, dark.size());
        LocationAPI hyper = Global.getSector().getHyperspace();
        for (StarSystemAPI system : dark) {
            // Any system without the void tag is treated as the pulse one; the check after the
            // loop makes sure the two systems differ.
            String t = system.hasTag("wh_void_star") ? "void" : "pulse";
            // Void expects star type wh_dark_star_01 and pulse expects wh_dark_star_02.
            assertEquals(t.equals("void") ? "wh_dark_star_01" : "wh_dark_star_02", system.getStar().getTypeId());
            // Ids are built from t, so for a pulse system this looks for wh_pulse_star_terrain
            // alongside wh_system_abyss.
            assertTrue(has(system, "wh_" + t + "_star_terrain") && has(system, "wh_system_abyss"));
            assertTrue(has(system, "debris_field") && has(system, "nebula") && has(system, "wh_" + t + "_gate_anomaly_in"));
            assertTrue(system.getAllEntities().stream().anyMatch(e -> e.getMemoryWithoutUpdate().contains("$customType")));
            // Takes the first entity tagged for an interaction dialog; get(0) throws if there is
            // none, which fails the test.
            SectorEntityToken dock = system.getEntitiesWithTag("has_interaction_dialog").get(0);
            assertEquals("wh_dark_station", dock.getCustomEntityType());
            // The station must orbit a planet that is not itself a star.
            assertTrue(dock.getOrbitFocus() instanceof PlanetAPI planet && !planet.isStar());

            // The hyperspace anchor is cast to a jump point and must lead back to this system.
            JumpPointAPI inHyper = (JumpPointAPI) system.getHyperspaceAnchor();
            assertEquals(system, inHyper.getDestinationStarSystem());
            // The matching out-anomaly and hyperspace marker belong to hyperspace, not to the
            // system.
            assertTrue(has(hyper, "wh_" + t + "_gate_anomaly_out") && has(hyper, "wh_" + t + "_star_hyperspace"));
        }
        // With exactly two systems, unequal void tags mean exactly one void system and one pulse
        // system.
        assertTrue(dark.get(0).hasTag("wh_void_star") != dark.get(1).hasTag("wh_void_star"));

        // The intel must already be in the probe's memory before the game is driven there.
        SectorEntityToken probe = hyper.getEntitiesWithTag("wh_dark_probe").get(0);
        assertNotNull(probe.getMemoryWithoutUpdate().get("$wh_dark_intel"));
        // Taken before the commands run; the sound check below expects the ping in it afterwards.
        List<String> log = TestGame.captureLog();
        // Sends goto to the probe's id, then advance 30 and status; the returned lines are what
        // the game showed.
        List<String> shown = TestGame.run(launcher, "goto " + probe.getId(), "advance 30", "status");
        assertTrue(shown.contains("Intel: Signal source: hyperspace"));
        // The star's marker in hyperspace: its music on coming within range, then pings.
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[music] wh_black_stars_ambient_0")));
        // Any message line that contains the word signal with a space on each side passes.
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("Message: ") && line.contains(" signal ")));
        assertTrue(log.contains("[sound] wh_dark_ping, volume 1.00"));
        // The intel must also be registered with the sector's intel manager, not only stored in
        // the probe's memory.
        assertTrue(Global.getSector().getIntelManager().getIntel().stream().anyMatch(i -> i instanceof WHDarkStarIntel));
    }

    @Test
    void darkStarCountFollowsTheContentScaleOutsidePerformanceMode() throws Exception {
        // At a 50% scale multiplier only one dark star is made, and it is the void one.
        newGame(new JSONObject().put("wh_scaleMultiplier", "50%"));
        assertEquals(1, darkStars().size());
        assertTrue(darkStars().get(0).hasTag("wh_void_star"));

        // An unusable manual width is replaced before the grid is made, so generation goes on; the
        // scale of 164000 x 200000 would give three outside performance mode.
        newGame(new JSONObject().put("wh_sectorGenerationMode", "Performance Mode")
                .put("wh_performanceSize", "Manual").put("wh_sectorWidth", 0).put("wh_sectorHeight", 200000));
        // The width of 0 was replaced with 164000 before generation, while the given height of
        // 200000 is kept.
        assertEquals(164000f, WHSectorHelper.getSectorWidth());
        // Twice the scale rounding to 3 means a scale from 1.25 up to just under 1.75.
        assertEquals(3, Math.round(2f * WHSectorHelper.getGenerationContentScale()));
        // Performance mode keeps the count at two even though this scale would give three.
        assertEquals(2, darkStars().size());
    }
}
