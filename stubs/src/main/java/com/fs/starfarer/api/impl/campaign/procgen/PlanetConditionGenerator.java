// Stand-in for the engine API: gives a new planet a condition market with the conditions its type and
// orbit imply: habitable for the habitable categories, hot inside the habitable zone, cold beyond it.
package com.fs.starfarer.api.impl.campaign.procgen;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.util.Misc;

public class PlanetConditionGenerator {
    public static void generateConditionsForPlanet(StarSystemGenerator.GenContext context, PlanetAPI planet) {
        if (planet.isStar()) return;
        Misc.initConditionMarket(planet);
        MarketAPI market = planet.getMarket();
        PlanetGenDataSpec data = (PlanetGenDataSpec) Global.getSettings().getSpec(PlanetGenDataSpec.class,
                planet.getTypeId(), true);
        if (data != null && data.getCategory().startsWith("cat_hab")) market.addCondition("habitable");
        if (context.starData == null || context.starData.getHabZoneStart() < 0f) return;
        int index = context.parent != null ? context.parentOrbitIndex : context.orbitIndex;
        if (index < context.starData.getHabZoneStart()) market.addCondition("hot");
        else if (index > context.starData.getHabZoneStart() + 2) market.addCondition("cold");
    }
}
