// Stand-in for the engine API: the player character's data.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.campaign.rules.MemoryAPI;

public interface CharacterDataAPI {
    MemoryAPI getMemory();

    MemoryAPI getMemoryWithoutUpdate();
}
