/*
 * Tests the content mod's combat and campaign effects. Most tests start a new game through
 * TestGame with MiriNorContent enabled, run commands and check either the lines those commands
 * print or private fields read from plugins in the combat engine and scripts in the sector. The
 * swap and mirror-shield tests instead build a Combat engine by hand from two fleets and drive one
 * controller or effect frame by frame. Every test calls newGame first, even those that then ignore
 * the launcher, so that Global has a sector and settings when fleets are built.
 */
package org.mirinor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.fleet.FleetMemberViewAPI;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.util.vector.Vector2f;
import org.mirinor.combat.weapons.WHRenovatioMirrorShieldEffect;
import org.mirinor.eidolon.WHEchoSwapController;
import org.mirinor.eidolon.WHEidolonSpawner;
import org.mirinor.ships.origo.WHOrigoQuantumDrive;
import org.mirinor.ships.origo.WHOrigoQuantumDriveCampaign;
import org.mirinor.ships.renovatio.WHRenovatioQuantumDrive;
import org.mirinor.ships.renovatio.WHRenovatioQuantumDriveCampaign;

import standin.Combat;
import standin.Launcher;

class CombatTest {

    /**
     * JUnit gives each test its own empty directory, which is passed to TestGame.start, so games
     * never share files.
     */
    @TempDir
    Path common;

    /**
     * Extra commands such as addship or spawn run after "newgame", in the order given, so they act
     * on the new sector's player fleet.
     */
    private Launcher newGame(String... commands) throws Exception {
        Launcher launcher = TestGame.start(common, "--mods", "MiriNorContent");
        TestGame.run(launcher, "newgame");
        TestGame.run(launcher, commands);
        return launcher;
    }

    /**
     * The match on ", side N)" relies on the side closing the bracket after the hull id, as in
     * "(wolf, side 0)". The tests treat side 0 as the player's ships and side 1 as the mirror or
     * enemy ships.
     */
    private static List<String> ships(List<String> shown, String side) {
        return shown.stream().filter(line -> line.startsWith("Ship: ") && line.contains(", side " + side + ")"))
                .toList();
    }

    /**
     * Members are added in the order of the variant ids, and the hand-built tests index
     * engine.getShips() by that order.
     */
    private static CampaignFleetAPI fleet(String faction, String... variants) {
        CampaignFleetAPI fleet = Global.getFactory().createEmptyFleet(faction, "Fleet", true);
        for (String variant : variants) {
            fleet.getFleetData().addFleetMember(Global.getFactory().createFleetMember(FleetMemberType.SHIP, variant));
        }
        return fleet;
    }

    /**
     * Casts the current combat engine to Combat, so this works only while the engine the tests
     * drive is current. The AssertionError fails the test when no plugin of the type is present.
     */
    private static <T> T plugin(Class<T> type) {
        for (BaseEveryFrameCombatPlugin plugin : ((Combat) Global.getCombatEngine()).getPlugins()) {
            if (type.isInstance(plugin)) return type.cast(plugin);
        }
        throw new AssertionError("No " + type.getSimpleName());
    }

    private static <T> T script(Class<T> type) {
        for (EveryFrameScript script : Global.getSector().getTransientScripts()) {
            if (type.isInstance(script)) return type.cast(script);
        }
        throw new AssertionError("No " + type.getSimpleName());
    }

    /**
     * The second player ship gets a wolf module in slot M1 before the ambush, and combat then runs
     * for 1.1 seconds.
     */
    @Test
    void mirrorShipsPulseAndTheirModuleGetsAFleetMember() throws Exception {
        Launcher launcher = newGame();
        CampaignFleetAPI player = Global.getSector().getPlayerFleet();
        player.getFleetData().getMembersListCopy().get(1).getVariant()
                .setModuleVariant("M1", Global.getSettings().getVariant("wolf_standard"));
        WHEidolonSpawner.spawnMirrorAmbushAt(player);
        List<String> shown = TestGame.run(launcher, "combat 1.1");

        // Exactly three mirror ships are expected, each reporting the same pulse range and a fleet
        // member.
        List<String> mirror = ships(shown, "1");
        assertEquals(3, mirror.size());
        for (String line : mirror) {
            assertTrue(line.contains("(0.45 to 1.0, last 0.8)"), line);
            assertFalse(line.contains("no fleet member"), line);
        }
        for (String line : ships(shown, "0")) assertTrue(line.contains("jitter 0,"), line);
        // Index 2 on the player side is the M1 module line, and it is expected to have no fleet
        // member.
        assertTrue(ships(shown, "0").get(2).contains("ISS hammerhead M1 (wolf, side 0)"));
        assertTrue(ships(shown, "0").get(2).contains("no fleet member"));
    }

