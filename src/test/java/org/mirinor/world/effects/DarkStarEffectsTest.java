/*
 * Checks the campaign effects of the content add-on's dark stars and of the Hybrasil Echo in one
 * shared game. Tests place the fleet with goNear, which resets readiness to 0.7 and clears the
 * log, then advance time and read status lines, messages and logged sounds. The sector carries
 * over between tests, so each one places the fleet itself and puts back any system location it
 * moves.
 */
package org.mirinor.world.effects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.lwjgl.util.vector.Vector2f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mirinor.TestGame;
import org.mirinor.util.WHText;
import org.mirinor.world.systems.WHHybrasilEchoSystemGenerator;

import standin.Launcher;

/** One new game with the content add-on: its void and pulse stars, and the Hybrasil Echo made by its generator. */
class DarkStarEffectsTest {

    @TempDir
    static Path common;

    private static Launcher launcher;
    private static List<String> log;

    @BeforeAll
    static void newGame() throws Exception {
        TestGame.saveLuna(common, new JSONObject());
        launcher = TestGame.start(common, "--mods", "MiriNorContent");
        TestGame.run(launcher, "newgame");
        // log is kept as a list that the tests clear and then search for sound lines.
        log = TestGame.captureLog();
    }

    private static CampaignFleetAPI player() {
        return Global.getSector().getPlayerFleet();
    }

    /**
     * Takes the first system with the tag and throws if there is none.
     */
    private static StarSystemAPI darkStar(String tag) {
        return Global.getSector().getStarSystems().stream().filter(s -> s.hasTag(tag)).findFirst().orElseThrow();
    }

    /** The player's fleet, repaired, at the given distance east of the star. */
    private static void goNear(StarSystemAPI system, float distance) throws Exception {
        TestGame.run(launcher, "goto " + system.getStar().getId());
        // Setting the location after goto puts the fleet exactly distance units east of the star.
        player().setLocation(system.getStar().getLocation().x + distance, system.getStar().getLocation().y);
        // Readiness starts from a known 0.7 so pulse losses can be counted from it.
        for (FleetMemberAPI member : player().getFleetData().getMembersListCopy()) member.getRepairTracker().setCR(0.7f);
        // Clearing here drops sounds left by earlier tests and moves.
        log.clear();
    }

    private static long count(List<String> lines, String part) {
        return lines.stream().filter(line -> line.contains(part)).count();
    }

    @Test
    void theVoidStarHalvesSensorRangeNearItOnly() throws Exception {
        StarSystemAPI system = darkStar("wh_void_star");
        goNear(system, 1000f);
        // The system's abyss: burn x0.75, sensor range x0.8, detected range x0.7; the star: sensor range x0.5.
        List<String> shown = TestGame.run(launcher, "advance 0.5", "status");
        assertTrue(shown.contains("Message: The void star dims your sensors."));
        // Worked: 2000 × 0.8 × 0.5 = 800, 1000 × 0.7 = 700 and 9 × 0.75 = 6.75, shown as 6.8.
        assertTrue(shown.contains("Sensors: range 800, detected at 700; max burn 6.8"));

        player().setLocation(system.getStar().getLocation().x + 3000f, system.getStar().getLocation().y);
        // At 3000 units the star's halving no longer applies, leaving 2000 × 0.8 = 1600 while the
        // abyss factors stay.
        assertTrue(TestGame.run(launcher, "advance 0.5", "status").contains("Sensors: range 1600, detected at 700; max burn 6.8"));
        TestGame.run(launcher, "goto hyperspace");
        // In hyperspace every modifier is gone and the base values 2000, 1000 and 9 return.
        assertTrue(TestGame.run(launcher, "advance 0.5", "status").contains("Sensors: range 2000, detected at 1000; max burn 9.0"));
    }

    @Test
    void thePulseStarEruptsCostingReadinessNearItAndSoundsOncePerPulse() throws Exception {
        StarSystemAPI system = darkStar("wh_pulse_star");
        goNear(system, 1000f);
        // The first pulse comes 20 to 60 seconds after entering, then one each 20 to 60 seconds: 10
        // days are 100 seconds. Each pulse's sound plays a frame after it.
        List<String> shown = pulsesFor(10f);
        long pulses = count(shown, "[message] The dark star erupts");
        // At most 100 / 20 = 5 pulses fit, and at least one comes, because the first arrives by 60
        // seconds.
        assertTrue(pulses >= 1 && pulses <= 5, "pulses: " + pulses);
        assertEquals(pulses, count(shown, "[message] Radiation from the pulse wave lowers"));
        assertEquals(pulses, count(shown, "[message] A pulse wave sweeps over your fleet"));
        assertEquals(pulses, count(log, "[sound] wh_explosion_wave_0"));
        // Each pulse costs 0.02 readiness, so three pulses leave 0.64.
        assertEquals(0.7f - 0.02f * pulses, player().getFleetData().getMembersListCopy().get(0).getRepairTracker().getCR(), 1e-4f);
        // Between pulses sensor range x0.85 and detected range x1.15, during one x0.5 and x1.5; the
        // system's abyss x0.7, x0.6 and burn x0.65.
        assertTrue(shown.contains("Sensors: range 1190, detected at 690; max burn 5.8")
                || shown.contains("Sensors: range 700, detected at 900; max burn 5.8"));

        // Within 3200 the sensors still suffer; beyond 2000 readiness does not, and the pulse is not heard.
        goNear(system, 2500f);
        // At 2500 units the eruption is still announced, but no radiation message, sound or
        // readiness loss follows.
        shown = TestGame.run(launcher, "advance 10", "status");
        assertEquals(0, count(log, "[sound] wh_explosion_wave_0"));
        assertNotEquals(0, count(shown, "[message] The dark star erupts"));
        assertEquals(0, count(shown, "[message] Radiation"));
        assertEquals(0.7f, player().getFleetData().getMembersListCopy().get(0).getRepairTracker().getCR(), 1e-4f);
        // Worked: between pulses 2000 × 0.85 × 0.7 = 1190 and 1000 × 1.15 × 0.6 = 690; during one
        // 2000 × 0.5 × 0.7 = 700 and 1000 × 1.5 × 0.6 = 900; burn 9 × 0.65 = 5.85.
        assertTrue(shown.contains("Sensors: range 1190, detected at 690; max burn 5.8")
                || shown.contains("Sensors: range 700, detected at 900; max burn 5.8"));
    }

