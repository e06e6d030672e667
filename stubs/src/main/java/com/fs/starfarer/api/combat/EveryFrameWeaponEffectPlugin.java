// Stand-in for the engine API: a weapon's effect, named by its .wpn file, advanced every frame.
package com.fs.starfarer.api.combat;

public interface EveryFrameWeaponEffectPlugin {
    void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon);
}
