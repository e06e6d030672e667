// Stand-in for the engine API: a ship or a fighter wing.
package com.fs.starfarer.api.fleet;

public enum FleetMemberType {
    SHIP, FIGHTER_WING
}
