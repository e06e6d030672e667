// Stand-in for the engine API: fleet-wide stats.
package com.fs.starfarer.api.fleet;

import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.StatBonus;
import com.fs.starfarer.api.util.DynamicStatsAPI;

public interface MutableFleetStatsAPI {
    MutableStat getFuelUseHyperMult();

    MutableStat getFuelUseNormalMult();

    StatBonus getFleetwideMaxBurnMod();

    StatBonus getSensorProfileMod();

    StatBonus getSensorRangeMod();

    StatBonus getSensorStrengthMod();

    StatBonus getDetectedRangeMod();

    DynamicStatsAPI getDynamic();

    StatBonus getMovementSpeedMod();

    void addTemporaryModFlat(float days, String source, String desc, float value, StatBonus stat);

    void addTemporaryModMult(float days, String source, String desc, float value, StatBonus stat);

    void removeTemporaryMod(String source);

    void advance(float days);
}
