// Stand-in for the engine API: what one side of a battle can see.
package com.fs.starfarer.api.combat;

public interface FogOfWarAPI {
    boolean isVisible(CombatEntityAPI entity);
}
