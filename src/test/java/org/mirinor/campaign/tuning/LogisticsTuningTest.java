/*
 * Checks the logistics tuning settings on the player's fleet and on intel: fuel use multipliers, a
 * per-member supply buff, salvage stat mods, and the lengthening of mission time. Each test starts
 * a fresh game from its own settings object, then reads stat mods, status lines and intel
 * durations; newGame writes the settings, starts the launcher with any mod options and makes the
 * game. The tests show that mods follow the configured value, drop once it is back to one or close
 * to it, return after being cleared, and that each intel is lengthened at most once.
 */
package org.mirinor.campaign.tuning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.intel.BaseMissionIntel;
import com.fs.starfarer.api.impl.campaign.intel.PersonBountyIntel;
import com.fs.starfarer.api.impl.campaign.intel.SystemBountyIntel;
import com.fs.starfarer.api.util.DynamicStatsAPI;

import exerelin.campaign.intel.FactionBountyIntel;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mirinor.TestGame;

import standin.Launcher;

class LogisticsTuningTest {

    /**
     * The three dynamic stats the salvage tuning modifies; the salvage test clears each of them.
     */
    private static final List<String> SALVAGE_STATS = List.of("salvage_value_bonus_fleet",
            "salvage_value_bonus_fleet_not_rare", "fuel_salvage_value_mult_fleet");

    /**
     * An instance field, so each test gets its own directory and settings.
     */
    @TempDir
    Path common;

    private Launcher newGame(JSONObject luna, String... options) throws Exception {
        TestGame.saveLuna(common, luna);
        Launcher launcher = TestGame.start(common, options);
        TestGame.run(launcher, "newgame");
        return launcher;
    }

    private static CampaignFleetAPI player() {
        return Global.getSector().getPlayerFleet();
    }

    private static <T> T intel(Class<T> type) {
        // The first listed intel of the type, cast; the tests rely on the new game having made
        // one.
        return type.cast(Global.getSector().getIntelManager().getIntel(type).get(0));
    }

    @Test
    void fuelUseCarriesTheCompensationUntilItIsBackToOne() throws Exception {
        Launcher launcher = newGame(new JSONObject().put("wh_fuelUsageCompensationMult", 1.5));
        assertTrue(TestGame.run(launcher, "status")
                .contains("Logistics: fuel use x1.50 in hyperspace, x1.50 in normal space; 10.0 supplies a month; "
                        + "salvage: rare x1.00, not rare x1.00, fuel x1.00"));
        // Both fuel stats carry the same 1.5 under one mod id.
        assertEquals(1.5f, player().getStats().getFuelUseHyperMult().getMultStatMod("wh_fuel_scaling").getValue());
        assertEquals(1.5f, player().getStats().getFuelUseNormalMult().getMultStatMod("wh_fuel_scaling").getValue());

        // A day passes after the setting returns to 1 before the mods are checked gone.
        TestGame.run(launcher, "setting wh_fuelUsageCompensationMult 1", "advance 1");
        assertNull(player().getStats().getFuelUseHyperMult().getMultStatMod("wh_fuel_scaling"));
        assertNull(player().getStats().getFuelUseNormalMult().getMultStatMod("wh_fuel_scaling"));
    }

    @Test
    void everyMemberCarriesTheSupplyBuffWhileBelowOne() throws Exception {
        Launcher launcher = newGame(new JSONObject().put("wh_supplyScalingEnabled", true)
                .put("wh_supplyUsageCompensationMult", 0.5));
        // An added ship, so the buff must also reach members that join after the game starts.
        player().getFleetData().addFleetMember(
                Global.getFactory().createFleetMember(FleetMemberType.SHIP, "wolf_standard"));
        assertTrue(TestGame.run(launcher, "advance 1", "status").stream()
                .anyMatch(line -> line.contains("; 7.5 supplies a month;")));
        // Captured before the setting change, so the same members are checked afterwards.
        List<FleetMemberAPI> members = player().getFleetData().getMembersListCopy();
        for (FleetMemberAPI member : members) {
            assertNotNull(member.getBuffManager().getBuff("wh_supply_scaling_buff"));
            assertEquals(0.5f, member.getStats().getSuppliesPerMonth().getMultStatMod("wh_supply_scaling").getValue());
        }

        // Checked straight after the setting command, with no day advanced.
        TestGame.run(launcher, "setting wh_supplyUsageCompensationMult 1");
        for (FleetMemberAPI member : members) {
            assertNull(member.getBuffManager().getBuff("wh_supply_scaling_buff"));
            assertNull(member.getStats().getSuppliesPerMonth().getMultStatMod("wh_supply_scaling"));
        }
    }

