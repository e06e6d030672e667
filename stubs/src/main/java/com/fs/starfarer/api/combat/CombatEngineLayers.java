// Stand-in for the engine API: render layers of a battle (never rendered here).
package com.fs.starfarer.api.combat;

public enum CombatEngineLayers {
    BELOW_SHIPS_LAYER, ABOVE_SHIPS_LAYER, ABOVE_SHIPS_AND_MISSILES_LAYER
}
