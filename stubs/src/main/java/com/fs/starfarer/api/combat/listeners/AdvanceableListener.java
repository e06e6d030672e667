// Stand-in for the engine API: a ship listener advanced every frame of a battle.
package com.fs.starfarer.api.combat.listeners;

public interface AdvanceableListener {
    void advance(float amount);
}