    @Test
    void aPulsesSoundIsAsLoudWhereverItsSystemLies() throws Exception {
        StarSystemAPI system = darkStar("wh_void_star");
        Vector2f home = new Vector2f(system.getLocation());
        List<String> volumes = new ArrayList<>();
        // The same pulse is played with the system in place and then shifted 60000 units east; the
        // logged volume must match.
        for (float shift : new float[] {0f, 60000f}) {
            system.getLocation().set(home.x + shift, home.y);
            goNear(system, 400f);
            WHSystemWideSoundEffect sound = new WHSystemWideSoundEffect(system.getStar());
            // The effect is triggered and then added as a sector script, so one short advance
            // plays its sound.
            sound.trigger();
            Global.getSector().addScript(sound);
            TestGame.run(launcher, "advance 0.025");
            volumes.add(log.stream().filter(line -> line.startsWith("[sound] wh_explosion_wave_0")).findFirst().orElseThrow()
                    .replaceAll(".*volume ", ""));
        }
        // Puts the system back for the other tests sharing this game.
        system.getLocation().set(home);
        assertEquals(volumes.get(0), volumes.get(1));
    }

    /** What passing the days shows, then frames until the last pulse's sound is played, then status. */
    private static List<String> pulsesFor(float days) throws Exception {
        List<String> shown = new ArrayList<>(TestGame.run(launcher, "advance " + days));
        // Frames of 0.025 days run until no sound-effect script remains, so the last pulse's sound
        // lines are also collected.
        while (Global.getSector().getScripts().stream().anyMatch(s -> s instanceof WHSystemWideSoundEffect)) {
            shown.addAll(TestGame.run(launcher, "advance 0.025"));
        }
        shown.addAll(TestGame.run(launcher, "status"));
        return shown;
    }

    @Test
    void theSystemsAbyssSlowsEveryFleetInsideIt() throws Exception {
        StarSystemAPI system = darkStar("wh_pulse_star");
        goNear(system, 0f);
        // Spawned with the fleet at the star, this pirate fleet is inside the abyss.
        TestGame.run(launcher, "spawn pirates wolf_standard");
        // Takes the last non-player fleet in the list, which is the one just spawned.
        CampaignFleetAPI inside = system.getFleets().stream().filter(f -> f != player()).reduce((a, b) -> b).orElseThrow();
        // At 40000 units the second fleet is spawned outside the abyss.
        goNear(system, 40000f);
        TestGame.run(launcher, "spawn pirates wolf_standard");
        CampaignFleetAPI outside = system.getFleets().stream().filter(f -> f != player()).reduce((a, b) -> b).orElseThrow();
        TestGame.run(launcher, "advance 0.5");
        // Inside, the burn is 9 × 0.65 = 5.85; outside, the base 9 stays.
        assertEquals(9f * 0.65f, inside.getFleetData().getBurnLevel(), 1e-4f);
        assertEquals(9f, outside.getFleetData().getBurnLevel());
    }

    @Test
    void theHybrasilEchoShiftsThePlayersStatsWhileInIt() throws Exception {
        // Adds the Hybrasil Echo if the sector lacks it, so the goto can find it.
        WHHybrasilEchoSystemGenerator.applyIfMissing();
        List<String> shown = TestGame.run(launcher, "goto Hybrasil Echo", "advance 1", "status");
        assertTrue(shown.contains("Message: You enter the Hybrasil Echo. Time does not flow evenly here."));
        // Entering already moves the sensor line away from the hyperspace baseline.
        assertFalse(shown.contains("Sensors: range 2000, detected at 1000; max burn 9.0"));
        String first = shown.stream().filter(line -> line.startsWith("Sensors: ")).findFirst().orElseThrow();

        // A new state within 2.5 to 5.75 days, with its message.
        List<String> shifts = Stream.of("drag", "surge", "shear", "stillframe", "timeskip")
                .map(state -> "Message: " + WHText.get("hybrasil.echo.shift." + state)).toList();
        // Up to 12 half-day steps, 6 days in all, cover the 2.5 to 5.75 day window for the next
        // shift.
        for (int i = 0; i < 12 && shown.stream().noneMatch(shifts::contains); i++) {
            shown = TestGame.run(launcher, "advance 0.5", "status");
        }
        assertTrue(shown.stream().anyMatch(shifts::contains));
        // After a shift the stats differ from the first state, and leaving for hyperspace restores
        // the baseline.
        assertFalse(shown.contains(first));
        TestGame.run(launcher, "goto hyperspace");
        assertTrue(TestGame.run(launcher, "advance 0.1", "status").contains("Sensors: range 2000, detected at 1000; max burn 9.0"));
    }
}
