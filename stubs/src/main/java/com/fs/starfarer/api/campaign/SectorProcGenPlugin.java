// Stand-in for the engine API: a plugin that replaces the engine's new-game sector generation.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.characters.CharacterCreationData;

public interface SectorProcGenPlugin {
    void prepare(CharacterCreationData data);

    void generate(CharacterCreationData data, SectorGenProgress progress);
}
