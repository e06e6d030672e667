// Stand-in for the engine API: a weapon mounted on a ship.
package com.fs.starfarer.api.combat;

public interface WeaponAPI {
    ShipAPI getShip();
}
