// Stand-in for the engine API: prepares what salvaging an entity yields by giving it a salvage seed
// from the generation random.
package com.fs.starfarer.api.impl.campaign.procgen.themes;

import com.fs.starfarer.api.campaign.SectorEntityToken;

import java.util.Random;

public class SalvageSpecialAssigner {
    public static void assignSpecials(SectorEntityToken entity, boolean allowDerelicts, Random random) {
        if (!entity.getMemoryWithoutUpdate().contains("$salvageSeed")) {
            entity.getMemoryWithoutUpdate().set("$salvageSeed", random.nextLong());
        }
    }
}
