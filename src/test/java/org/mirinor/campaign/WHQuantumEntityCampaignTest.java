/*
 * Checks the quantum wraith encounter on one new game that runs the content add-on and the
 * particle engine. All four tests share that game and run in a fixed order, so each starts from
 * the sector, log and player position the previous one left. Log capture begins only after
 * newgame, and sounds are matched as exact log lines. The first test waits for the timed wraith.
 * The later ones spawn encounters with "wh quantum pulse|void" and check the particle bursts,
 * repelling by interdiction pulse, and what saving and loading do. effect finds the running effect
 * among transient scripts, and private fields are read through TestGame.field.
 */
package org.mirinor.campaign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.util.Misc;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.util.vector.Vector2f;
import org.mirinor.TestGame;

import particleengine.Emitter;
import standin.Launcher;

/** One new game with the content add-on and the particle engine; the timed encounter first, then spawned ones. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WHQuantumEntityCampaignTest {

    @TempDir
    static Path common;

    private static Launcher launcher;
    private static List<String> log;

    @BeforeAll
    static void newGame() throws Exception {
        launcher = TestGame.start(common, "--mods", "MiriNorContent,particleengine");
        TestGame.run(launcher, "newgame");
        // Capture starts after newgame, so sound counts begin at zero for the first test.
        log = TestGame.captureLog();
    }

    /**
     * Takes the first matching transient script and throws if none is running.
     */
    private static WHQuantumEntityCampaign effect() {
        return (WHQuantumEntityCampaign) Global.getSector().getTransientScripts().stream()
                .filter(s -> s instanceof WHQuantumEntityCampaign).findFirst().orElseThrow();
    }

    /**
     * Collects contact markers from every location by their custom entity type, so a stray contact
     * anywhere is counted.
     */
    private static List<SectorEntityToken> contacts() {
        return Global.getSector().getAllLocations().stream().flatMap(l -> l.getAllEntities().stream())
                .filter(e -> "wh_wraith_contact".equals(e.getCustomEntityType())).toList();
    }

    private static long shown(String line) {
        // Counts exact line matches, so a volume or wording change makes the count 0.
        return log.stream().filter(line::equals).count();
    }

    private static List<String> wraithSounds() {
        return log.stream().filter(line -> line.contains("wraith")).toList();
    }

    @Test
    @Order(1)
    void aWraithAppearsAfterThreeToSevenMinutesAndLeavesWithinFortySeconds() throws Exception {
        // Nothing may appear before 17.9 units of advance have passed.
        TestGame.run(launcher, "advance 17.9");
        assertEquals(0, shown("[sound] wh_static_wraith_in, volume 1.00"));
        // s counts tenths of advance, from 179 to 420: the game steps 0.1 at a time up to 42.1 in
        // total and stops as soon as the intro sound logs.
        for (int s = 179; s < 421 && shown("[sound] wh_static_wraith_in, volume 1.00") == 0; s++) {
            TestGame.run(launcher, "advance 0.1");
        }
        assertEquals(1, shown("[sound] wh_static_wraith_in, volume 1.00"));

        // 0.2 later the idle loop has started after the intro, and these are the only wraith
        // sounds so far.
        TestGame.run(launcher, "advance 0.2");
        assertEquals(List.of("[sound] wh_static_wraith_in, volume 1.00", "[sound] loop wh_static_wraith_idle"),
                wraithSounds());
        LocationAPI here = Global.getSector().getPlayerFleet().getContainingLocation();
        SectorEntityToken contact = contacts().get(0);
        assertEquals(1, contacts().size());
        assertEquals("Unknown Contact", contact.getName());
        assertEquals(here, contact.getContainingLocation());
        // The effect's private position and the contact's location must match exactly, and the
        // contact sits within 320 of the player fleet.
        Vector2f wraith = (Vector2f) TestGame.field(effect(), "position");
        assertEquals(List.of(wraith.x, wraith.y), List.of(contact.getLocation().x, contact.getLocation().y));
        assertTrue(Misc.getDistance(Global.getSector().getPlayerFleet(), contact) < 320f);

        // The outro takes the last 4.72 s of a 15-40 s life.
        TestGame.run(launcher, "advance 0.7");
        // After 0.7 more the outro has not begun yet.
        assertEquals(0, shown("[sound] wh_static_wraith_out, volume 1.00"));
        TestGame.run(launcher, "advance 3.1");
        assertEquals(1, shown("[sound] wh_static_wraith_out, volume 1.00"));
        // The idle loop ends together with the outro, and the contact is removed with it.
        assertEquals(1, shown("[sound] loop wh_static_wraith_idle ended"));
        assertTrue(contacts().isEmpty());
    }

    @Test
    @Order(2)
    void theConsoleSpawnsTheVariantAskedForAtOnce() throws Exception {
        StarSystemAPI pulseStar = Global.getSector().getStarSystems().stream()
                .filter(s -> s.hasTag("wh_pulse_star")).findFirst().orElseThrow();
        // The player moves to a pulse-star system first, because the next tests spawn their
        // encounters where the player is.
        TestGame.run(launcher, "goto " + pulseStar.getId());
        // A bare "wh quantum" only prints usage; the log is then cleared so only the spawn's
        // messages are counted.
        assertTrue(TestGame.run(launcher, "wh quantum").contains("Usage: wh quantum <pulse|void>"));
        log.clear();

        assertTrue(TestGame.run(launcher, "wh quantum void")
                .contains("Quantum Entity spawned. Close the console and unpause to see it."));
        TestGame.run(launcher, "advance 0.1");
        // Spawned encounters appear within 0.1, unlike the timed one.
        assertEquals(1, shown("[sound] wh_static_wraith_in, volume 1.00"));
        SectorEntityToken contact = contacts().get(0);
        assertEquals(pulseStar, contact.getContainingLocation());
        // The void variant's contact plugin has pulse set to false.
        assertEquals(false, TestGame.field(contact.getCustomPlugin(), "pulse"));
        // The particle engine is on: the intro bursts 14 particles, then 24 at its peak.
        Emitter emitter = (Emitter) TestGame.field(effect(), "emitter");
        assertNotNull(emitter);
        assertEquals(List.of(14, 24), emitter.getBursts().stream().map(Emitter.Burst::count).toList());
    }

    @Test
    @Order(3)
    void theInterdictionPulseRepelsAWraithInRange() throws Exception {
        // A pulse already under way when the wraith comes does not count.
        TestGame.run(launcher, "ability interdiction_pulse", "wh quantum pulse");
        log.clear();
        TestGame.run(launcher, "advance 0.2");
        // The pulse that was already running when the wraith came has not triggered the outro 0.2
        // later.
        assertEquals(0, shown("[sound] wh_static_wraith_out, volume 1.00"));

        assertTrue(TestGame.run(launcher, "ability interdiction_pulse").contains("Ability interdiction_pulse used"));
        TestGame.run(launcher, "advance 0.05");
        // A pulse started after the wraith appears triggers the outro within 0.05, cuts off the
        // intro sound and marks the effect repelled.
        assertEquals(1, shown("[sound] wh_static_wraith_out, volume 1.00"));
        assertEquals(1, shown("[sound] wh_static_wraith_in stopped"));
        assertEquals(true, TestGame.field(effect(), "repelled"));
        // Repelled, it backs away from the player; its contact goes 2.41 s into the outro.
        Vector2f player = Global.getSector().getPlayerFleet().getLocation();
        float before = Misc.getDistance(player, contacts().get(0).getLocation());
        TestGame.run(launcher, "advance 0.1");
        // In 0.1 of advance the contact must move more than 100 farther from the player.
        assertTrue(Misc.getDistance(player, contacts().get(0).getLocation()) > before + 100f);
        TestGame.run(launcher, "advance 0.2");
        // 0.2 more and the contact is gone.
        assertTrue(contacts().isEmpty());
    }

    @Test
    @Order(4)
    void savingEndsTheEncounterAndLeavesNoContact() throws Exception {
        // A fresh pulse encounter is spawned and allowed 0.3 to place its contact before the save.
        TestGame.run(launcher, "wh quantum pulse", "advance 0.3");
        assertEquals(1, contacts().size());
        log.clear();

        TestGame.run(launcher, "save");
        assertTrue(contacts().isEmpty());
        // Saving removes the contact and stops the intro sound at once.
        assertEquals(List.of("[sound] wh_static_wraith_in stopped"), wraithSounds());
        TestGame.run(launcher, "advance 0.1");
        // The idle loop's end is only logged on the next advance after the save.
        assertEquals(List.of("[sound] wh_static_wraith_in stopped", "[sound] loop wh_static_wraith_idle ended"),
                wraithSounds());

        TestGame.run(launcher, "load");
        // After load, exactly one effect script runs among transient scripts, with no copy left
        // over from before the save.
        assertEquals(1, Global.getSector().getTransientScripts().stream()
                .filter(s -> s instanceof WHQuantumEntityCampaign).count());
    }
}
