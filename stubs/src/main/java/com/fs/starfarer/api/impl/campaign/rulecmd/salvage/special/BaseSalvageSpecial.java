// Stand-in for the engine API: salvage specials; extra salvage is cargo kept in the entity's memory.
package com.fs.starfarer.api.impl.campaign.rulecmd.salvage.special;

import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;

public class BaseSalvageSpecial {
    public static final String EXTRA_SALVAGE = "$extraSalvage";

    /** For the given days, or for good when days is negative. */
    public static void addExtraSalvage(CargoAPI cargo, MemoryAPI memory, float days) {
        if (days < 0f) {
            memory.set(EXTRA_SALVAGE, cargo);
        } else {
            memory.set(EXTRA_SALVAGE, cargo, days);
        }
    }
}
