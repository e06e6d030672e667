// Stand-in for the engine API: stats made on first use under an id.
package com.fs.starfarer.api.util;

import com.fs.starfarer.api.combat.MutableStat;

public interface DynamicStatsAPI {
    MutableStat getStat(String id);

    float getValue(String id);
}