    @Test
    void salvageStatsAreTunedAndComeBackAfterBeingCleared() throws Exception {
        Launcher launcher = newGame(new JSONObject().put("wh_rareLootRollsMult", 2.0)
                .put("wh_suppliesFuelMult", 1.5));
        List<DynamicStatsAPI> tuned = List.of(player().getStats().getDynamic(),
                Global.getSector().getPlayerStats().getDynamic());
        for (DynamicStatsAPI stats : tuned) {
            assertEquals(2f, stats.getStat("salvage_value_bonus_fleet").getMultStatMod("wh_salvage_tuning").getValue());
            // Supplies-and-fuel 1.5 becomes a flat +0.5 on the not-rare stat, so its base of 1
            // reads 1.5, as the status line later shows.
            assertEquals(0.5f, stats.getStat("salvage_value_bonus_fleet_not_rare").getFlatMods()
                    .get("wh_salvage_tuning").getValue());
            assertEquals(1.5f, stats.getStat("fuel_salvage_value_mult_fleet").getMultStatMod("wh_salvage_tuning")
                    .getValue());
            // Clears all three stats on both holders under the tuning's own id.
            for (String id : SALVAGE_STATS) stats.getStat(id).unmodify(WHSalvageTuning.statId());
        }

        assertTrue(TestGame.run(launcher, "advance 1", "status").stream()
                .anyMatch(line -> line.endsWith("salvage: rare x2.00, not rare x1.50, fuel x1.50")));
        // The player-character stat is back at 1.5 after one day.
        assertEquals(1.5f, tuned.get(1).getValue("fuel_salvage_value_mult_fleet"));
    }

    @Test
    void bountiesLastLongerAndNexerelinFactionBountiesShiftBack() throws Exception {
        Launcher launcher = newGame(new JSONObject().put("wh_missionTimeScalingEnabled", true)
                .put("wh_missionTimeCompensationMult", 1.5), "--mods", "nexerelin");
        List<String> shown = TestGame.run(launcher, "status");
        assertTrue(shown.contains("Intel: PersonBountyIntel / 90 days left"));
        // Person bounty: 60 x 1.5 = 90; system bounty: 45 x 1.5 = 67.5, shown as 68.
        assertTrue(shown.contains("Intel: SystemBountyIntel / 68 days left"));
        assertTrue(shown.contains("Intel: FactionBountyIntel / 135 days left"));
        // The faction bounty keeps its 90-day duration and is lengthened by moving its start back:
        // 90 - (-45) = 135 days left.
        assertEquals(-45f, intel(FactionBountyIntel.class).getElapsedDays());
        assertEquals(90f, intel(FactionBountyIntel.class).getDuration());
    }

    @Test
    void valuesNextToOneCountAsNeutral() throws Exception {
        Launcher launcher = newGame(new JSONObject().put("wh_fuelUsageCompensationMult", 1.5)
                .put("wh_supplyScalingEnabled", true).put("wh_supplyUsageCompensationMult", 0.5)
                .put("wh_missionTimeScalingEnabled", true).put("wh_missionTimeCompensationMult", 1.005));
        // 1.005 counts as one, so the 60-day bounty is left alone.
        assertEquals(60f, intel(PersonBountyIntel.class).getDuration());

        // Fuel 1.0005 and supply 0.9995 both count as one, and their mods drop.
        TestGame.run(launcher, "setting wh_fuelUsageCompensationMult 1.0005",
                "setting wh_supplyUsageCompensationMult 0.9995");
        assertNull(player().getStats().getFuelUseHyperMult().getMultStatMod("wh_fuel_scaling"));
        for (FleetMemberAPI member : player().getFleetData().getMembersListCopy()) {
            assertNull(member.getBuffManager().getBuff("wh_supply_scaling_buff"));
        }
    }

    @Test
    void eachIntelIsLengthenedOnlyOnce() throws Exception {
        Launcher launcher = newGame(new JSONObject().put("wh_missionTimeScalingEnabled", true)
                .put("wh_missionTimeCompensationMult", 2.0));
        // Raising the multiplier to 3 and reloading do not lengthen the bounty again, so 60 x 2 =
        // 120 stays.
        TestGame.run(launcher, "advance 1", "setting wh_missionTimeCompensationMult 3", "save", "load", "advance 1");
        assertEquals(120f, intel(PersonBountyIntel.class).getDuration());

        BaseMissionIntel mission = new BaseMissionIntel();
        mission.setDuration(10f);
        Global.getSector().getIntelManager().addIntel(mission);
        TestGame.run(launcher, "advance 1");
        // Intel added later is lengthened with the multiplier then in force: 10 x 3 = 30.
        assertEquals(30f, mission.getDuration());
    }

    @Test
    void intelListedUnderTheLegacyKeysIsNotLengthenedAgain() throws Exception {
        Launcher launcher = newGame(new JSONObject().put("wh_missionTimeCompensationMult", 2.0));
        PersonBountyIntel listed = intel(PersonBountyIntel.class);
        // The legacy key for an intel is its class name, a colon and its player-visible timestamp.
        Global.getSector().getPersistentData().put("wh_missionTimeScaling_scaledIntelKeys",
                Set.of(PersonBountyIntel.class.getName() + ":" + listed.getPlayerVisibleTimestamp()));

        // Scaling is switched on only now, so its first pass meets the listed bounty.
        TestGame.run(launcher, "setting wh_missionTimeScalingEnabled true", "advance 1");
        assertEquals(60f, listed.getDuration());
        // The unlisted system bounty is lengthened: 45 x 2 = 90.
        assertEquals(90f, intel(SystemBountyIntel.class).getDuration());
    }
}
