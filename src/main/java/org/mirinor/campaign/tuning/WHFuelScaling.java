/*
 * Keeps a multiplier on the player fleet's hyperspace and normal-space fuel use equal to the value
 * reported by WHSectorHelper. When that value is within 0.001 of 1, applyToPlayerFleetIfReady
 * removes the modifier from both stats; otherwise it writes the modifier to both under one id.
 * lastAppliedMult only decides when to log. Maintainer calls the method about once per second of
 * unpaused time.
 */
package org.mirinor.campaign.tuning;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.fleet.MutableFleetStatsAPI;

import org.mirinor.dev.WHDevLogger;
import org.mirinor.util.WHSectorHelper;
import org.mirinor.util.WHText;

/**
 * Applies Wide Horizons fuel consumption scaling to the player fleet.
 */
public final class WHFuelScaling {

    /**
     * One id is shared by both fuel stats, so the neutral branch can unmodify each of them.
     */
    private static final String MOD_STAT_ID = "wh_fuel_scaling";
    private static final float EPSILON = 0.001f;
    /**
     * Static, so it starts at 1.0 each session; it only suppresses repeated log lines.
     */
    private static float lastAppliedMult = 1.0f;

    private WHFuelScaling() {}

    public static void applyToPlayerFleetIfReady() {
        SectorAPI sector = Global.getSector();
        if (sector == null) return;

        CampaignFleetAPI player = sector.getPlayerFleet();
        MutableFleetStatsAPI stats = player != null ? player.getStats() : null;
        if (stats == null) return;

        MutableStat hyperFuel = stats.getFuelUseHyperMult();
        MutableStat normalFuel = stats.getFuelUseNormalMult();
        float fuelMult = WHSectorHelper.getFuelUsageCompensationMult();
        // For example, 1.0004 counts as neutral and clears the modifier instead of applying it.
        boolean neutral = Math.abs(fuelMult - 1.0f) < EPSILON;

        if (neutral) {
            boolean hadModifier = hyperFuel.getMultStatMod(MOD_STAT_ID) != null
                    || normalFuel.getMultStatMod(MOD_STAT_ID) != null;
            if (hadModifier) {
                hyperFuel.unmodify(MOD_STAT_ID);
                normalFuel.unmodify(MOD_STAT_ID);
            }
            // Logs only when switching from a non-neutral multiplier to neutral.
            if (Math.abs(lastAppliedMult - 1.0f) >= EPSILON) {
                WHDevLogger.info(WHFuelScaling.class, "[WHFuelScaling] Fuel scaling disabled or neutral (mult=1.0).");
            }
            lastAppliedMult = 1.0f;
            return;
        }

        String modifierText = WHText.get("fuel_scaling.modifier");

        // Writing under the same id replaces the earlier value, so calling this every second never
        // stacks modifiers.
        hyperFuel.modifyMult(MOD_STAT_ID, fuelMult, modifierText);
        normalFuel.modifyMult(MOD_STAT_ID, fuelMult, modifierText);

        if (Math.abs(fuelMult - lastAppliedMult) >= EPSILON) {
            WHDevLogger.info(WHFuelScaling.class, "[WHFuelScaling] Applied fuel multiplier=" + fuelMult
                    + " (logisticsScale=" + WHSectorHelper.getLogisticsLinearScale() + ")");
        }
        lastAppliedMult = fuelMult;
    }

    public static class Maintainer implements EveryFrameScript {
        private float timer = 0f;
        @Override public boolean isDone() { return false; }
        @Override public boolean runWhilePaused() { return false; }
        @Override public void advance(float amount) {
            timer += amount;
            // The timer is reset to zero rather than reduced, so any time past one second is
            // dropped.
            if (timer < 1f) return;
            timer = 0f;
            applyToPlayerFleetIfReady();
        }
    }
}
