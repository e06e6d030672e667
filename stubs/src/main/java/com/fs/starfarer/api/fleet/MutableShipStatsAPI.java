// Stand-in for the engine API: the stats of one ship.
package com.fs.starfarer.api.fleet;

import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.StatBonus;
import com.fs.starfarer.api.util.DynamicStatsAPI;

public interface MutableShipStatsAPI {
    MutableStat getSuppliesPerMonth();

    MutableStat getSuppliesToRecover();

    StatBonus getArmorBonus();

    DynamicStatsAPI getDynamic();
}
