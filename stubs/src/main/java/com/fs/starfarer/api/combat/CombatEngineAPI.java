// Stand-in for the engine API: a running battle.
package com.fs.starfarer.api.combat;

import java.util.List;

public interface CombatEngineAPI {
    List<ShipAPI> getShips();

    ShipAPI getPlayerShip();

    boolean isPaused();

    boolean isEntityInPlay(CombatEntityAPI entity);

    FogOfWarAPI getFogOfWar(int owner);

    void addLayeredRenderingPlugin(CombatLayeredRenderingPlugin plugin);
}
