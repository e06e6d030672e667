// Stand-in for the engine API: stats and bonuses made on first use under an id.
package com.fs.starfarer.api.util;

import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.StatBonus;

public interface DynamicStatsAPI {
    MutableStat getStat(String id);

    float getValue(String id);

    StatBonus getMod(String id);
}
