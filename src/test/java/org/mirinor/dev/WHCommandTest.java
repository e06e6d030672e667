/*
 * Exercises the content add-on's console commands and the runtime diagnostic through the launcher,
 * checking both the exact text they print and the sector state they change. The game is made once
 * and shared, with the rare loot multiplier set to 2 so the salvage commands have a mod to show
 * and clear. Tests check the usage and error lines for bad arguments, then drive each command on
 * entities they make or find: terrain added to two systems, a spawned pirate fleet, the dark stars
 * reached by teleport, and the m2 and m3 steps kept in sector memory.
 */
package org.mirinor.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.impl.campaign.terrain.BaseTiledTerrain;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mirinor.TestGame;
import org.mirinor.campaign.terrain.WHHyperspaceTerrainPlugin;

import standin.Launcher;

/** The console commands on one generated sector with the content add-on; each test sets up what it moves. */
class WHCommandTest {
    /**
     * Static, and shared by the one game all tests run in.
     */
    @TempDir
    static Path common;

    private static Launcher launcher;

    @BeforeAll
    static void newGame() throws Exception {
        // Rare loot at 2 gives the salvage test its 2.00 readings.
        TestGame.saveLuna(common, new JSONObject().put("wh_rareLootRollsMult", 2.0));
        launcher = TestGame.start(common, "--mods", "MiriNorContent");
        TestGame.run(launcher, "newgame");
    }

    private static List<String> run(String... commands) throws IOException {
        return TestGame.run(launcher, commands);
    }

    private static CampaignFleetAPI player() {
        return Global.getSector().getPlayerFleet();
    }

    @Test
    void helpListsTheContentCommandsAndAnUnknownSubCommandShowsIt() throws Exception {
        List<String> help = run("wh help");
        assertEquals("Wide Horizons Debug Commands:", help.get(0));
        assertTrue(help.stream().anyMatch(line -> line.startsWith("  wh m3 reset")));
        assertEquals("  wh help                   - Show this help text", help.get(help.size() - 1));
        // A bare wh and an unknown subcommand both print the same help.
        assertEquals(help, run("wh"));
        assertEquals(help, run("wh frobnicate"));
    }

    @Test
    void abyssOverlayPingsEveryAbyssTileOfTheGrid() throws Exception {
        // The second line names the ping used, and the last line's count must equal the ping lines
        // printed.
        List<String> out = run("wh showabyss 64");
        assertEquals("Using pingId: sensor_burst", out.get(1));
        long pings = out.stream().filter(line -> line.equals("[ping] sensor_burst at token")).count();
        assertTrue(pings > 0);
        assertEquals("Abyss overlay: created " + pings + " pings.", out.get(out.size() - 1));
    }

    @Test
    void repairCloudsListsOnADryRunAndRebuildsOnAForcedOne() throws Exception {
        // In hyperspace, so a bare repairclouds has no current system to work on.
        TestGame.run(launcher, "goto hyperspace");
        assertEquals(List.of("You're not inside a star system. Specify a system name or use 'all'."),
                run("wh repairclouds"));
        assertEquals(List.of("System not found: nowhere"), run("wh repairclouds nowhere"));

        StarSystemAPI askonia = Global.getSector().getStarSystem("askonia");
        StarSystemAPI corvus = Global.getSector().getStarSystem("corvus");
        // A 300 by 1 grid of 300 blank tiles, which the command reports as broken.
        SectorEntityToken broken = askonia.addTerrain("hyperspace", new BaseTiledTerrain.TileParams(
                " ".repeat(300), 300, 1, "terrain", "deep_hyperspace", 4, 4, null));
        // A 10 by 10 grid of 100 blank tiles, which the command treats as not broken.
        SectorEntityToken whole = corvus.addTerrain("hyperspace", new BaseTiledTerrain.TileParams(
                " ".repeat(100), 10, 10, "terrain", "deep_hyperspace", 4, 4, null));

        List<String> dry = run("wh repairclouds all --dry");
        assertTrue(dry.contains("[DRY] Would remove deep_hyperspace terrain: System='Askonia' tiles=300x1 [BROKEN]"));
        // Only the Askonia terrain is listed; Corvus counts as not broken, and nothing is removed.
        assertEquals(1, dry.stream().filter(line -> line.startsWith("[DRY]")).count());
        assertTrue(dry.get(dry.size() - 1).contains("removed=0, rebuilt=0, notBroken=1"));
        // A dry run leaves the broken terrain where it was.
        assertSame(askonia, broken.getContainingLocation());

        // --force removes even the unbroken terrain, rebuilds the nebula and tags the system.
        List<String> forced = run("wh repairclouds corvus --force");
        assertTrue(forced.contains("Removed deep_hyperspace terrain: System='Corvus' tiles=10x10 [FORCED]"));
        assertTrue(forced.stream().anyMatch(line -> line.startsWith(
                "Rebuilt vanilla nebula in 'Corvus' [cells=24, radius=10.8, density=0.65")));
        assertTrue(forced.get(forced.size() - 1).contains("removed=1, rebuilt=1, notBroken=0"));
        assertFalse(corvus.getAllEntities().contains(whole));
        // None of Corvus's terrain keeps the add-on's hyperspace plugin.
        assertTrue(corvus.getEntitiesWithTag("terrain").stream()
                .noneMatch(t -> ((CampaignTerrainAPI) t).getPlugin() instanceof WHHyperspaceTerrainPlugin));
        assertTrue(corvus.hasTag("wh_fixed"));
    }