    @Test
    void echoesSwapPlacesWithPlayerShips() throws Exception {
        Launcher launcher = newGame();
        WHEidolonSpawner.spawnMirrorAmbushAt(Global.getSector().getPlayerFleet());
        // A ship that has swapped reports a jump count other than 0, so each side needs at least
        // one such line after 120 seconds.
        List<String> shown = TestGame.run(launcher, "combat 120");
        for (String side : List.of("0", "1")) {
            assertTrue(ships(shown, side).stream().anyMatch(line -> !line.contains("jumps 0,")), shown::toString);
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    void quantumDrivesKeepStateForTheirMovingShips() throws Exception {
        Launcher launcher = newGame("addship origo_standard", "addship renovatio_standard");
        WHEidolonSpawner.spawnMirrorAmbushAt(Global.getSector().getPlayerFleet());
        // The state maps are read from private fields by name, so renaming "ships", "fields",
        // "level", "trail" or "history" breaks this test.
        TestGame.run(launcher, "combat 5");

        Map<ShipAPI, Object> origo = (Map<ShipAPI, Object>) TestGame.field(plugin(WHOrigoQuantumDrive.class), "ships");
        Map<ShipAPI, Object> renovatio =
                (Map<ShipAPI, Object>) TestGame.field(plugin(WHRenovatioQuantumDrive.class), "fields");
        assertEquals(List.of("origo", "origo"), origo.keySet().stream().map(s -> s.getHullSpec().getHullId()).toList());
        assertEquals(2, renovatio.size());
        for (Object state : origo.values()) {
            assertTrue((float) TestGame.field(state, "level") > 0f);
            int trail = ((Collection<?>) TestGame.field(state, "trail")).size();
            // The trail bounds are 32 entries for the Origo state and 64 for the Renovatio
            // history; a count of 0 means the state never advanced.
            assertTrue(trail > 0 && trail <= 32, "trail " + trail);
        }
        for (Object state : renovatio.values()) {
            assertTrue((float) TestGame.field(state, "level") > 0f);
            int trail = ((Collection<?>) TestGame.field(state, "history")).size();
            assertTrue(trail > 0 && trail <= 64, "trail " + trail);
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    void campaignDrivesKeepStateForThePlayersShipViews() throws Exception {
        // "advance 1" lets the campaign scripts run once. The two added ships follow the fleet's
        // two starting members, which puts them at view indexes 2 and 3.
        Launcher launcher = newGame("addship origo_standard", "addship renovatio_standard", "advance 1");
        List<FleetMemberViewAPI> views = Global.getSector().getPlayerFleet().getViews();
        Map<Object, Object> origo =
                (Map<Object, Object>) TestGame.field(script(WHOrigoQuantumDriveCampaign.class), "views");
        Map<Object, Object> renovatio =
                (Map<Object, Object>) TestGame.field(script(WHRenovatioQuantumDriveCampaign.class), "views");
        assertEquals(List.of(views.get(2)), List.copyOf(origo.keySet()));
        assertEquals(List.of(views.get(3)), List.copyOf(renovatio.keySet()));
        Object origoState = origo.get(views.get(2));
        Object renovatioState = renovatio.get(views.get(3));

        // assertSame after a second advance checks that each view keeps its state object rather
        // than getting a new one every frame.
        TestGame.run(launcher, "advance 1");
        assertSame(origoState, origo.get(views.get(2)));
        assertSame(renovatioState, renovatio.get(views.get(3)));
    }

    @Test
    void mirrorShieldAbsorbsEnemyShotsAndReturnsThem() throws Exception {
        Launcher launcher = newGame("addship renovatio_standard",
                "spawn pirates hammerhead_balanced wolf_standard hammerhead_balanced");
        List<String> shown = TestGame.run(launcher, "combat 60");
        // The regex needs "taken 0" with a positive absorbed count, and a positive amount dealt
        // "by effects" at the end of the line.
        String renovatio = ships(shown, "0").get(2);
        assertTrue(renovatio.matches(".*taken 0 \\(absorbed [1-9]\\d*\\).* [1-9]\\d* by effects"), renovatio);
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("Effects: ") && !line.contains(" 0 EMP arcs")),
                shown::toString);
    }

    /** The times an echo, the given distance from two player frigates on either side, swaps within 300 s. */
    private static List<Float> swapTimes(float distance, float echoFlux) {
        // Ships 0 and 1 are the player's wolves and ship 2 is the echo, following the order in
        // which the fleets were built.
        Combat engine =
                new Combat(fleet("player", "wolf_standard", "wolf_standard"), fleet("eidolon", "wolf_standard"));
        List<ShipAPI> ships = engine.getShips();
        ShipAPI echo = ships.get(2);
        echo.getVariant().addTag("wh_eidolonAura");
        echo.getLocation().set(0f, 0f);
        ships.get(0).getLocation().set(distance, 0f);
        ships.get(1).getLocation().set(-distance, 0f);
        // The energy damage scales with echoFlux, so 0 leaves the echo's flux untouched and 0.88
        // deals 2200.
        engine.applyDamage(null, echo, new Vector2f(0f, -40f), echoFlux * 2500f, DamageType.ENERGY, 0f, false, false,
                null, false);
        WHEchoSwapController controller = new WHEchoSwapController();
        controller.init(engine);
        List<Float> times = new ArrayList<>();
        Vector2f last = new Vector2f(echo.getLocation());
        // Only the controller is advanced, so any change in the echo's position counts as a swap,
        // recorded at frame × FRAME seconds.
        for (int frame = 0; frame < 300 / Combat.FRAME; frame++) {
            controller.advance(Combat.FRAME, List.of());
            if (!echo.getLocation().equals(last)) times.add(frame * Combat.FRAME);
            last.set(echo.getLocation());
        }
        return times;
    }

    @Test
    void echoSwapsOnlyWithinRangeBelowItsFluxLimitAndAfterItsCooldown() throws Exception {
        newGame();
        // Expected results: at 1000 units and no flux, at least two swaps at least 29.9 s apart;
        // 0.88 flux gives no swap; 200 and 2800 units give none either.
        List<Float> times = swapTimes(1000f, 0f);
        assertTrue(times.size() >= 2, times::toString);
        assertTrue(times.get(1) - times.get(0) >= 29.9f, times::toString);
        assertEquals(List.of(), swapTimes(1000f, 0.88f));
        assertEquals(List.of(), swapTimes(200f, 0f));
        assertEquals(List.of(), swapTimes(2800f, 0f));
    }

    @Test
    void mirrorShieldStoresAtMost30000AndLoses600ASecond() throws Exception {
        newGame();
        Combat engine = new Combat(fleet("player", "renovatio_standard"), fleet("pirates", "wolf_standard"));
        // The engine is made current because the effect and the engine's damage handling look it
        // up through Global.
        Global.setCombatEngine(engine);
        ShipAPI renovatio = engine.getShips().get(0);
        ShipAPI attacker = engine.getShips().get(1);
        // The attacker is placed 10000 units away.
        attacker.getLocation().set(0f, 10000f);
        new WHRenovatioMirrorShieldEffect().advance(Combat.FRAME, engine, () -> renovatio);
        DamagingProjectileAPI shot = () -> attacker;

        // 40000 damage against a store of at most 30000 leaves 10000 as flux, which is 10000/18000
        // of capacity.
        engine.applyDamage(shot, renovatio, renovatio.getLocation(), 40000f, DamageType.ENERGY, 0f, false, false,
                attacker, false);
        assertEquals(10000f / 18000f, renovatio.getFluxLevel(), 1e-4f);
        AdvanceableListener listener =
                (AdvanceableListener) renovatio.getCustomData().get("wh_renovatio_mirror_shield_listener");
        // Over these 600 frames the store drains. The next 10000 damage raises flux by 4000, to
        // 14000, so the store had drained by 6000 during them.
        for (int frame = 0; frame < 600; frame++) listener.advance(Combat.FRAME);
        engine.applyDamage(shot, renovatio, renovatio.getLocation(), 10000f, DamageType.ENERGY, 0f, false, false,
                attacker, false);
        assertEquals(14000f / 18000f, renovatio.getFluxLevel(), 1e-3f);
    }
}
