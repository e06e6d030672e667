/*
 * Plays one shared new game with the MiriNorContent mod through text commands sent to a launcher,
 * and checks each command's printed lines, memory flags and plugin fields. The tests run in a
 * fixed order and build on one another's sector state. Test 1 powers the void-star dock with its
 * breakers and links its rift, which creates the echo system. Test 2 travels through that rift and
 * back. Test 3 powers the pulse-star dock with a key. Test 4 calibrates that dock's rift into the
 * same echo, and test 5 checks the gate anomalies of both stars.
 */
package org.mirinor.campaign.interactions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.util.Misc;

import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.mirinor.TestGame;
import org.mirinor.campaign.entities.WHDarkStationEntityPlugin;
import org.mirinor.campaign.rifts.WHStaticRiftManager;
import org.mirinor.world.effects.WHHybrasilEchoChronoScript;

import standin.Launcher;

/** One new game with the content add-on: the docks of its void and pulse stars, their rifts and the Hybrasil Echo. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DarkStationAndStaticRiftTest {

    /**
     * A static directory, so the single game made in newGame lives in one folder for every test in
     * the class.
     */
    @TempDir
    static Path common;

    /**
     * Shared by all tests, so the state each test leaves behind is what the next ordered test
     * starts from.
     */
    private static Launcher launcher;

    /**
     * Runs once before any test: writes an empty JSON object through saveLuna, launches with the
     * mod and starts a new game, so later tests never restart.
     */
    @BeforeAll
    static void newGame() throws Exception {
        TestGame.saveLuna(common, new JSONObject());
        launcher = TestGame.start(common, "--mods", "MiriNorContent");
        TestGame.run(launcher, "newgame");
    }

    private static StarSystemAPI darkStar(String tag) {
        // Takes the first system carrying the tag; if none has it, orElseThrow fails the test with
        // NoSuchElementException.
        return Global.getSector().getStarSystems().stream().filter(s -> s.hasTag(tag)).findFirst().orElseThrow();
    }

    private static SectorEntityToken ofType(StarSystemAPI system, String type) {
        // Calling equals on type keeps entities whose custom type is null from throwing; they
        // simply never match.
        return system.getAllEntities().stream().filter(e -> type.equals(e.getCustomEntityType())).findFirst().orElseThrow();
    }

    private static SectorEntityToken rift(SectorEntityToken dock) {
        // The rift's id is the dock's id plus a suffix, for example dock "d1" gives
        // "d1_static_rift".
        return Global.getSector().getEntityById(dock.getId() + "_static_rift");
    }

    private static List<StarSystemAPI> echoes() {
        // Empty until a rift is linked, so tests use its size to check that only one echo system
        // is ever made.
        return Global.getSector().getStarSystems().stream().filter(s -> s.hasTag("wh_hybrasil_echo")).toList();
    }

    @Test
    @Order(1)
    void theBreakersPowerTheDockAndTheSyncLinksItsRiftToTheHybrasilEcho() throws Exception {
        StarSystemAPI system = darkStar("wh_void_star");
        SectorEntityToken dock = ofType(system, "wh_dark_station");
        WHDarkStationEntityPlugin lights = (WHDarkStationEntityPlugin) dock.getCustomPlugin();
        // Moves the fleet into the dock's system and lets one day pass, so the lights plugin has a
        // chance to advance before power.
        TestGame.run(launcher, "goto " + system.getId(), "advance 1");
        // The generator's sizes apply, and the lights' timers wait for power.
        assertEquals(1.05f, TestGame.field(lights, "windowsSizeMult"));
        assertEquals(1.90f, TestGame.field(lights, "floodSizeMult"));
        assertEquals(0f, TestGame.field(lights, "timeSec"));

        // These menu numbers walk the breaker panel in its correct order up to the last step; test
        // 3 shows that a wrong number resets the sequence instead.
        List<String> shown = TestGame.run(launcher, "interact " + dock.getId(), "option 2", "option 2", "option 3");
        // The key option is listed but disabled because no key item is in cargo yet.
        assertTrue(shown.contains("  1. Insert a power key (disabled)"));
        assertTrue(shown.contains("Breaker sequence: step 3 of 3."));
        shown = TestGame.run(launcher, "option 1");
        assertTrue(shown.contains("The final breaker holds. Lights spread through the corridors: power restored."));
        assertTrue(shown.contains("Outside, space tears open. A Static Rift now hangs near the station."));
        assertTrue(dock.getMemoryWithoutUpdate().getBoolean("$wh_darkstation_power_on"));
        // Power alone opens the rift but makes no echo; the echo only appears once the rift is
        // linked below.
        assertTrue(echoes().isEmpty());

        shown = TestGame.run(launcher, "option 1", "option 1", "option 2");
        assertTrue(shown.contains("The Static Rift is now linked. Destination: Hybrasil Echo Star System."));
        StarSystemAPI echo = echoes().get(0);
        // The echo is tagged as cut off from hyperspace and flagged rift-only, so the linked rift
        // is its way in.
        assertTrue(echo.hasTag("system_cut_off_from_hyper") && echo.getMemoryWithoutUpdate().getBoolean("$wh_hybrasil_echo_rift_only"));
        assertTrue(echo.getPlanets().stream().anyMatch(p -> p.getName().equals("Elada Parallax")));
        // Exactly seven debris entities are expected inside the new echo.
        assertEquals(7, echo.getAllEntities().stream().filter(e -> "wh_eidolon_debris".equals(e.getCustomEntityType())).count());
        assertTrue(Global.getSector().getScripts().stream().anyMatch(s -> s instanceof WHHybrasilEchoChronoScript));
        // Linking is what lets the rift be transited; test 4 shows that an open but unlinked rift
        // refuses transit.
        assertTrue(WHStaticRiftManager.canTransitThroughRift(rift(dock)));

        // Powered, the lights run; the rift, 680 from the dock, pings the fleet there.
        shown = TestGame.run(launcher, "advance 1");
        // After power, timeSec moves off zero, unlike the check before the breakers.
        assertNotEquals(0f, TestGame.field(lights, "timeSec"));
        assertTrue(shown.contains("[ping] wh_pulse_anomaly_ping at Static Rift"));
    }

    @Test
    @Order(2)
    void theCalibratedRiftTakesTheFleetToTheEchoAndBack() throws Exception {
        SectorEntityToken dock = ofType(darkStar("wh_void_star"), "wh_dark_station");
        SectorEntityToken rift = rift(dock);
        // far is the echo-side end of this rift, looked up through the manager rather than by id.
        SectorEntityToken far = WHStaticRiftManager.getDestinationForRift(rift);
        List<String> shown = TestGame.run(launcher, "interact " + rift.getId(), "option 1");
        // The rift's dialog names its source dock by id, so the link is tied to this dock rather
        // than to the system.
        assertTrue(shown.contains("Residual signature matches source station: " + dock.getId() + "."));
        assertTrue(shown.contains("Linked destination: Hybrasil Echo Star System."));

        CampaignFleetAPI player = Global.getSector().getPlayerFleet();
        // Option 1 then option 2 moves the fleet through the rift into the echo.
        shown = TestGame.run(launcher, "option 1", "option 2");
        assertTrue(shown.contains("[message] Your fleet enters the static rift."));
        assertEquals(echoes().get(0), player.getContainingLocation());
        float distance = Misc.getDistance(player, far);
        // The fleet arrives in a ring around the far rift; for example, with a radius of 100 the
        // distance must be between 220 and 360.
        assertTrue(distance >= far.getRadius() + 120f && distance <= far.getRadius() + 260f, "distance " + distance);

        // Entering the echo-side rift returns the fleet to the dock's own system.
        shown = TestGame.run(launcher, "interact " + far.getId(), "option 2");
        assertTrue(shown.contains("The rift is calibrated. Destination: " + dock.getStarSystem().getName() + "."));
        assertEquals(dock.getStarSystem(), player.getContainingLocation());
        // On the way back only the upper bound, 260 beyond the rift's radius, is checked.
        assertTrue(Misc.getDistance(player, rift) <= rift.getRadius() + 260f);
    }

    @Test
    @Order(3)
    void aWrongBreakerResetsTheSequenceAndAKeyPowersTheDockInstead() throws Exception {
        // The pulse-star dock is a different station from test 1's dock, and it is still unpowered
        // here.
        SectorEntityToken dock = ofType(darkStar("wh_pulse_star"), "wh_dark_station");
        List<String> shown = TestGame.run(launcher, "interact " + dock.getId(), "option 2", "option 2", "option 1");
        assertTrue(shown.contains("The panel sparks and every breaker snaps back. The sequence resets."));
        // A reset puts the stage counter in memory back to 0.
        assertEquals(0, dock.getMemoryWithoutUpdate().get("$wh_darkstation_pz_stage"));
        shown = TestGame.run(launcher, "option 2", "option 4");
        assertTrue(shown.contains("Breaker sequence: step 2 of 3."));
        // Reaching step 2 of 3 does not power the station; only finishing the sequence or using a
        // key does.
        assertFalse(dock.getMemoryWithoutUpdate().getBoolean("$wh_darkstation_power_on"));
        TestGame.run(launcher, "option 3");

        // The key is a special item with null data, the same form the dock's key option looks for.
        Global.getSector().getPlayerFleet().getCargo().addSpecial(new SpecialItemData("wh_dark_station_key", null), 1);
        shown = TestGame.run(launcher, "interact " + dock.getId(), "option 1", "option 2");
        assertTrue(shown.contains("The key locks into place and the station's systems wake one by one: power restored."));
        assertTrue(dock.getMemoryWithoutUpdate().getBoolean("$wh_darkstation_power_on"));
        // The key is used up, which leaves no special stack in cargo.
        assertTrue(Global.getSector().getPlayerFleet().getCargo().getStacksCopy().stream().noneMatch(s -> s.isSpecialStack()));
    }

    @Test
    @Order(4)
    void onlyAnActiveRiftCalibratedToTheEchoCanBeEnteredAndTheEchoIsMadeOnce() throws Exception {
        SectorEntityToken dock = ofType(darkStar("wh_pulse_star"), "wh_dark_station");
        // Opening the rift directly through the manager skips the dialog; this dock was powered by
        // the key in test 3.
        SectorEntityToken rift = WHStaticRiftManager.openStaticRiftForStation(dock);
        assertTrue(WHStaticRiftManager.isRiftActive(rift));
        // An open rift still refuses transit before calibration, and so do a non-rift entity and
        // null.
        assertFalse(WHStaticRiftManager.canTransitThroughRift(rift));
        assertFalse(WHStaticRiftManager.canTransitThroughRift(dock));
        assertFalse(WHStaticRiftManager.canTransitThroughRift(null));

        // A second dock's link goes to a rift of its own in the same echo.
        assertEquals(rift, WHStaticRiftManager.calibrateStaticRiftForStation(dock));
        assertTrue(WHStaticRiftManager.canTransitThroughRift(rift));
        // The echo from test 1 is reused: still one echo system and one chrono script, now with
        // two rifts inside, one for each dock.
        assertEquals(1, echoes().size());
        assertEquals(1, Global.getSector().getScripts().stream().filter(s -> s instanceof WHHybrasilEchoChronoScript).count());
        assertEquals(2, echoes().get(0).getEntitiesWithTag("wh_static_rift").size());

        // A rift that goes dormant while its dialog is open refuses the fleet and says so.
        TestGame.run(launcher, "interact " + rift.getId());
        // The active flag is cleared after the dialog is already open, so the enter option must
        // check it again when chosen.
        rift.getMemoryWithoutUpdate().set("$wh_static_rift_active", false);
        List<String> shown = TestGame.run(launcher, "option 2");
        // The refusal is the fourth line from the end of the output, and the fleet stays in the
        // dock's system.
        assertEquals("The rift is not stable enough to enter.", shown.get(shown.size() - 4));
        assertTrue(shown.contains("  2. Enter the rift (disabled)"));
        assertEquals(dock.getStarSystem(), Global.getSector().getPlayerFleet().getContainingLocation());
        TestGame.run(launcher, "option 3");
    }

    @Test
    @Order(5)
    void theGateAnomaliesSpinAndPingTheFleetNearThem() throws Exception {
        // Both star types follow the same naming scheme, so each entity type and ping id is built
        // from the type string.
        for (String type : List.of("void", "pulse")) {
            SectorEntityToken anomaly = ofType(darkStar("wh_" + type + "_star"), "wh_" + type + "_gate_anomaly_in");
            float facing = anomaly.getFacing();
            // One day next to the anomaly must produce its ping and change its facing.
            List<String> shown = TestGame.run(launcher, "goto " + anomaly.getId(), "advance 1");
            assertTrue(shown.contains("[ping] wh_" + type + "_anomaly_ping at " + anomaly.getName()));
            assertNotEquals(facing, anomaly.getFacing());

            // Moving the fleet 2000 units along x takes it out of ping range; only the ping is
            // checked after this move.
            Global.getSector().getPlayerFleet().setLocation(anomaly.getLocation().x + 2000f, anomaly.getLocation().y);
            shown = TestGame.run(launcher, "advance 1");
            assertFalse(shown.contains("[ping] wh_" + type + "_anomaly_ping at " + anomaly.getName()));
        }
    }
}