    @Test
    void assCheckSortsEverySystemIntoEligibleOrOneReason() throws Exception {
        List<StarSystemAPI> systems = Global.getSector().getStarSystems();
        // Systems with no tags at all, counted for the second output line.
        long tagless = systems.stream().filter(s -> s.getTags().isEmpty()).count();
        List<String> out = run("wh asscheck --why --buckets --detail --limit=3");
        assertEquals("[ASS] Candidate scan", out.get(0));
        String counts = out.get(1);
        assertTrue(counts.startsWith("  Systems: total=" + systems.size() + ", tagless=" + tagless + ", eligible="));
        // The eligible count is the number after the last '=' of the counts line.
        int eligible = Integer.parseInt(counts.substring(counts.lastIndexOf('=') + 1));
        int reasons = out.subList(out.indexOf("  --- Exclusion reasons:") + 1, out.size()).stream()
                .mapToInt(line -> Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1))).sum();
        assertEquals(systems.size() - eligible, reasons);
        assertTrue(out.contains("    Crash risk: YES") || out.contains("    Crash risk: NO"));
    }

    @Test
    void strangeHyperspaceGrowsOnATickAndClears() throws Exception {
        // The bare command prints six lines.
        assertEquals(6, run("wh strange").size());
        // The advances around the forced spread give the manager time to act on it.
        run("advance 1", "wh strange spreadnow", "advance 1");
        List<String> status = run("wh strange status");
        assertTrue(status.get(1).startsWith("  grid: "));
        assertFalse(status.contains("  active tiles: 0"));
        assertEquals(List.of("Strange Hyperspace: cleared."), run("wh strange clear"));
        assertTrue(run("wh strange status").contains("  active tiles: 0"));
        // An unknown strange subcommand points to its help.
        assertEquals(List.of("Unknown 'wh strange' subcommand. Try: wh strange help"), run("wh strange grow"));
    }

    @Test
    void fleetDumpNeedsAFleetFoundOrNamed() throws Exception {
        // No search has run yet, so the index #99 points at nothing.
        assertEquals(List.of("Invalid index. Run 'wh fleetfind' first.", "Command wh: ERROR"), run("wh fleetdump #99"));
        run("spawn pirates wolf_standard");
        List<String> found = run("wh fleetfind --faction PIRATES");
        assertEquals("=== FLEETFIND results (1) ===", found.get(0));
        assertTrue(found.get(1).startsWith("#1  id=") && found.get(1).contains("name=\"Pirates Fleet\"  fac=pirates"));

        List<String> dump = run("wh fleetdump #1");
        // Splitting '#1  id=X  name=...' on 'id=' or two spaces gives '#1', an empty part, then X,
        // so index 2 is the fleet id.
        assertTrue(dump.contains("FLEET: Pirates Fleet  [pirates]  id=" + found.get(1).split("id=|  ")[2]));
        assertTrue(dump.contains("AI: standin.FleetImpl$AI"));
        // The dump lists memory keys with their value and type.
        assertTrue(dump.contains("  $cfai_makeHostile = true  <Boolean>"));
        assertEquals("======== DONE ========", dump.get(dump.size() - 1));

        assertEquals(List.of("No fleets matched."), run("wh fleetfind --namecontains \"nobody\""));
        // The dump's own name search matches nothing and selects no fleet.
        assertEquals(List.of("No fleet selected. Use '#index', '--id <id>' or '--namecontains <teil>'.",
                "Command wh: ERROR"), run("wh fleetdump --namecontains nobody"));
    }

    @Test
    void salvageClearDropsTheModsUntilReapplied() throws Exception {
        List<String> summary = run("wh salvage");
        assertTrue(summary.contains("  Rare rolls multiplier     : 2.00"));
        assertTrue(summary.contains("  RARE   modifiedValue      : 2.000"));
        List<String> cleared = run("wh salvageclear");
        // Clearing reports the player fleet and the rare value falling from 2 to 1.
        assertTrue(cleared.contains("[WH Salvage] Cleared MiriNor stat mods: PLAYER FLEET"));
        assertTrue(cleared.contains("  RARE     2.000 -> 1.000"));
        assertTrue(run("wh salvagedetail").contains("RARE    -> salvage_value_bonus_fleet | base=1.000 -> modified=1.000"));
        run("wh salvagereapply");
        List<String> detail = run("wh salvagedetail");
        // Reapplying restores the x2 mod under its source id.
        assertTrue(detail.contains("RARE    -> salvage_value_bonus_fleet | base=1.000 -> modified=2.000"));
        assertTrue(detail.contains("    source=wh_salvage_tuning  x2.000  desc=Salvage settings: rare finds"));
    }

    @Test
    void tagsSplitTheSystemsByMode() throws Exception {
        assertEquals(List.of("Usage: wh tags core|random|mod|all [detail]"), run("wh tags"));
        assertEquals(List.of("Unknown mode: nebulae (use core|random|mod|all)"), run("wh tags nebulae"));
        List<StarSystemAPI> systems = Global.getSector().getStarSystems();
        List<String> all = run("wh tags all");
        assertEquals("=== All Systems (count=" + systems.size() + ") ===", all.get(0));
        // Core systems are those with any of the three core theme tags.
        long core = systems.stream().filter(s -> s.hasTag("theme_core") || s.hasTag("theme_core_populated")
                || s.hasTag("theme_core_unpopulated")).count();
        List<String> detail = run("wh tags core detail");
        assertEquals("=== Vanilla Core Systems (count=" + core + ") ===", detail.get(0));
        assertTrue(detail.contains("- Corvus  [id=corvus]"));
        assertTrue(detail.contains("    - theme_core_populated"));
        // The Diktat's Askonia is a vanilla system, not a mod's.
        assertTrue(run("wh tags mod").stream().noneMatch(line -> line.contains("[id=askonia]")));

        long fixed = systems.stream().filter(s -> s.hasTag("wh_fixed")).count();
        List<String> compact = run("wh whfixed compact");
        assertEquals("=== Systems with tag 'wh_fixed' (count=" + fixed + ") ===", compact.get(0));
        // Compact mode prints the header and one line per tagged system.
        assertEquals(fixed + 1, compact.size());
    }

    @Test
    void teleportMovesTheFleetIntoHyperspaceAtTheDarkStarsAnchor() throws Exception {
        // Each round starts from Corvus, so the teleport leaves a star system.
        for (String type : List.of("void", "pulse")) {
            run("goto corvus");
            String shown = run("wh tp" + type).get(0);
            // The system name follows the first ': ' of the reply.
            String name = shown.substring(shown.indexOf(": ") + 2);
            StarSystemAPI target = Global.getSector().getStarSystem(name);
            // void maps to star type wh_dark_star_01 and pulse to wh_dark_star_02.
            assertEquals("wh_dark_star_0" + (type.equals("void") ? 1 : 2), target.getStar().getTypeId());
            assertSame(Global.getSector().getHyperspace(), player().getContainingLocation());
            assertTrue(Global.getSector().getHyperspace().getFleets().contains(player()));
            // The fleet sits exactly on the target's hyperspace anchor.
            assertEquals(target.getHyperspaceAnchor().getLocation(), player().getLocation());
        }
    }

    @Test
    void stationPowerSwitchesTheDarkStationOfTheLocation() throws Exception {
        assertEquals(List.of("Usage: wh station on | wh station off"), run("wh station"));
        run("goto hyperspace");
        assertEquals(List.of("No 'wh_dark_station' found in current location."), run("wh station on"));
        // The void teleport's reply names the system to jump into.
        String name = run("wh tpvoid").get(0).replace("Teleported to Void system: ", "");
        run("goto " + name);
        assertEquals(List.of("Dark Station Ancient Construction Dock -> power ON"), run("wh station on"));
        // The station is found by custom entity type in the current location.
        SectorEntityToken station = player().getContainingLocation().getAllEntities().stream()
                .filter(e -> "wh_dark_station".equals(e.getCustomEntityType())).findFirst().orElseThrow();
        assertEquals(Boolean.TRUE, station.getMemoryWithoutUpdate().get("$wh_darkstation_power_on"));
        run("wh station off");
        assertEquals(Boolean.FALSE, station.getMemoryWithoutUpdate().get("$wh_darkstation_power_on"));
    }

    @Test
    void m2AndM3StepsDriveTheMissionState() throws Exception {
        assertEquals(List.of("Unknown 'wh m2' subcommand. Try: wh m2 help"), run("wh m2 go"));
        run("wh m2 start");
        // Starting m2 shows it at WAIT120 with m1Done already true.
        assertTrue(run("wh m2 status").get(0).startsWith("M2 started=true, stage=WAIT120, failed=false, m1Done=true"));
        List<String> bar = run("wh m2 bar");
        assertTrue(bar.get(0).startsWith("M2 bar scan primed at: "));
        assertTrue(Global.getSector().getMemoryWithoutUpdate().getBoolean("$wh_m2_ready_barAgent"));
        // m2e ends m2 and spawns a fleet whose id is kept in sector memory.
        assertTrue(run("wh m2 m2e").contains("M2 completed. M2E started: decoder granted and research flotilla spawned."));
        String fleetId = Global.getSector().getMemoryWithoutUpdate().getString("$wh_m2_scienceFleetId");
        assertNotNull(Global.getSector().getEntityById(fleetId));
        run("wh m2 fail");
        assertTrue(run("wh m2 status").get(0).contains("stage=FAILED, failed=true"));
        // Failing m2 removes that fleet from the sector.
        assertEquals(null, Global.getSector().getEntityById(fleetId));
        run("wh m2 reset");
        assertTrue(run("wh m2 status").get(0).startsWith("M2 started=false, stage=<null>"));

        assertEquals(List.of("Unknown 'wh m3' subcommand. Try: wh m3 help"), run("wh m3 go"));
        // A day after m3 starts, its stage reaches CONTACT_READY.
        run("wh m3 start", "advance 1");
        assertTrue(run("wh m3 status").get(0).contains("stage=CONTACT_READY"));
        run("wh m3 bootstrap");
        // bootstrap writes its stage straight into sector memory.
        assertEquals("BOOTSTRAP", Global.getSector().getMemoryWithoutUpdate().getString("$wh_m3_stage"));
        run("wh m3 reset");
        assertTrue(run("wh m3 status").get(0).startsWith("M3 started=false, stage=<null>"));
    }

    @Test
    void runtimeDiagnosticsCountTheSectorAndListSamplesOnlyWithDetails() throws Exception {
        List<String> out = run("whdiag_runtime");
        assertEquals("=== MiriNor Runtime Diagnostics ===", out.get(0));
        int systems = Global.getSector().getStarSystems().size();
        assertTrue(out.stream().anyMatch(line -> line.startsWith("All sector systems: total=" + systems + " |")));
        // Without DETAILS, the sample lists are left out.
        assertFalse(out.contains("Research stations:"));
        assertTrue(run("whdiag_runtime DETAILS").contains("Research stations:"));
        // An argument other than DETAILS gives the same output as none.
        assertEquals(out, run("whdiag_runtime more"));
    }
}
