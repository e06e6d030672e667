/*
 * Writes three salvage modifiers, under one id, into the dynamic stats of both the player fleet
 * and the player character, using the rare-loot and supplies/fuel multipliers from WHSectorHelper.
 * applyToPlayerFleetIfReady reads the values and texts once and passes them to applyModifiers for
 * each stats holder that exists. A multiplier of exactly 1 removes a modifier instead of writing
 * it. lastRareMult and lastResMult only control logging, and Maintainer reapplies everything
 * roughly once per second, even while paused.
 */
package org.mirinor.campaign.tuning;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.fleet.MutableFleetStatsAPI;
import com.fs.starfarer.api.util.DynamicStatsAPI;

import org.mirinor.dev.WHDevLogger;
import org.mirinor.util.WHSectorHelper;
import org.mirinor.util.WHText;

/**
 * Applies salvage tuning to the player.
 * - Rare loot rolls: stat salvage_value_bonus_fleet only.
 * - Non-rare value: stat salvage_value_bonus_fleet_not_rare only.
 * - Fuel value: stat fuel_salvage_value_mult_fleet only.
 * <p>
 * Notes:
 * - Applied to both player FleetStats and PlayerStats.
 */
public final class WHSalvageTuning {

    private WHSalvageTuning() {
    }

    /**
     * A single id is used for all three stats on both holders, which lets one unmodify remove each
     * change.
     */
    private static final String MOD_STAT_ID = "wh_salvage_tuning";
    public static String statId() {
        return MOD_STAT_ID;
    }

    /**
     * NaN is unequal to every float, itself included, so the first call after loading, or after
     * forceReapply, always logs.
     */
    private static float lastRareMult = Float.NaN;
    private static float lastResMult = Float.NaN;

    public static void applyToPlayerFleetIfReady() {
        SectorAPI sector = Global.getSector();
        if (sector == null) return;

        final float rareMult = WHSectorHelper.getRareLootRollsMult();
        final float resMult = WHSectorHelper.getSuppliesFuelMult();

        // Computed before the last values are updated below.
        final boolean changedForLog = rareMult != lastRareMult || resMult != lastResMult;

        final String rareText = WHText.get("salvage.modifier.rare");
        final String nonRareText = WHText.get("salvage.modifier.non_rare");
        final String fuelText = WHText.get("salvage.modifier.fuel");

        // Apply to player fleet stats
        final CampaignFleetAPI player = sector.getPlayerFleet();
        // Each holder is handled on its own, so a missing fleet still leaves the character stats
        // updated.
        final MutableFleetStatsAPI fleetStats = player != null ? player.getStats() : null;
        if (fleetStats != null) {
            applyModifiers(fleetStats.getDynamic(), rareMult, resMult, rareText, nonRareText, fuelText);
        }

        // Apply to PlayerStats
        final MutableCharacterStatsAPI playerStats = sector.getPlayerStats();
        if (playerStats != null) {
            applyModifiers(playerStats.getDynamic(), rareMult, resMult, rareText, nonRareText, fuelText);
        }

        if (changedForLog) {
            lastRareMult = rareMult;
            lastResMult = resMult;
            WHDevLogger.info(WHSalvageTuning.class, "[WHSalvageTuning] Applied: rareMult=" + rareMult + ", suppliesFuelMult=" + resMult);
        }
    }

    public static void forceReapply() {
        lastRareMult = Float.NaN;
        lastResMult = Float.NaN;
        applyToPlayerFleetIfReady();
    }

    private static void applyModifiers(DynamicStatsAPI dyn, float rareMult, float resMult, String rareText, String nonRareText, String fuelText) {
        // Rare loot rolls
        applyMultiplier(dyn.getStat("salvage_value_bonus_fleet"), rareMult, rareText);

        // Non-rare resources
        final MutableStat nonRare = dyn.getStat("salvage_value_bonus_fleet_not_rare");
        if (resMult == 1.0f) {
            nonRare.unmodify(MOD_STAT_ID);
        } else {
            // A flat bonus of resMult − 1 is used: 1.5 adds 0.5 and 0.8 adds −0.2.
            nonRare.modifyFlat(MOD_STAT_ID, resMult - 1f, nonRareText);
        }

        // Fuel salvage value multiplier
        applyMultiplier(dyn.getStat("fuel_salvage_value_mult_fleet"), resMult, fuelText);
    }

    private static void applyMultiplier(MutableStat stat, float multiplier, String description) {
        // The comparison is exact, so 1.0001 writes a near-neutral multiplier instead of removing
        // it.
        if (multiplier == 1.0f) {
            stat.unmodify(MOD_STAT_ID);
        } else {
            stat.modifyMult(MOD_STAT_ID, multiplier, description);
        }
    }

    public static class Maintainer implements EveryFrameScript {
        private float timer = 0f;

        @Override
        public boolean isDone() {
            return false;
        }

        @Override
        public boolean runWhilePaused() {
            return true;
        }

        @Override
        public void advance(float amount) {
            // Frame time accumulates, and the reset to zero drops any time past one second.
            timer += amount;
            if (timer < 1f) return;
            timer = 0f;
            applyToPlayerFleetIfReady();
        }
    }
}
