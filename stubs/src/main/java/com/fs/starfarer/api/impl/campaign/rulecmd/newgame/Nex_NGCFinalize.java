// Stand-in for Nexerelin: the last step of its new-game creation.
package com.fs.starfarer.api.impl.campaign.rulecmd.newgame;

import com.fs.starfarer.api.campaign.rules.MemoryAPI;

public class Nex_NGCFinalize {
    /** Asks for damaged starting ships, as the chosen start wants. */
    public static void addStartingDModScript(MemoryAPI memory) {
        memory.set("$nex_startingDMods", true);
    }
}
