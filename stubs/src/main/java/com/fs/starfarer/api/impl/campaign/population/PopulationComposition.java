// Stand-in for the engine API: the colonists coming to a market; their weight sets how many.
package com.fs.starfarer.api.impl.campaign.population;

import com.fs.starfarer.api.combat.MutableStat;

public class PopulationComposition {
    private final MutableStat weight = new MutableStat(0f);

    public MutableStat getWeight() {
        return weight;
    }
}
